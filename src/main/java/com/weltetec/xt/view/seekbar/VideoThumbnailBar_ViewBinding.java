/*
 * Binds the four views a VideoThumbnailBar uses from its layout into its fields and clears them
 * again in unbind, which may be called only once. The imported R here is org.litepal's, so the
 * unqualified scrollView id resolves there while the other three ids name their R class in full.
 */
package com.weltetec.xt.view.seekbar;

import android.view.View;
import android.widget.RelativeLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import org.litepal.R;

public class VideoThumbnailBar_ViewBinding implements Unbinder {
    private VideoThumbnailBar target;

    public VideoThumbnailBar_ViewBinding(VideoThumbnailBar target, View source) {
        this.target = target;

        target.scrollView = Utils.findRequiredViewAsType(source, R.id.scrollView, "field 'scrollView'", MScrollView.class);
        target.mRlScroll = Utils.findRequiredViewAsType(source, com.cherisher.face.beauty.editor.R.id.rl_scroll, "field 'mRlScroll'", RelativeLayout.class);
        target.thumbnailView = Utils.findRequiredViewAsType(source, com.cherisher.face.beauty.editor.R.id.thumbnailView, "field 'thumbnailView'", ThumbnailView.class);
        target.detectProgressView = Utils.findRequiredViewAsType(source, com.cherisher.face.beauty.editor.R.id.detectProgressView, "field 'detectProgressView'", DetectProgressView.class);
    }

    @Override
    public void unbind() {
        VideoThumbnailBar target = this.target;
        // Clearing target first makes any later unbind call throw.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.scrollView = null;
        target.mRlScroll = null;
        target.thumbnailView = null;
        target.detectProgressView = null;
    }
}
