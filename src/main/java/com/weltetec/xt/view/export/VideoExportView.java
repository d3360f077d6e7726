/*
 * A slide-down panel where the user picks the export resolution of a video and sees an estimated
 * file size. It keeps one ExportConfig that callers fill through setActivity, setSourceSize,
 * applyVideoSize and setEstimatePath. Each pick on the ResolutionBar goes through
 * resolutionListener into the config, the guide tip, the title text and the size label. The size
 * estimate is computed on a background thread and then scaled by the squared ratio of target width
 * to source width. show and hide animate topCl's translation; clickSave either opens the VIP flow
 * while the pro badge is visible, or hides the panel and calls the activity's onSave.
 */
package com.weltetec.xt.view.export;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.text.Html;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Size;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.cherisher.face.beauty.editor.R;
import com.weltetec.xt.activity.video.VideoEditActivity;
import com.weltetec.xt.bean.ExportConfig;
import app.billing.VipManager;
import app.billing.EventReporter;
import app.util.ThreadUtils;
import app.util.ClickThrottle;
import com.weltetec.xt.view.ProView;
import com.prilaren.utils.VideoBitrateUtil;

public class VideoExportView extends FrameLayout {
    /**
     * Short list merging 2K and 4K into one "2K(4K)" entry. setSourceSize uses all of it for
     * sources of at least 2560x1440 but below 3840x2160, and only its first 3 or 2 entries for
     * smaller sources.
     */
    private static final String[] RESOLUTIONS_SHORT = {"480P", "720P", "1080P", "2K(4K)"};
    /**
     * Full list with separate 2K and 4K entries, used only when the source is at least 3840x2160.
     */
    private static final String[] RESOLUTIONS_FULL = {"480P", "720P", "1080P", "2K", "4K"};

    @BindView(R.id.cl_top)
    ConstraintLayout topCl;
    @BindView(R.id.tv_resolution)
    TextView resolutionTv;
    @BindView(R.id.tv_style_guide)
    TextView resolutionTip;
    @BindView(R.id.bar_resolution)
    ResolutionBar resolutionBar;
    @BindView(R.id.tv_file_size)
    TextView fileSizeTv;
    @BindView(R.id.view_pro)
    ProView proView;

    private ValueAnimator animator;
    /**
     * Set true when an animation starts and false when it ends or is cut short by show, hide or
     * detach. clickSave and clickPro ignore input while it is true.
     */
    boolean animating;
    /**
     * Changed at once by show and hide, before their animations finish, so clickFold and
     * clickBlock act on the intended state rather than the current position.
     */
    private boolean expanded;
    /**
     * Recomputed by updateProViewState; while true, clickSave opens the VIP flow instead of
     * saving.
     */
    private boolean proVisible;
    /**
     * Last value passed to show, reused when clickFold reopens the panel.
     */
    private boolean proPending;
    private VideoEditActivity activity;
    /**
     * Only setSourceSize sets these. If applyVideoSize runs first they are 0, and
     * computeResolution then takes its else branch and returns "480P" for any positive size.
     */
    private int sourceWidth;
    private int sourceHeight;
    private ExportConfig exportConfig;

    public VideoExportView(Context context) {
        this(context, null);
    }

