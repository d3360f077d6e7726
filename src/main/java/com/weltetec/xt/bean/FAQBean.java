package com.weltetec.xt.bean;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.weltetec.xt.util.DeviceUtil;
import com.weltetec.xt.util.LocalizedTextPicker;

@SuppressWarnings("unused")
public class FAQBean {
    public int id;

    public String question;
    public String answer;

    public String questionCN;
    public String answerCN;
    public String questionHK;
    public String answerHK;
    public String questionDE;
    public String answerDE;
    public String questionES;
    public String answerES;
    public String questionFR;
    public String answerFR;
    public String questionIT;
    public String answerIT;
    public String questionJP;
    public String answerJP;
    public String questionKO;
    public String answerKO;
    public String questionPT;
    public String answerPT;
    public String questionRU;
    public String answerRU;

    @JsonIgnore
    public String getQuestionByLanguage() {
        switch (DeviceUtil.getLanguage()) {
            case 2:
                return LocalizedTextPicker.pick(questionCN, question);
            case 3:
            case 8:
                return LocalizedTextPicker.pick(questionHK, question);
            case 4:
                return LocalizedTextPicker.pick(questionDE, question);
            case 5:
                return LocalizedTextPicker.pick(questionPT, question);
            case 6:
                return LocalizedTextPicker.pick(questionES, question);
            case 9:
                return LocalizedTextPicker.pick(questionFR, question);
            case 10:
                return LocalizedTextPicker.pick(questionRU, question);
            case 11:
                return LocalizedTextPicker.pick(questionIT, question);
            case 12:
                return LocalizedTextPicker.pick(questionJP, question);
            case 7:
                return LocalizedTextPicker.pick(questionKO, question);
            default:
                return question;
        }
    }

    @JsonIgnore
    public String getAnswerByLanguage() {
        switch (DeviceUtil.getLanguage()) {
            case 2:
                return LocalizedTextPicker.pick(answerCN, answer);
            case 3:
            case 8:
                return LocalizedTextPicker.pick(answerHK, answer);
            case 4:
                return LocalizedTextPicker.pick(answerDE, answer);
            case 5:
                return LocalizedTextPicker.pick(answerPT, answer);
            case 6:
                return LocalizedTextPicker.pick(answerES, answer);
            case 9:
                return LocalizedTextPicker.pick(answerFR, answer);
            case 10:
                return LocalizedTextPicker.pick(answerRU, answer);
            case 11:
                return LocalizedTextPicker.pick(answerIT, answer);
            case 12:
                return LocalizedTextPicker.pick(answerJP, answer);
            case 7:
                return LocalizedTextPicker.pick(answerKO, answer);
            default:
                return answer;
        }
    }
}
