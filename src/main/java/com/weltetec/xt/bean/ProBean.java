/*
 * Carries the developed-country ISO list read from JSON, plus a runtime flag.
 */
package com.weltetec.xt.bean;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.List;

public class ProBean {

    public List<String> developedCountryIso;

    /**
     * Ignored by JSON, so it stays false until code sets it.
     */
    @JsonIgnore
    public boolean isDevelopedCountry;

    @JsonIgnore
    public boolean isDevelopedCountry() {
        return isDevelopedCountry;
    }
}