    public VideoExportView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VideoExportView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        initView(context);
    }

    /**
     * Stores the path on the config. An empty path falls back to oriPath for the estimate only,
     * and if oriPath is also empty, nothing is loaded and the size label keeps its old text.
     */
    public void setEstimatePath(String estimatePath) {
        if (exportConfig == null) {
            exportConfig = new ExportConfig();
            exportConfig = ExportConfig.copyImageDefault();
        }
        exportConfig.estimatePath = estimatePath;
        if (TextUtils.isEmpty(estimatePath)) {
            // 没有估算路径时使用原始路径
            if (TextUtils.isEmpty(exportConfig.oriPath)) {
                return;
            } else {
                estimatePath = exportConfig.oriPath;
            }
        }
        loadEstimateBits(estimatePath);
    }

    /**
     * Without an activity nothing is estimated and estimateBits stays as it was. The bitrate is
     * computed off the main thread. The result is written and shown on the UI thread, and only
     * while the activity is not destroyed, because updateFileSizeText touches views.
     */
    private void loadEstimateBits(String estimatePath) {
        if (activity == null) {
            return;
        }
        ThreadUtils.runBackground(() -> {
            long bits = VideoBitrateUtil.estimateBits(activity, estimatePath);
            ThreadUtils.runUi(() -> {
                if (activity.isActivityDestroyed()) {
                    return;
                }
                exportConfig.estimateBits = bits;
                updateFileSizeText();
            });
        });
    }

    /**
     * Picks a default label from the video size and the source limits. Example: source 3840 wide
     * with a 1920x1080 video: 1920 is not over 2560 or 1920, but it is over 1280, so "1080P". A
     * video larger than the source gets a label from sourceWidth alone, and a fitting video on a
     * source narrower than 1280 gets "default".
     */
    private String computeResolution(int w, int h) {
        // w 为长边，h 为短边
        if (w <= h) {
            int t = w;
            w = h;
            h = t;
        }
        if (w <= sourceWidth && h <= sourceHeight) {
            if (sourceWidth >= 3840 && (w > 2560 || h > 1440)) {
                return "4K";
            }
            if (sourceWidth >= 2560 && (w > 1920 || h > 1080)) {
                if (sourceWidth >= 3840) {
                    return "2K";
                } else {
                    return "2K(4K)";
                }
            }
            if (sourceWidth >= 1920 && (w > 1280 || h > 720)) {
                return "1080P";
            }
            if (sourceWidth >= 1280 && (w > 852 || h > 480)) {
                return "720P";
            }
            if (sourceWidth >= 1280) {
                return "480P";
            }
            return "default";
        } else {
            if (sourceWidth >= 3840) {
                return "4K";
            }
            if (sourceWidth >= 2560) {
                return "2K(4K)";
            }
            if (sourceWidth >= 1920) {
                return "1080P";
            }
            if (sourceWidth >= 1280) {
                return "720P";
            }
            return "480P";
        }
    }

    /**
     * Writes the short edge to index 0 and the long edge to index 1 for the current label.
     * "default" and unknown labels leave both at 0, which callers read as no target size. Arrays
     * shorter than 2 are left as they are.
     */
    private void resolveTargetSize(int[] sizeArr) {
        if (sizeArr.length < 2) {
            return;
        }
        switch (exportConfig.resolution) {
            case "480P":
                sizeArr[0] = 480;
                sizeArr[1] = 852;
                break;
            case "720P":
                sizeArr[0] = 720;
                sizeArr[1] = 1280;
                break;
            case "1080P":
                sizeArr[0] = 1080;
                sizeArr[1] = 1920;
                break;
            case "2K":
            case "2K(4K)":
                sizeArr[0] = 1440;
                sizeArr[1] = 2560;
                break;
            case "4K":
                sizeArr[0] = 2160;
                sizeArr[1] = 3840;
                break;
            case "default":
                break;
        }
    }

    /**
     * Puts the imported video into one bucket by its long edge w or short edge h, and the first
     * threshold met wins. Example: 1280x720 misses the 2560/1440 and 1920/1080 tests and meets
     * 1280, so it reports the 720p1080p event.
     */
    private void logImportResolution(int w, int h) {
        if (w <= h) {
            int t = w;
            w = h;
            h = t;
        }
        if (w >= 2560 || h >= 1440) {
            EventReporter.report("video_import_2k4k", "4.7.0");
            return;
        }
        if (w >= 1920 || h >= 1080) {
            EventReporter.report("video_import_1080p2k", "4.7.0");
            return;
        }
        if (w >= 1280 || h >= 720) {
            EventReporter.report("video_import_720p1080p", "4.7.0");
            return;
        }
        if (w >= 852 || h >= 480) {
            EventReporter.report("video_import_480p720p", "4.7.0");
        } else {
            EventReporter.report("video_import_480porless", "4.7.0");
        }
    }

    /**
     * Order matters: binding needs the inflated children, loadDefaultConfig reads proView, and the
     * config exists before the listener can fire.
     */
    private void initView(Context context) {
        LayoutInflater.from(context).inflate(R.layout.view_video_export, this);
        ButterKnife.bind(this);

        loadDefaultConfig();

        resolutionBar.setListener(resolutionListener);
    }

    /**
     * Unknown labels are stored as "default", and only a real choice marks ClickThrottle. The event
     * uses the label as received; logExportResolution skips labels without a suffix.
     */
    private final ResolutionBar.ResolutionListener resolutionListener = resolution -> {
        boolean valid = false;
        switch (resolution) {
            case "480P":
            case "720P":
            case "1080P":
            case "2K":
            case "2K(4K)":
            case "4K":
                valid = true;
                break;
            case "default":
                break;
        }

        if (this.exportConfig == null) {
            this.exportConfig = ExportConfig.copyVideoDefault();
        }
        if (valid) {
            ClickThrottle.lastCheckedTime = System.currentTimeMillis();
            this.exportConfig.resolution = resolution;
        } else {
            this.exportConfig.resolution = "default";
        }
        updateResolutionTip(this.exportConfig.resolution);
        applyResolutionText(this.exportConfig.resolution);
        updateFileSizeText();

        logExportResolution(resolution);
    };

    /**
     * After the swap, width is the short edge and height the long edge, the reverse of
     * logImportResolution. Example: a 1920x1080 video set to "720P" gives width 1080 and height
     * 1920, fails the 2560/1440 test, meets 1920, and reports video_export_set_1080p2k_720p.
     */
    private void logExportResolution(String resolution) {
        if (exportConfig == null || TextUtils.isEmpty(resolution)) {
            return;
        }
        int width = exportConfig.width, height = exportConfig.height;
        if (width > height) {
            int t = width;
            width = height;
            height = t;
        }

        String event_suffix = "";
        if (resolution.equals("4K")) {
            event_suffix = "_4k";
        } else if (resolution.equals("2K") || resolution.equals("2K(4K)")) {
            event_suffix = "_2k";
        } else if (resolution.equals("1080P")) {
            event_suffix = "_1080p";
        } else if (resolution.equals("720P")) {
            event_suffix = "_720p";
        } else if (resolution.equals("480P")) {
            event_suffix = "_480p";
        }

        if (TextUtils.isEmpty(event_suffix)) {
            return;
        }

        if (height >= 2560 || width >= 1440) {
            EventReporter.report("video_export_set_2k4k" + event_suffix, "4.7.0");
            return;
        }
        if (height >= 1920 || width >= 1080) {
            EventReporter.report("video_export_set_1080p2k" + event_suffix, "4.7.0");
            return;
        }
        if (height >= 1280 || width >= 720) {
            EventReporter.report("video_export_set_720p1080p" + event_suffix, "4.7.0");
            return;
        }
        if (height >= 852 || width >= 480) {
            EventReporter.report("video_export_set_480p720p" + event_suffix, "4.7.0");
        } else {
            EventReporter.report("video_export_set_480porless" + event_suffix, "4.7.0");
        }
    }

    /**
     * Replaces any current config with the video defaults and resets the pro badge; proPending
     * starts false, so the badge is hidden here.
     */
    private void loadDefaultConfig() {
        exportConfig = ExportConfig.copyVideoDefault();
        updateProView();
    }

    private void updateProView() {
        updateProViewState(false);
    }

    /**
     * The badge counts as visible only while a pro feature is pending and VipManager reports the
     * feature is not open. setTextShown runs only when the badge is not already visible, so a
     * repeated show does not restart it. show passes true, while refresh and init pass false.
     */
    private void updateProViewState(boolean anima) {
        proVisible = proPending && !VipManager.getInstance().isFeatureOpen();
        if (proVisible && proView.getVisibility() != View.VISIBLE) {
            proView.setTextShown(anima);
        } else if (!proVisible) {
            proView.hide();
        }
    }

    /**
     * "default" is shown as the localized set-button text, and the same text goes to the activity
     * title. With no activity nothing is updated.
     */
    private void applyResolutionText(String resolution) {
        if (activity == null) {
            return;
        }
        if ("default".equals(resolution)) {
            resolution = activity.getString(R.string.image_exp_set_button);
        }
        resolutionTv.setText(resolution);
        activity.setTitleText(resolution);
    }

    /**
     * 480P and 720P share one guide text, 2K, 2K(4K) and 4K share another, and "default" or any
     * other label hides the tip.
     */
    private void updateResolutionTip(String r) {
        switch (r) {
            case "480P":
            case "720P":
                resolutionTip.setVisibility(VISIBLE);
                resolutionTip.setText(getContext().getString(R.string.v_set_guide_480p));
                break;
            case "1080P":
                resolutionTip.setVisibility(VISIBLE);
                resolutionTip.setText(getContext().getString(R.string.v_set_guide_1080p));
                break;
            case "2K":
            case "2K(4K)":
            case "4K":
                resolutionTip.setVisibility(VISIBLE);
                resolutionTip.setText(getContext().getString(R.string.v_set_guide_2k4k));
                break;
            case "default":
            default:
                resolutionTip.setVisibility(GONE);
        }
    }

    /**
     * Runs only once estimateBits is 0 or more. Example: a 1920x1080 video set to "720P" gives
     * target 720x1280; tarH = round(1280/1.778) = 720, which is not over 720, so the edges swap to
     * 1280x720, and coef = (1280/1920)^2 ≈ 0.444.
     */
    private void updateFileSizeText() {
        if (exportConfig.estimateBits >= 0) {
            float coef = 1f;
            if (!exportConfig.resolution.equals("default")) {
                // 按目标分辨率计算缩放系数
                int[] sizeArr = new int[2];
                resolveTargetSize(sizeArr);
                int targetW = sizeArr[0];
                int targetH = sizeArr[1];
                int width = exportConfig.width;
                int height = exportConfig.height;
                if (targetW != 0) {
                    float ratio = width / (float) height;
                    if (width > height) {
                        int tarH = Math.round(targetH / ratio);
                        if (tarH > targetW) {
                            targetW = Math.round(targetW * ratio);
                        } else {
                            int t = targetW;
                            targetW = targetH;
                            targetH = t;
                        }
                    } else {
                        int tarW = Math.round(targetH * ratio);
                        if (tarW > targetW) {
                            targetH = Math.round(targetW / ratio);
                        } else {
                            targetH = targetW;
                            targetW = tarW;
                        }
                    }
                } else {
                    targetW = width;
                }
                // Scales the estimate by the change in pixel area, taken as the square of the
                // width ratio; "default" keeps coef at 1.
                coef = (float) Math.pow(targetW / (float) exportConfig.width, 2);
            }
            float szBytes = exportConfig.estimateBits * coef / 8f;  // 视频导出字节数
            // Both sizes use 1000-based units and are truncated, not rounded. Example: 4,444,444
            // bytes gives 444.44 after the multiply by 100, then 444, then 4.44 MB. Under 1 MB the
            // label shows whole KB instead.
            float savedMBFloat = (int) ((szBytes / 1000f) / 1000f * 100) / 100f;
            float savedKBFloat = (int) (szBytes / 1000f);
            if (activity != null) {
                if (savedMBFloat >= 1) {
                    fileSizeTv.setText(
                            Html.fromHtml(String.format(activity.getString(R.string.video_exp_filesize), String.valueOf(savedMBFloat)))
                    );
                } else {
                    fileSizeTv.setText(
                            Html.fromHtml(String.format(activity.getString(R.string.video_exp_filesize_kb), String.valueOf((int) savedKBFloat)))
                    );
                }
            }
        }
    }

    /**
     * Taps on the blocking area only close an open panel, and taps within the 300 interval checked
     * by ClickThrottle are ignored.
     */
    @OnClick(R.id.view_block)
    void clickBlock() {
        if (!ClickThrottle.isIntervalElapsed(300L)) return;
        if (expanded) {
            hide();
        }
    }

    /**
     * Toggles the panel, reopening it with the proPending value from the last show.
     */
    @OnClick(R.id.rl_resolution)
    void clickFold() {
        if (!ClickThrottle.isIntervalElapsed(300L)) return;
        if (expanded) {
            hide();
        } else {
            show(proPending);
        }
    }

    /**
     * Ignored while the badge is not clickable or an animation runs, so a tap during the slide
     * does not launch the VIP screen.
     */
    @OnClick(R.id.view_pro)
    void clickPro() {
        if (!proView.isClickable()) return;
        if (animating) return;
        if (activity != null) {
            activity.launchVip();
        }
    }

    /**
     * While the pro badge is showing, saving opens the VIP flow instead. Otherwise the panel
     * starts hiding before onSave is called.
     */
    @OnClick(R.id.iv_save)
    void clickSave() {
        if (!ClickThrottle.isIntervalElapsed(300L)) return;
        if (animating) return;
        if (activity != null) {
            if (proVisible) {
                activity.launchVip();
            } else {
                hide();
                activity.onSave();
            }
        }
    }

    /**
     * Listeners are removed before cancel, so the cancelled animation's callbacks do not run.
     * Duration is proportional to the distance left: with height 400, starting at y 0 gives 600
     * and starting at y -200 gives 300. The view becomes GONE only when the animation ends.
     */
    public void hide() {
        if (animating && animator != null) {
            animator.removeAllUpdateListeners();
            animator.removeAllListeners();
            animator.cancel();
            animating = false;
        }
        expanded = false;
        animator = ValueAnimator.ofFloat(topCl.getY(), -topCl.getHeight());
        long duration = (long) (Math.abs((-topCl.getHeight() - topCl.getY()) / topCl.getHeight()) * 600f);
        animator.setDuration(duration);
        animator.addUpdateListener(animation -> {
            float y = (float) animation.getAnimatedValue();
            topCl.setTranslationY(y);
        });
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
                animating = true;
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                animating = false;
                setVisibility(GONE);
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });
        animator.start();
    }

    /**
     * Returns null when there is no config, when either side is 1 or less, or when the label is
     * "default". Example: 1920x1080 at "720P" gives tarH 720, which is not over 720, so the size
     * is 1280x720; a portrait 1080x1920 gives tarW 720, so the size is 720x1280.
     */
    public Size getExportSize() {
        if (exportConfig == null || exportConfig.width <= 1
                || exportConfig.height <= 1) {
            return null;
        }
        int[] sizeArr = new int[2];
        resolveTargetSize(sizeArr);
        int targetW = sizeArr[0];
        int targetH = sizeArr[1];
        int width = exportConfig.width;
        int height = exportConfig.height;

        if (targetW == 0) {
            return null;
        }
        float ratio = width / (float) height;
        if (width > height) {
            int tarH = Math.round(targetH / ratio);
            if (tarH > targetW) {
                int scaledW = Math.round(targetW * ratio);
                targetH = targetW;
                targetW = scaledW;
            } else {
                targetW = targetH;
                targetH = tarH;
            }
        } else {
            int tarW = Math.round(targetH * ratio);
            if (tarW > targetW) {
                targetH = Math.round(targetW / ratio);
            } else {
                targetW = tarW;
            }
        }
        return new Size(targetW, targetH);
    }

    /**
     * Re-reads the VIP state so the badge hides once the feature is open.
     */
    public void refresh() {
        updateProView();
    }

    /**
     * Cancels the animator so it stops updating a view that has left the window, and clears
     * animating so later clicks are not blocked.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        if (animator != null) {
            animator.cancel();
        }
        animator = null;
        animating = false;
    }

    /**
     * Sources smaller than 1280x720 leave the bar's list unchanged. Example: 1920x1080 gets the
     * first three short entries. The current resolution is selected again because the list may
     * have changed.
     */
    public void setSourceSize(int w, int h) {
        sourceWidth = w;
        sourceHeight = h;
        if (w >= 3840 && h >= 2160) {
            String[] arr = RESOLUTIONS_FULL.clone();
            resolutionBar.setResolutions(arr);
        } else if (w >= 2560 && h >= 1440) {
            String[] arr = RESOLUTIONS_SHORT.clone();
            resolutionBar.setResolutions(arr);
        } else if (w >= 1920 && h >= 1080) {
            String[] arr = new String[3];
            System.arraycopy(RESOLUTIONS_SHORT, 0, arr, 0, 3);
            resolutionBar.setResolutions(arr);
        } else if (w >= 1280 && h >= 720) {
            String[] arr = new String[2];
            System.arraycopy(RESOLUTIONS_SHORT, 0, arr, 0, 2);
            resolutionBar.setResolutions(arr);
        }

        if (exportConfig != null) {
            resolutionBar.setSelectResolution(exportConfig.resolution);
            updateResolutionTip(exportConfig.resolution);
        }
    }

    /**
     * Both defResolution and resolution come from computeResolution, so this relies on
     * setSourceSize having run first. The import bucket is reported after the UI is updated.
     */
    public void applyVideoSize(int w, int h) {
        if (exportConfig == null) {
            exportConfig = new ExportConfig();
            exportConfig = ExportConfig.copyVideoDefault();
        }
        exportConfig.width = w;
        exportConfig.height = h;
        exportConfig.defResolution = computeResolution(w, h);
        exportConfig.resolution = exportConfig.defResolution;
        resolutionBar.setSelectResolution(exportConfig.resolution);
        updateResolutionTip(exportConfig.defResolution);
        applyResolutionText(exportConfig.resolution);

        logImportResolution(w, h);
    }

    /**
     * The badge state is updated with animation before the slide starts. The animator is built
     * inside post so topCl has been laid out and has a height. A y of exactly 0 is taken as the
     * first show, so the slide starts from -height instead.
     */
    public void show(boolean proPending) {
        this.proPending = proPending;
        updateProViewState(true);

        if (animating && animator != null) {
            animator.removeAllUpdateListeners();
            animator.removeAllListeners();
            animator.cancel();
            animating = false;
        }
        expanded = true;
        post(() -> {
            float fromY, toY = 0;
            if (topCl.getY() == 0) {
                fromY = -topCl.getHeight();
            } else {
                fromY = topCl.getY();
            }
            animator = ValueAnimator.ofFloat(fromY, toY);
            long duration = (long) (Math.abs((toY - fromY) / topCl.getHeight()) * 600f);
            animator.setDuration(duration);
            animator.addUpdateListener(animation -> {
                float y = (float) animation.getAnimatedValue();
                topCl.setTranslationY(y);
            });
            animator.addListener(new ShowAnimatorListener(this));
            animator.start();
            setVisibility(VISIBLE);
        });
    }

    /**
     * Many methods here return early while this is null, so it should be set before sizes and
     * paths are applied.
     */
    public void setActivity(VideoEditActivity activity) {
        this.activity = activity;
    }
}
