/*
 * Panel for exporting a video as a GIF: the user picks a resolution label and a frame rate, each
 * change recomputes an estimated file size and reports an analytics event, and Save passes the
 * target width, height and frame rate to the OnSaveListener. init inflates the layout and binds
 * its views with ButterKnife. The bar listeners then update the shared resolution and frameRate
 * fields, which getTargetSize, refreshFileSize and the tracking methods all read.
 */
package com.weltetec.xt.view.save;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.Html;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.cherisher.face.beauty.editor.R;
import com.weltetec.xt.helper.SizeUtil;
import app.billing.EventReporter;
import app.util.ClickThrottle;
import com.weltetec.xt.view.export.ResolutionBar;

public class ConvertVideoToGifSaveView extends FrameLayout {

    @BindView(R.id.tv_file_size)
    TextView tvFileSize;
    @BindView(R.id.bar_frame_rate)
    FrameRateBar barFrameRate;
    @BindView(R.id.bar_resolution)
    ResolutionBar barResolution;
    @BindView(R.id.tv_save)
    TextView tvSave;
    @BindView(R.id.iv_close)
    ImageView ivClose;

    /**
     * The default must match one of the labels given to barResolution, because that bar's listener
     * writes its chosen label into this field.
     */
    private String resolution = "480P";
    private int frameRate = 10;

    private OnSaveListener listener;
    /**
     * The source video's size and duration feed only the size estimate; the duration is divided by
     * 1e6 to get seconds.
     */
    private int videoWidth;
    private int videoHeight;
    private long videoDuration;

    public ConvertVideoToGifSaveView(Context context) {
        this(context, null);
    }

    public ConvertVideoToGifSaveView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ConvertVideoToGifSaveView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    @SuppressLint("ClickableViewAccessibility")
    private void init(Context context) {
        LayoutInflater.from(context).inflate(R.layout.view_convert_video_to_gif_save, this);
        // Binding must come after inflation, because the bound views are looked up among the
        // inflated children.
        ButterKnife.bind(this);
        barResolution.setResolutions(new String[]{"480P", "540P", "720P", "1080P"});
        barResolution.setSelectResolution(resolution);
        barResolution.setListener(value -> {
            resolution = value;
            refreshFileSize();
            trackResolution();
        });
        barFrameRate.setSelectFrameRate(frameRate);
        barFrameRate.setListener(value -> {
            frameRate = value;
            refreshFileSize();
            trackFrameRate();
        });
        ivClose.setOnClickListener(v -> {
            // Rapid repeated taps are filtered through ClickThrottle before the listener is
            // called.
            if (!ClickThrottle.isClickAllowed(500L)) {
                return;
            }
            if (listener != null) {
                listener.onClose();
            }
        });
        tvSave.setOnClickListener(v -> {
            if (!ClickThrottle.isClickAllowed(500L)) {
                return;
            }
            // Save sends the landscape target box, not the video's fitted size, and the save
            // events are reported even when no listener is set.
            int[] size = getTargetSize();
            int frameRate = this.frameRate;
            if (listener != null) {
                listener.onSave(size[0], size[1], frameRate);
            }
            trackResolutionSave();
            trackFrameRateSave();
        });
        // Consuming every touch keeps taps on the panel from reaching views underneath.
        setOnTouchListener((v, event) -> true);
    }

    /**
     * Maps the label to a landscape box; any unknown label falls back to 852x480, matching the
     * default branches of the tracking switches.
     */
    private int[] getTargetSize() {
        int targetWidth;
        int targetHeight;
        switch (resolution) {
            case "1080P":
                targetWidth = 1920;
                targetHeight = 1080;
                break;
            case "720P":
                targetWidth = 1280;
                targetHeight = 720;
                break;
            case "540P":
                targetWidth = 960;
                targetHeight = 540;
                break;
            case "480P":
            default:
                targetWidth = 852;
                targetHeight = 480;
                break;
        }
        return new int[]{targetWidth, targetHeight};
    }

    private void trackFrameRate() {
        // The event name embeds the rate, so a rate of 10 gives savepage_gif_export_10.
        EventReporter.report("savepage_gif_export_" + frameRate, "4.8.0");
    }

    private void trackResolution() {
        switch (resolution) {
            case "480P":
            default:
                EventReporter.report("savepage_gif_export_480p", "4.8.0");
                break;
            case "540P":
                EventReporter.report("savepage_gif_export_540p", "4.8.0");
                break;
            case "1080P":
                EventReporter.report("savepage_gif_export_1080p", "4.8.0");
                break;
            case "720P":
                EventReporter.report("savepage_gif_export_720p", "4.8.0");
                break;
        }
    }

    private void trackFrameRateSave() {
        EventReporter.report("savepage_gif_export_" + frameRate + "_save", "4.8.0");
    }

    private void trackResolutionSave() {
        switch (resolution) {
            case "480P":
            default:
                EventReporter.report("savepage_gif_export_480p_save", "4.8.0");
                break;
            case "540P":
                EventReporter.report("savepage_gif_export_540p_save", "4.8.0");
                break;
            case "1080P":
                EventReporter.report("savepage_gif_export_1080p_save", "4.8.0");
                break;
            case "720P":
                EventReporter.report("savepage_gif_export_720p_save", "4.8.0");
                break;
        }
    }

    private void refreshFileSize() {
        int[] size = getTargetSize();
        int[] resultSize = SizeUtil.fitSize(videoWidth, videoHeight, size[0], size[1]);
        // A duration of 3,994,000 becomes 3.994.
        float durationSeconds = videoDuration / 1e6f;
        int pixelCount = resultSize[0] * resultSize[1];

        float bitrate;
        float tempBr;
        // Worked case for 480P: 3.994 s at 10 fps with a fitted pixel count of 319680 gives a
        // bitrate of 1, and the factor 6.04 then makes the estimate 6.04 MB. The estimate grows
        // linearly with duration, frame rate and pixel count.
        switch (resolution) {
            case "1080P":
                bitrate = (durationSeconds / 3.994f) * frameRate / 10.0f * pixelCount / 1.62e6f;
                tempBr = 20.88f;
                break;
            case "720P":
                bitrate = (durationSeconds / 3.994f) * frameRate / 10.0f * pixelCount / 719280.0f;
                tempBr = 11.19f;
                break;
            case "540P":
                bitrate = (durationSeconds / 3.994f) * frameRate / 10.0f * pixelCount / 405000.0f;
                tempBr = 7.25f;
                break;
            case "480P":
            default:
                bitrate = (durationSeconds / 3.994f) * frameRate / 10.0f * pixelCount / 319680.0f;
                tempBr = 6.04f;
                break;
        }
        float br = bitrate * tempBr * 1000 * 1000;
        float size1 = br * 8 / 8;
        float sizeMB = size1 / 1000 / 1000;

        // Truncates rather than rounds to two decimals: 6.0479 becomes 604, then 6.04.
        float showSizeMB = ((int) (sizeMB * 100)) / 100f;
        // The string resource receives the number as text and is rendered as HTML.
        tvFileSize.setText(Html.fromHtml(String.format(getContext().getString(R.string.video_exp_filesize), showSizeMB + "")));
    }

    public void setListener(OnSaveListener listener) {
        this.listener = listener;
    }

    public interface OnSaveListener {
        void onClose();

        void onSave(int width, int height, int frameRate);
    }
}
