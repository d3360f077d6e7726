/*
 * Relight item that carries a color string alongside the inherited id.
 */
package com.weltetec.xt.bean;

public class RelightColorBean extends RelightBaseBean {

    public String color;

    public RelightColorBean(int id, String color) {
        super(id);
        this.color = color;
    }

}
