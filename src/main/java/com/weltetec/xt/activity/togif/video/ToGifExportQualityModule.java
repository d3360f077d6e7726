/*
 * Lets the user pick one of three GIF export qualities (1 = meme, 2 = standard, 3 = hd), keeps the
 * choice in mode, shows it through the three selectable labels and the description text, and
 * reports analytics events. setMode needs the bound views, so binding in the constructor comes
 * before the default selection. On export, reportExportStats sends events bucketed by quality,
 * rotated video size, frame rate, selected range and source duration.
 */
package com.weltetec.xt.activity.togif.video;

import android.util.Size;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.cherisher.face.beauty.editor.R;
import app.billing.EventReporter;
import com.weltetec.xt.media.player.video.core.VideoPlayer;

public class ToGifExportQualityModule extends ActivityModule {
    private Unbinder unbinder;

    public ToGifExportQualityModule(VideoToGifActivity activity) {
        super(activity);
        unbinder = ButterKnife.bind(this, activity);
        // Selects meme as the default; going through clickMeme also reports a meme click event at
        // construction time.
        clickMeme();
    }

    @BindView(R.id.tv_meme)
    TextView tvMeme;
    @BindView(R.id.tv_standard)
    TextView tvStandard;
    @BindView(R.id.tv_hd)
    TextView tvHd;
    @BindView(com.weltetec.moledetect.R.id.tv_description)
    TextView tvDescription;

    // 1 = meme, 2 = standard, 3 = hd
    private int mode;

    public int getMode() {
        return mode;
    }

    /**
     * A value outside 1..3 is stored but leaves the labels and description unchanged, since
     * updateQualityViews has no matching case.
     */
    public void setMode(int mode) {
        this.mode = mode;
        updateQualityViews();
    }

    /**
     * For each valid mode exactly one label is selected, so the selector state matches the current
     * choice.
     */
    private void updateQualityViews() {
        switch (mode) {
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

    @OnClick(R.id.tv_hd)
    void clickHd() {
        setMode(3);
        EventReporter.report("gif_hd_clicktimes", "4.8.0");
    }

    @OnClick(R.id.tv_meme)
    void clickMeme() {
        setMode(1);
        EventReporter.report("gif_meme_clicktimes", "4.8.0");
    }

    @OnClick(R.id.tv_standard)
    void clickStandard() {
        setMode(2);
        EventReporter.report("gif_standard_clicktimes", "4.8.0");
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // Unbinding detaches the three click listeners and clears the view fields.
        if (unbinder != null) {
            unbinder.unbind();
        }
    }

    @Override
    protected void onExport() {
        reportExportStats();
    }

    /**
     * modeString starts as meme, so a mode outside 1..3 is labelled meme in the size, frame-rate
     * and duration events but sends no save event.
     */
    private void reportExportStats() {
        String modeString = "meme";
        switch (mode) {
            case 1:
                modeString = "meme";
                EventReporter.report("gif_meme_save", "4.8.0");
                break;
            case 2:
                modeString = "standard";
                EventReporter.report("gif_standard_save", "4.8.0");
                break;
            case 3:
                modeString = "hd";
                EventReporter.report("gif_hd_save", "4.8.0");
                break;
        }
        Size rotatedSize = activity.editMedia.getRotatedSize();
        // Buckets by the longer side so orientation does not matter; for example 1080x1920 gives
        // 1920, which falls in the 1080p~2k bucket.
        int maxLength = Math.max(rotatedSize.getWidth(), rotatedSize.getHeight());
        if (maxLength >= 2560) {
            //>=2K
            EventReporter.report(String.format("gif_video_export_2k4k_%s", modeString),"4.8.0");
        } else if (maxLength >= 1920) {
            //1080p~2k
            EventReporter.report(String.format("gif_video_export_1080p2k_%s", modeString),"4.8.0");
        } else if (maxLength >= 1280) {
            //720p~1080p
            EventReporter.report(String.format("gif_video_export_720p1080p_%s", modeString),"4.8.0");
        } else {
            //<720p
            EventReporter.report(String.format("gif_video_export_720porless_%s", modeString),"4.8.0");
        }
        // 帧率
        VideoPlayer player = videoPlayer;
        // Without a player the frame-rate and duration events are skipped; only the save and size
        // events have been sent.
        if (player == null) {
            return;
        }
        int frameRate = player.getFrameRate();
        // Thresholds are exclusive lower bounds: 30 fps fails > 30 but passes > 25, so it lands in
        // the 25~30 bucket.
        if (frameRate > 60) {
            //>60帧
            EventReporter.report(String.format("gif_video_import_60ormore_%s", modeString),"4.8.0");
        } else if (frameRate > 50) {
            //50~60帧
            EventReporter.report(String.format("gif_video_export_60_%s", modeString),"4.8.0");
        } else if (frameRate > 30) {
            //30~50帧
            EventReporter.report(String.format("gif_video_export_50_%s", modeString),"4.8.0");
        } else if (frameRate > 25) {
            //25~30帧
            EventReporter.report(String.format("gif_video_export_30_%s", modeString),"4.8.0");
        } else if (frameRate > 24) {
            //24~25帧
            EventReporter.report(String.format("gif_video_export_25_%s", modeString),"4.8.0");
        } else if (frameRate > 15) {
            //15~24帧
            EventReporter.report(String.format("gif_video_export_24_%s", modeString),"4.8.0");
        } else {
            //15帧以内
            EventReporter.report(String.format("gif_video_export_15orless_%s", modeString),"4.8.0");
        }

        long duration = player.getDuration();
        // Times are in microseconds; range is the selected clip length, converted to seconds
        // below.
        long range = player.getEndTime() - player.getStartTime();
        float durationS = duration * 1.0f / 1_000_000;
        float rangeS = range * 1.0f / 1_000_000;
        String selectLengthLabel;
        // Range label: 3.2 s is above 1 but not above 5, giving 5s; anything up to 1 s gives 1s.
        if (rangeS > 5) {
            selectLengthLabel = "10s";
        } else if (rangeS > 1) {
            selectLengthLabel = "5s";
        } else {
            selectLengthLabel = "1s";
        }
        // Duration buckets use the whole source length, e.g. 90 s is above 60 but not 5 * 60, so
        // it reports the 5min bucket with the range label appended.
        if (durationS > 30 * 60) {
            EventReporter.report(String.format("gif_video_export_max30_%s", selectLengthLabel),"4.8.0");
        } else if (durationS > 10 * 60) {
            EventReporter.report(String.format("gif_video_export_30min_%s", selectLengthLabel),"4.8.0");
        } else if (durationS > 5 * 60) {
            EventReporter.report(String.format("gif_video_export_10min_%s", selectLengthLabel),"4.8.0");
        } else if (durationS > 60) {
            EventReporter.report(String.format("gif_video_export_5min_%s", selectLengthLabel),"4.8.0");
        } else if (durationS > 30) {
            EventReporter.report(String.format("gif_video_export_60s_%s", selectLengthLabel),"4.8.0");
        } else {
            EventReporter.report(String.format("gif_video_export_30s_%s", selectLengthLabel),"4.8.0");
        }
    }
}
