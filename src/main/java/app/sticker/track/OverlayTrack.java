/*
 * Pairs a media path with either a frame decoder or a layer number. Each constructor fills a
 * different field, so size stays null or layer stays -1 depending on which constructor is used.
 */
package app.sticker.track;

import app.video.render.VideoFrameDecoder;

public class OverlayTrack extends MantleTrack {
    public VideoFrameDecoder size;
    public String path;
    public boolean ready = false;

    public OverlayTrack(VideoFrameDecoder videoFrameDecoder, String path) {
        this.size = videoFrameDecoder;
        this.path = path;
    }

    public int getWidth() {
        return size.getHeight();
    }

    public int getHeight() {
        return size.getWidth();
    }

    public String getPath() {
        return path;
    }

    public OverlayTrack(int layer, String path) {
        this.layer = layer;
        this.path = path;
    }
}
