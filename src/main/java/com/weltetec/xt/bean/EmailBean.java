/*
 * Holds a localized email address read from JSON.
 */
package com.weltetec.xt.bean;

@SuppressWarnings("unused")
public class EmailBean {

    public LocalizedText email;
}
