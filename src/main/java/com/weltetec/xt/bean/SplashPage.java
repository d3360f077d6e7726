/*
 * Carries the video id and texts for one splash page, all set by the constructor; the fields stay
 * public and can be changed afterward.
 */
package com.weltetec.xt.bean;

public class SplashPage {
    public int videoId;
    public String title;
    public String text;
    public String buttonText;

    public String tag;

    public SplashPage(int videoId, String title, String text, String buttonText, String tag) {
        this.videoId = videoId;
        this.title = title;
        this.text = text;
        this.buttonText = buttonText;
        this.tag = tag;
    }
}
