/*
 * Holds the GIF export quality as 1 (meme), 2 (standard) or 3 (hd) and marks the matching label as
 * selected, with a matching description. The constructor binds the views against the activity and
 * then selects meme, so quality starts at 1. On save, it reports one event for the chosen quality
 * and another that combines the quality with a size bucket taken from the image's longest rotated
 * side.
 */
package com.weltetec.xt.activity.togif.image;

import android.util.Size;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.cherisher.face.beauty.editor.R;
import app.billing.EventReporter;

public class ToGifExportQualityModule extends ToGifModule {

    @BindView
    TextView tvMeme;
    @BindView
    TextView tvStandard;
    @BindView
    TextView tvHd;
    @BindView
    TextView tvDescription;
    private Unbinder unbinder;
    /**
     * Zero until the constructor's clickMeme runs; the click handlers set only 1, 2 or 3.
     */
    private int quality;

    public ToGifExportQualityModule(ImageToGifActivity activity) {
        super(activity);
        unbinder = ButterKnife.bind(this, activity);
        // Selecting the default goes through the click path, so a meme click event is reported
        // even without a user tap.
        clickMeme();
    }

    /**
     * The label defaults to "meme", so any quality other than 2 or 3 is reported under that name.
     * For example, hd on a 2000x1500 image gives a longest side of 2000. That is at least 1920 but
     * under 2560, so it reports gif_photo_export_1080p2k_hd.
     */
    private void trackExport() {
        String text = "meme";
        switch (quality) {
            case 1:
                EventReporter.report("gif_meme_save", "4.8.0");
                break;
            case 2:
                EventReporter.report("gif_standard_save", "4.8.0");
                text = "standard";
                break;
            case 3:
                EventReporter.report("gif_hd_save", "4.8.0");
                text = "hd";
                break;
        }
        Size rotatedSize = activity.editMedia.getRotatedSize();
        int maxScale = Math.max(rotatedSize.getWidth(), rotatedSize.getHeight());
        if (maxScale >= 3000) {
            EventReporter.report(String.format("gif_photo_export_3k4k_%s", text), "4.8.0");
        } else if (maxScale >= 2560) {
            EventReporter.report(String.format("gif_photo_export_2k3k_%s", text), "4.8.0");
        } else if (maxScale >= 1920) {
            EventReporter.report(String.format("gif_photo_export_1080p2k_%s", text), "4.8.0");
        } else if (maxScale >= 1280) {
            EventReporter.report(String.format("gif_photo_export_720p1080p_%s", text), "4.8.0");
        } else if (maxScale >= 852) {
            EventReporter.report(String.format("gif_photo_export_480p720p_%s", text), "4.8.0");
        } else {
            EventReporter.report(String.format("gif_photo_export_480porless_%s", text), "4.8.0");
        }

    }

    @OnClick
    void clickMeme() {
        setQuality(1);
        EventReporter.report("gif_meme_clicktimes", "4.8.0");
    }

    @OnClick
    void clickStandard() {
        setQuality(2);
        EventReporter.report("gif_standard_clicktimes", "4.8.0");
    }

    @OnClick
    void clickHd() {
        setQuality(3);
        EventReporter.report("gif_hd_clicktimes", "4.8.0");
    }

    /**
     * Selects exactly one label for 1, 2 or 3; any other value leaves the labels and description
     * unchanged.
     */
    private void updateQualityViews() {
        switch (quality) {
            case 1:
                tvMeme.setSelected(true);
                tvStandard.setSelected(false);
                tvHd.setSelected(false);
                tvDescription.setText(R.string.gif_meme_text);
                break;
            case 2:
                tvMeme.setSelected(false);
                tvStandard.setSelected(true);
                tvHd.setSelected(false);
                tvDescription.setText(R.string.gif_standard_text);
                break;
            case 3:
                tvMeme.setSelected(false);
                tvStandard.setSelected(false);
                tvHd.setSelected(true);
                tvDescription.setText(R.string.gif_hd_text);
                break;
        }
    }

    @Override
    protected void onReady() {
        super.onReady();
    }

    @Override
    protected void onRelease() {
        if (unbinder != null) {
            unbinder.unbind();
        }
    }

    @Override
    protected void onSave() {
        trackExport();
    }

    public int getQuality() {
        return quality;
    }

    /**
     * Setting the quality always refreshes the labels, so the value and the selection stay in
     * step.
     */
    public void setQuality(int quality) {
        this.quality = quality;
        updateQualityViews();
    }

}
