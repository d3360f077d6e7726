/*
 * Configures a questionnaire popup: type chooses between closed, common and award modes, and each
 * popup text can arrive as a LocalizedText. Every text getter returns that LocalizedText's
 * getShowText() when it is present. Otherwise the getter builds a default from string resources
 * through the shared app context, so a bean with only type set still yields every text.
 */
package com.weltetec.xt.bean;

import android.content.Context;

import com.cherisher.face.beauty.editor.R;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.weltetec.xt.App;

public class QuestionnaireBean {
    /**
     * Captured once when the class is initialized, so App.appContext must already be set before this
     * class is first used; a later reassignment is not seen.
     */
    @JsonIgnore
    private static final Context context = App.appContext;

    /**
     * 关闭问卷调查
     */
    @JsonIgnore
    private static final int CLOSE = 0;
    /**
     * 普通会员弹窗
     */
    @JsonIgnore
    private static final int COMMON = 1;
    /**
     * 问卷调查奖励弹窗
     */
    @JsonIgnore
    private static final int AWARD = 2;

    /**
     * 0-关闭问卷调查, 1-普通会员弹窗, 2-问卷调查奖励弹窗
     */
    public int type;

    /**
     * A null field means its getter below falls back to a string resource instead.
     */
    public LocalizedText commonButtonText;
    public LocalizedText commonContent;
    public LocalizedText commonDoneButtonText;
    public LocalizedText commonDoneContent;
    public LocalizedText commonDoneTip;
    public LocalizedText commonTip;
    public LocalizedText commonTitle;
    public LocalizedText awardButtonText;
    public LocalizedText awardContent;
    public LocalizedText awardDoneButtonText;
    public LocalizedText awardDoneContent;
    public LocalizedText awardDoneTip;
    public LocalizedText awardTip;
    public LocalizedText awardTitle;

    /**
     * type is an int, so a new bean, or JSON without a type, reads as CLOSE (0). A type outside 0
     * to 2 makes all three checks false.
     */
    @JsonIgnore
    public boolean isClose() {
        return this.type == CLOSE;
    }

    @JsonIgnore
    public boolean isAward() {
        return this.type == AWARD;
    }

    @JsonIgnore
    public boolean isCommon() {
        return this.type == COMMON;
    }

    /**
     * The fallback goes through the static context, so it needs App.appContext set when the class
     * loaded. A null LocalizedText never reaches getShowText.
     */
    public String getCommonButtonText() {
        if (this.commonButtonText != null) {
            return this.commonButtonText.getShowText();
        }
        return context.getString(R.string.questionnaire_fill_in);
    }

    public String getCommonContent() {
        if (this.commonContent != null) {
            return this.commonContent.getShowText();
        }
        return context.getString(R.string.vip_questionnaire_content);
    }

    public String getCommonDoneButtonText() {
        if (this.commonDoneButtonText != null) {
            return this.commonDoneButtonText.getShowText();
        }
        return context.getString(R.string.questionnaire_done_ok);
    }

    public String getCommonDoneContent() {
        if (this.commonDoneContent != null) {
            return this.commonDoneContent.getShowText();
        }
        return context.getString(R.string.vip_questionnaire_done_content);
    }

    public String getCommonDoneTip() {
        if (this.commonDoneTip != null) {
            return this.commonDoneTip.getShowText();
        }
        return context.getString(R.string.vip_questionnaire_done_tip);
    }

    public String getCommonTip() {
        if (this.commonTip != null) {
            return this.commonTip.getShowText();
        }
        return context.getString(R.string.vip_questionnaire_tip);
    }

    public String getCommonTitle() {
        if (this.commonTitle != null) {
            return this.commonTitle.getShowText();
        }
        return context.getString(R.string.vip_questionnaire_title);
    }

    /**
     * Shares the questionnaire_fill_in default with getCommonButtonText, so changing that resource
     * changes both buttons.
     */
    public String getAwardButtonText() {
        if (this.awardButtonText != null) {
            return this.awardButtonText.getShowText();
        }
        return context.getString(R.string.questionnaire_fill_in);
    }

    public String getAwardContent() {
        if (this.awardContent != null) {
            return this.awardContent.getShowText();
        }
        // The default fills questionnaire_content1's format slots with questionnaire_free_vip,
        // then questionnaire_write_time. Swapping the arguments changes which text lands in each
        // slot.
        return String.format(context.getString(R.string.questionnaire_content1), context.getString(R.string.questionnaire_free_vip), context.getString(R.string.questionnaire_write_time));
    }

    public String getAwardDoneButtonText() {
        if (this.awardDoneButtonText != null) {
            return this.awardDoneButtonText.getShowText();
        }
        // Shares the questionnaire_done_ok default with getCommonDoneButtonText.
        return context.getString(R.string.questionnaire_done_ok);
    }

    public String getAwardDoneContent() {
        if (this.awardDoneContent != null) {
            return this.awardDoneContent.getShowText();
        }
        // The default is questionnaire_done_content as stored, with no formatting step.
        return context.getString(R.string.questionnaire_done_content);
    }

    public String getAwardDoneTip() {
        if (this.awardDoneTip != null) {
            return this.awardDoneTip.getShowText();
        }
        // The default formats questionnaire_done_content with questionnaire_reward as its
        // argument, so any format slot in that resource receives the reward text.
        return String.format(context.getString(R.string.questionnaire_done_content), context.getString(R.string.questionnaire_reward));
    }

    public String getAwardTip() {
        if (this.awardTip != null) {
            return this.awardTip.getShowText();
        }
        // The default places questionnaire_tip2 into questionnaire_tip1's format slot.
        return String.format(context.getString(R.string.questionnaire_tip1), context.getString(R.string.questionnaire_tip2));
    }

    public String getAwardTitle() {
        if (this.awardTitle != null) {
            return this.awardTitle.getShowText();
        }
        // The default is questionnaire_title, a different resource from the
        // vip_questionnaire_title used by getCommonTitle.
        return context.getString(R.string.questionnaire_title);
    }

}
