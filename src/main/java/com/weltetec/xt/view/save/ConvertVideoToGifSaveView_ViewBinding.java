/*
 * Fills the five annotated view fields of ConvertVideoToGifSaveView from the inflated hierarchy
 * and clears them again on unbind. The field names passed to each lookup appear in the error when
 * a required view is missing or has the wrong type.
 */
package com.weltetec.xt.view.save;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.cherisher.face.beauty.editor.R;
import com.weltetec.xt.view.export.ResolutionBar;

public class ConvertVideoToGifSaveView_ViewBinding implements Unbinder {
    private ConvertVideoToGifSaveView target;

    public ConvertVideoToGifSaveView_ViewBinding(ConvertVideoToGifSaveView target, View source) {
        this.target = target;

        // Each lookup is required, so a layout lacking any of these ids fails here instead of
        // leaving a null field.
        target.ivClose = Utils.findRequiredViewAsType(source, R.id.iv_close, "field 'ivClose'", ImageView.class);
        target.barResolution = Utils.findRequiredViewAsType(source, R.id.bar_resolution, "field 'barResolution'", ResolutionBar.class);
        target.barFrameRate = Utils.findRequiredViewAsType(source, R.id.bar_frame_rate, "field 'barFrameRate'", FrameRateBar.class);
        target.tvFileSize = Utils.findRequiredViewAsType(source, R.id.tv_file_size, "field 'tvFileSize'", TextView.class);
        target.tvSave = Utils.findRequiredViewAsType(source, R.id.tv_save, "field 'tvSave'", TextView.class);
    }

    @Override
    public void unbind() {
        ConvertVideoToGifSaveView target = this.target;
        // A second unbind throws, because the first one cleared target.
        if (target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }
        this.target = null;

        target.ivClose = null;
        target.barResolution = null;
        target.barFrameRate = null;
        target.tvFileSize = null;
        target.tvSave = null;
    }
}
