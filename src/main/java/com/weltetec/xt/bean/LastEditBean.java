/*
 * Stores the name, float parameters and version of a previous edit.
 */
package com.weltetec.xt.bean;

/**
 * 上一次编辑的参数
 */
public class LastEditBean {

    public int version;
    private String name;
    private float[] params;

    public String getName() {
        return name;
    }

    public float[] getParams() {
        return params;
    }

    public int getVersion() {
        return version;
    }

    /**
     * The copy shares the same params array object, so changing its elements through one bean also
     * changes the other.
     */
    public LastEditBean instanceCopy() {
        LastEditBean result = new LastEditBean();
        result.version = version;
        result.name = name;
        result.params = params;
        return result;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setParams(float[] params) {
        this.params = params;
    }

    public void setVersion(int version) {
        this.version = version;
    }
}
