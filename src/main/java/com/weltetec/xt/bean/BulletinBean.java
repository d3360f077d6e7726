/*
 * Holds a bulletin read from JSON: localized title, content, tips and button text, contact and
 * link fields, a version range, and lists of locales, devices and system versions it targets, plus
 * an enable flag.
 */
package com.weltetec.xt.bean;

import java.util.List;

@SuppressWarnings("unused")
public class BulletinBean {
    /**
     * Defined here for the string "all".
     */
    public static final String ALLOW_ALL = "all";

    public LocalizedText title;
    public LocalizedText content;
    public LocalizedText tips;
    public LocalizedText buttonText;

    public String email;

    public String netUri;
    public String marketUri;

    public int minEffectVersion;
    public int maxEffectVersion;

    public List<String> locals;
    public List<String> devices;
    public List<String> systemVersions;
    //生效
    public boolean enable;
}
