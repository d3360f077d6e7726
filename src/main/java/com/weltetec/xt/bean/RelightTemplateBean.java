/*
 * Extends RelightBaseBean with a template id, thumbnail, light index and a list of lights, each
 * holding intensity, a position array and a color string; the no-argument constructor passes 0 as
 * the base type.
 */
package com.weltetec.xt.bean;

import java.util.List;

public class RelightTemplateBean extends RelightBaseBean {

    public int templateId;

    public String thumbnail;

    public int lightIndex;

    public static class Light {
        public float lightIntensity;
        public float[] lightPos;
        public String color;
    }

    public List<Light> lightList;

    public RelightTemplateBean() {
        super(0);
    }

    public RelightTemplateBean(int type) {
        super(type);
    }

}
