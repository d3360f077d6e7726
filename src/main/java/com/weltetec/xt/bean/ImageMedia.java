/*
 * Pairs a media string with a flag marking it as a GIF.
 */
package com.weltetec.xt.bean;

public class ImageMedia {

    public String media;
    public boolean isGif;
}
