/*
 * Adds a market URI and a network URI to NewFeature, both starting as empty strings rather than
 * null.
 */
package com.weltetec.xt.bean;

public class UpdateFeature extends NewFeature {
    public String marketUri = "";
    public String netUri = "";
}
