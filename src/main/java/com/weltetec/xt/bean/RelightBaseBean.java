/*
 * Base of the relight items. isColor and isTemplate test the runtime subclass; toColor and
 * toTemplate cast, throwing ClassCastException unless the matching check holds.
 */
package com.weltetec.xt.bean;

public class RelightBaseBean {
    public int id;

    public RelightBaseBean(int id) {
        this.id = id;
    }

    public boolean isColor() {
        return this instanceof RelightColorBean;
    }

    public boolean isTemplate() {
        return this instanceof RelightTemplateBean;
    }

    public RelightColorBean toColor() {
        return (RelightColorBean) this;
    }

    public RelightTemplateBean toTemplate() {
        return (RelightTemplateBean) this;
    }


}
