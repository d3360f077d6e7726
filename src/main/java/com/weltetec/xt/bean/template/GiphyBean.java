/*
 * Holds one GIF entry: its metadata strings and an Images holder whose original GifMessage carries
 * the file's size, URLs, frame count and hash, all as strings. Copying runs top down.
 * GiphyBean.copy builds a new Images, Images.copy builds a new GifMessage, and GifMessage.copy
 * takes each string. downloadPercent starts at 0.
 */
package com.weltetec.xt.bean.template;

public class GiphyBean {
    public String type;
    public String id;
    public String url;
    public String username;
    public String title;
    public String rating;
    public String import_datetime;
    public String trending_datetime;
    public Images images;

    public int downloadPercent = 0;

    public static class Images {
        public GifMessage original;

        /**
         * images.original must not be null, because GifMessage.copy reads its fields right away.
         */
        public void copy(Images images) {
            this.original = new GifMessage();
            this.original.copy(images.original);
        }
    }

    public static class GifMessage {
        public String type;
        public String width;
        public String height;
        public String size;
        public String url;
        public String webp_size;
        public String webp;
        public String frames;
        public String hash;

        public void copy(GifMessage message) {
            this.type = message.type;
            this.width = message.width;
            this.height = message.height;
            this.size = message.size;
            this.url = message.url;
            this.webp_size = message.webp_size;
            this.webp = message.webp;
            this.frames = message.frames;
            this.hash = message.hash;
        }
    }

    /**
     * downloadPercent is not copied, so this bean keeps its own value.
     */
    public void copy(GiphyBean bean) {
        this.type = bean.type;
        this.id = bean.id;
        this.url = bean.url;
        this.username = bean.username;
        this.title = bean.title;
        this.rating = bean.rating;
        this.import_datetime = bean.import_datetime;
        this.trending_datetime = bean.trending_datetime;
        this.images = bean.images;
        // A new Images replaces the reference, so the copy shares no Images or GifMessage object
        // with the source; bean.images must not be null.
        this.images = new Images();
        this.images.copy(bean.images);
    }
}
