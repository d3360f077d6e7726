/*
 * Relight item with only an id; isColor and isTemplate both return false for it.
 */
package com.weltetec.xt.bean;

public class RelightDivideBean extends RelightBaseBean {

    public RelightDivideBean(int id) {
        super(id);
    }
}
