/*
 * Keeps the template applied in one round as a private TemplateBean. It stores a copy made by
 * instanceCopy whenever a template is set, updated from another round or duplicated.
 * getEmptyEditImageCount reports how many of the template's media boxes have no usable image.
 */
package com.weltetec.xt.model.image;

import android.text.TextUtils;

import com.weltetec.xt.bean.TemplateBean;
import com.weltetec.xt.bean.template.BaseElement;
import com.weltetec.xt.bean.template.MediaElement;

import java.io.File;

// 模板套用
public class RoundTemplateInfo extends RoundBaseInfo {
    // 保存当前的套用模板
    private TemplateBean templateBean;

    public RoundTemplateInfo() {
    }

    public RoundTemplateInfo(int roundId) {
        super(roundId);
    }

    /**
     * Counts MediaElement boxes whose useImage is null, empty, or names a file that does not
     * exist; null boxes, boxes with null constraints and non-media boxes are skipped. For example,
     * one box with an existing file, one with an empty path and one non-media box give 1, and a
     * null template gives 0.
     */
    public int getEmptyEditImageCount() {
        if (templateBean == null || templateBean.pictureBoxes == null) {
            return 0;
        }
        int emptyCount = 0;
        for (BaseElement pictureBox : templateBean.pictureBoxes) {
            if (pictureBox == null || pictureBox.constraints == null) {
                continue;
            }
            if (pictureBox instanceof MediaElement) {
                MediaElement element = (MediaElement) pictureBox;
                if (TextUtils.isEmpty(element.useImage)) {
                    emptyCount++;
                }
                else if (!new File(element.useImage).exists()) {
                    emptyCount++;
                }
            }
        }
        return emptyCount;
    }

    public TemplateBean getTemplateBean() {
        return templateBean;
    }

    public void setTemplateBean(TemplateBean templateBean) {
        if (templateBean == null) {
            this.templateBean = null;
        }
        else {
            this.templateBean = templateBean.instanceCopy();
        }
    }

    /**
     * The argument itself must be non-null, and a null template inside it clears this round's
     * template.
     */
    public void updateTemplateInfo(RoundTemplateInfo roundTemplateInfo) {
        if (roundTemplateInfo.templateBean == null) {
            this.templateBean = null;
        }
        else {
            this.templateBean = roundTemplateInfo.templateBean.instanceCopy();
        }
    }

    @Override
    public RoundTemplateInfo instanceCopy() {
        RoundTemplateInfo roundTemplateInfo = new RoundTemplateInfo(roundId);
        roundTemplateInfo.templateBean = (this.templateBean == null ? null : this.templateBean.instanceCopy());
        return roundTemplateInfo;
    }
}
