/*
 * Wires a VideoSeekBar to the views of its layout: the constructor looks up each view by id in
 * source and stores it in the matching target field, and unbind clears those fields again. Each
 * lookup fails with an exception if the view is missing or of another type, so the layout must
 * contain every id. The scrollView id comes from the org.litepal R class, the rest from the R
 * class imported at the top.
 */
package com.weltetec.xt.view.seekbar;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.cherisher.face.beauty.editor.R;

public class VideoSeekBar_ViewBinding implements Unbinder {
    private VideoSeekBar target;

    public VideoSeekBar_ViewBinding(VideoSeekBar target, View source) {
        this.target = target;

        target.mRlContainer = Utils.findRequiredViewAsType(source, R.id.rl_container, "field 'mRlContainer'", RelativeLayout.class);
        target.videoMarkView = Utils.findRequiredViewAsType(source, R.id.videoMarkView, "field 'videoMarkView'", VideoTimeMarkView.class);
        target.colorMarkView = Utils.findRequiredViewAsType(source, R.id.colorMarkView, "field 'colorMarkView'", VideoColorMarkView.class);
        target.thumbnailView = Utils.findRequiredViewAsType(source, R.id.thumbnailView, "field 'thumbnailView'", ThumbnailView.class);
        target.detectProgressView = Utils.findRequiredViewAsType(source, R.id.detectProgressView, "field 'detectProgressView'", DetectProgressView.class);
        target.mVShadow = Utils.findRequiredView(source, R.id.shadow, "field 'mVShadow'");
        target.mRlScroll = Utils.findRequiredViewAsType(source, R.id.rl_scroll, "field 'mRlScroll'", RelativeLayout.class);
        target.scrollView = Utils.findRequiredViewAsType(source, org.litepal.R.id.scrollView, "field 'scrollView'", MScrollView.class);
        target.ivPlayPole = Utils.findRequiredViewAsType(source, R.id.iv_play_pole, "field 'ivPlayPole'", ImageView.class);
    }

    @Override
    public void unbind() {
        VideoSeekBar target = this.target;
        // A second unbind throws, since the target reference is cleared on the first.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.mRlContainer = null;
        target.videoMarkView = null;
        target.colorMarkView = null;
        target.thumbnailView = null;
        target.detectProgressView = null;
        target.mVShadow = null;
        target.mRlScroll = null;
        target.scrollView = null;
        target.ivPlayPole = null;
    }
}
