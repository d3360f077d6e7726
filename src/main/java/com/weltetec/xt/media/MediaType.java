/*
 * Enumerates the media kinds: video, audio, image, and a combined image-video value.
 */
package com.weltetec.xt.media;

public enum MediaType {
    VIDEO, AUDIO, IMAGE, IMAGE_VIDEO
}
