/*
 * Holds a tutorial category for Jackson mapping: an id, a localized name and a list of integer
 * components, with getCategoryNameStr giving the name's display text or an empty string when
 * absent.
 */
package com.weltetec.xt.bean.tutorial;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.weltetec.xt.bean.LocalizedText;

import java.util.List;

public class TutorialTagBean {

    public String categoryId;
    public LocalizedText categoryName;
    public List<Integer> components;

    public String getCategoryId() {
        return categoryId;
    }

    public void setCategoryId(String categoryId) {
        this.categoryId = categoryId;
    }

    @JsonIgnore
    public String getCategoryNameStr() {
        return null == categoryName ?"" : categoryName.getShowText();
    }

    public List<Integer> getComponents() {
        return components;
    }

    public void setComponents(List<Integer> components) {
        this.components = components;
    }
}
