/*
 * Holds one FAQ entry from JSON, a question and answer with translations for ten language
 * suffixes. The two ByLanguage methods use the same id mapping, so a question and its answer are
 * always taken from the same language's fields, each falling back to its default text.
 */
package com.weltetec.xt.bean;

import com.fasterxml.jackson.annotation.JsonIgnore;
import app.util.LanguageUtils;
import app.util.StringUtils;

@SuppressWarnings("unused")
public class FAQBean {
    public int id;

    /**
     * Default texts, used whenever the id has no case or orDefault falls back.
     */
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
        // Reads the language id on every call, so the result follows a language change. Id 3 and 8
        // both take questionHK; id 9 calls orDefault(questionFR, question); other ids without a
        // case return question.
        switch (LanguageUtils.getLanguageId()) {
            case 2:
                return StringUtils.orDefault(questionCN, question);
            case 3:
            case 8:
                return StringUtils.orDefault(questionHK, question);
            case 4:
                return StringUtils.orDefault(questionDE, question);
            case 5:
                return StringUtils.orDefault(questionPT, question);
            case 6:
                return StringUtils.orDefault(questionES, question);
            case 9:
                return StringUtils.orDefault(questionFR, question);
            case 10:
                return StringUtils.orDefault(questionRU, question);
            case 11:
                return StringUtils.orDefault(questionIT, question);
            case 12:
                return StringUtils.orDefault(questionJP, question);
            case 7:
                return StringUtils.orDefault(questionKO, question);
            default:
                return question;
        }
    }

    @JsonIgnore
    public String getAnswerByLanguage() {
        // Keep this switch matching getQuestionByLanguage(); if the ids differ, a question in one
        // language could show with an answer in another. For example id 5 gives
        // orDefault(answerPT, answer).
        switch (LanguageUtils.getLanguageId()) {
            case 2:
                return StringUtils.orDefault(answerCN, answer);
            case 3:
            case 8:
                return StringUtils.orDefault(answerHK, answer);
            case 4:
                return StringUtils.orDefault(answerDE, answer);
            case 5:
                return StringUtils.orDefault(answerPT, answer);
            case 6:
                return StringUtils.orDefault(answerES, answer);
            case 9:
                return StringUtils.orDefault(answerFR, answer);
            case 10:
                return StringUtils.orDefault(answerRU, answer);
            case 11:
                return StringUtils.orDefault(answerIT, answer);
            case 12:
                return StringUtils.orDefault(answerJP, answer);
            case 7:
                return StringUtils.orDefault(answerKO, answer);
            default:
                return answer;
        }
    }
}
