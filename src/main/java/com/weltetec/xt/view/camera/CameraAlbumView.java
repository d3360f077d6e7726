/*
 * A compound view, inflated from a layout, that shows a rounded thumbnail icon, a label and a mask
 * overlay. setIcon swaps the thumbnail. When the caller asks for animation and an image was
 * already shown, it also fades the mask from 80% opacity to clear over 600 ms. setSelected
 * switches the icon border color and the label's shadow, and the getters expose the icon view and
 * its on-screen position and size.
 */
package com.weltetec.xt.view.camera;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import app.util.ScreenUtils;

import com.cherisher.face.beauty.editor.R;
import com.makeramen.roundedimageview.RoundedImageView;

public class CameraAlbumView extends ConstraintLayout {

    public RoundedImageView iconView;
    public TextView labelView;
    public View maskView;

    public CameraAlbumView(Context context) {
        this(context, null);
    }

    public CameraAlbumView(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
        initViews();
    }

    public final void initViews() {
        // Inflating with this view as root attaches the layout's children before the lookups
        // below.
        LayoutInflater.from(getContext()).inflate(R.layout.view_camera_album, this);
        iconView = findViewById(R.id.iv_view_camera_album);
        maskView = findViewById(R.id.view_mask_camera_album);
        labelView = findViewById(R.id.tv_view_camera_album);
    }

    public void setIcon(Drawable drawable, boolean animate) {
        // Checked before replacing, so the fade runs only when an old image is replaced, never on
        // the first set.
        boolean animBefore = iconView.getDrawable() != null;
        iconView.setImageDrawable(drawable);
        iconView.setCornerRadius(ScreenUtils.dpToPx(30));
        if (animBefore && animate) {
            fadeMask();
        }
    }

    public final void fadeMask() {
        // Clearing first restarts an unfinished fade from 0.8.
        maskView.clearAnimation();
        Animation alphaAnim = new AlphaAnimation(0.8f, 0f);
        alphaAnim.setDuration(600);
        maskView.startAnimation(alphaAnim);
    }

    public RoundedImageView getIconIv() {
        return iconView;
    }

    public int[] getIconLocation() {
        int[] location = new int[2];
        // Fills the icon's top-left corner in screen coordinates.
        iconView.getLocationOnScreen(location);
        return location;
    }

    public int[] getIconSize() {
        // Both values are 0 until the icon has been laid out.
        return new int[]{iconView.getWidth(), iconView.getHeight()};
    }

    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);

        // Selected gives an orange border and no label shadow. Unselected gives a white border and
        // a 2 px black shadow at 80% alpha.
        int color = !selected ? 0xFFFFFFFF : 0xFFCB7E36;
        iconView.setBorderColor(color);
        if (selected) {
            labelView.setShadowLayer(0, 0, 0, 0xCC000000);
        } else {
            labelView.setShadowLayer(2, 0, 0, 0xCC000000);
        }
    }
}
