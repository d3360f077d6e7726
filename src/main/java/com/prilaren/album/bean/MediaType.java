package com.prilaren.album.bean;

/**
 * What the album lists: images, videos, or both (ALL).
 */
public enum MediaType {
    IMAGE, VIDEO, ALL
}
