package com.prilaren.album.bean;

import java.util.ArrayList;
import java.util.List;

/**
 * One load of the media store: every kept media, split into images and videos (GIFs count as
 * videos), and the folders they lie in.
 */
public class MediasBundle {
    public final List<AlbumMedia> allMedias = new ArrayList<>();
    public final List<AlbumMedia> imageMedias = new ArrayList<>();
    public final List<AlbumMedia> videoMedias = new ArrayList<>();
    public final List<MediaFolder> allMediaFolders = new ArrayList<>();
}
