package com.prilaren.album.bean;

/**
 * One entry of the multi-select strip. The id tells apart two picks of the same media.
 */
public class SelectAlbumMedia {
    public final int id;
    public final AlbumMedia media;

    public SelectAlbumMedia(int id, AlbumMedia media) {
        this.id = id;
        this.media = media;
    }
}
