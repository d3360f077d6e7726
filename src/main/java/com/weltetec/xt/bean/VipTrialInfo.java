/*
 * Holds country and language lists; each check returns false when its list is null or empty, and
 * otherwise tests membership with List.contains.
 */
package com.weltetec.xt.bean;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.List;

public class VipTrialInfo {
    public List<String> countries;
    public List<String> languages;

    @JsonIgnore
    public boolean containCountry(String c) {
        return countries != null && !countries.isEmpty() && countries.contains(c);
    }

    @JsonIgnore
    public boolean containLanguage(String lang) {
        return languages != null && !languages.isEmpty() && languages.contains(lang);
    }

}
