package com.prilaren.album.bean;

/**
 * Which media the album shows or accepts: photos, videos, or both (ALL).
 */
public enum MediaType {
    ALL, IMAGE, VIDEO
}
