/*
 * Runs a slide-down export settings panel for an image editor, keeping resolution, JPEG quality,
 * format and EXIF choices in one ExportConfig and showing a live file-size estimate and
 * paid-option locks. The host passes in its activity, the source and estimate paths, the source
 * size and the largest allowed resolution; estimates, purchases and exports do nothing until the
 * activity is set. Each option handler writes the config, then reaches refreshEstimate and
 * updateProState, so the size label and pro badge follow every change. File sizes are read on a
 * background thread and applied on the UI thread, and a PNG estimate may first render a cached
 * export. Show and hide animate the panel's translationY, and the animating flag blocks option
 * taps while a slide runs.
 */
package com.weltetec.xt.view.export;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.text.Html;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Size;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.cherisher.face.beauty.editor.R;
import com.weltetec.xt.activity.image.ImageEditActivity;
import com.weltetec.xt.bean.ExportConfig;
import com.weltetec.xt.util.BitmapUtil;
import com.weltetec.xt.view.ProView;

import app.util.FileUtils;
import app.billing.VipManager;
import app.ui.binding.ExportPanelBinding;
import app.edit.export.ExportModule;
import app.util.ClickThrottle;
import app.util.ThreadUtils;
import app.util.VibrationHelper;

public class ImageExportView extends FrameLayout {
    /**
     * Ordered from smallest to largest so setMaxResolutionLength can pass a prefix to the bar;
     * each label maps to a pixel length in resolutionIndex.
     */
    public static final String[] resolutions = new String[]{"480", "720", "1080", "2K", "3K", "4K"};

    public ImageEditActivity editActivity;

    public ExportPanelBinding binding;
    public ImageView animatedView;
    public ConstraintLayout panelLayout;
    public ImageView defResolutionIcon;
    public ResolutionBar resolutionBar;
    public TextView widthText;
    public TextView heightText;
    public ImageView quality50Icon;
    public TextView quality50Option;
    public ImageView quality80Icon;
    public TextView quality80Option;
    public ImageView quality100Icon;

    public ImageView jpgFormatView;
    public ImageView pngFormatView;
    public ImageView exifSwitch;
    public TextView estimateText;
    public ConstraintLayout estimateLayout;
    public ImageView vipIconLeft;
    public ImageView vipIconTop;
    public ConstraintLayout exifLayout;
    public ImageView vipIconRight;
    public ProView proView;

    /**
     * Set by setShowExif; while false, toggleSaveExif ignores taps even though the switch view
     * still exists.
     */
    public boolean exifShow;
    public int maxResolutionLength;
    public ExportConfig exportConfig;
    public TextView titleText;

    /**
     * Set in the animators' start callbacks and cleared on end, or by hand when an animator is
     * cancelled with its listeners removed; most option handlers return early while it is true.
     */
    public boolean animating;
    public ValueAnimator slideAnimator;
    /**
     * Computed in updateProState; exportOrExit sends the user to purchase instead of exporting
     * while it is true.
     */
    public boolean needsPro;
    /**
     * True for quality 50 or 80; together with exifSaved it marks a choice that needs the paid
     * feature.
     */
    public boolean notHighQuality;
    public boolean exifSaved;
    public boolean panelShown;
    /**
     * Remembered from showPanel so togglePanel can reopen with the same setting; it also counts
     * toward needsPro.
     */
    public boolean forcePanel;

    /**
     * Recorded only when setExportSize runs with init set, so later size changes through
     * setSizeIfChanged leave these values alone.
     */
    public int lastWidth;
    public int lastHeight;

    public final ResolutionBar.ResolutionListener resolutionListener = this::onResolutionChanged;

    public ImageExportView(Context context) {
        this(context, null);
    }

    public ImageExportView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ImageExportView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    public void setActivity(ImageEditActivity editActivity) {
        this.editActivity = editActivity;
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Stops any running slide so no update callback touches the panel after detach, and clears
        // animating so a reattached view does not keep ignoring taps.
        animatedView.clearAnimation();
        if (slideAnimator != null) {
            slideAnimator.cancel();
        }
        slideAnimator = null;
        animating = false;
    }


    /**
     * Handler for the blocking area outside the panel; hidePanel may still keep the panel open
     * when a locked option is chosen.
     */
    public void hidePanelIfShown() {
        if (!ClickThrottle.isIntervalElapsed(300)) return;
        if (panelShown) {
            hidePanel();
        }
    }

    public void toggleSaveExif() {
        if (!ClickThrottle.isIntervalElapsed(300)) return;
        if (animating) return;
        if (!exifShow) return;
        // The new value is the inverse of the switch's current selected state, and exifSaved
        // mirrors it so the pro lock and badge take EXIF into account.
        exportConfig.saveExif = !exifSwitch.isSelected();
        exifSwitch.setSelected(exportConfig.saveExif);
        exifSaved = exportConfig.saveExif;
        refreshPanel();
    }

    public void openProDialog() {
        if (!proView.isClickable()) return;
        if (animating) return;
        if (editActivity != null) {
            editActivity.gotoPurchase();
        }
    }

    /**
     * Wired to the resolution row; reopening passes the stored forcePanel flag.
     */
    public void togglePanel() {
        if (!ClickThrottle.isIntervalElapsed(300)) return;
        if (panelShown) {
            hidePanel();
        } else {
            showPanel(forcePanel);
        }
    }

    /**
     * Format 0 is JPEG and 1 is PNG throughout; updateFormatSelection also re-enables the lower
     * quality options.
     */
    public void selectFormatJpg() {
        if (!ClickThrottle.isIntervalElapsed(300)) return;
        if (animating) return;
        exportConfig.format = 0;
        updateFormatSelection(exportConfig.format);
        refreshPanel();
    }

    public void refreshState() {
        refreshPanel();
    }

    /**
     * Full quality is never locked, so notHighQuality is cleared before the badge refresh.
     */
    public void selectQuality100() {
        if (!ClickThrottle.isIntervalElapsed(300)) return;
        if (animating) return;
        exportConfig.quality = 100;
        updateQualitySelection(exportConfig.quality);
        notHighQuality = false;
        refreshPanel();
    }

    public void refreshExportLabel() {
        if (exportConfig == null) return;

        String resSuffix = "";
        if ("4K".equals(exportConfig.resolution)) {
            resSuffix = "_4k";
        } else if ("3K".equals(exportConfig.resolution)) {
            resSuffix = "_3k";
        } else if ("2K".equals(exportConfig.resolution)) {
            resSuffix = "_2k";
        } else if ("1080".equals(exportConfig.resolution)) {
            resSuffix = "_1080p";
        } else if ("720".equals(exportConfig.resolution)) {
            resSuffix = "_720p";
        } else if ("480".equals(exportConfig.resolution)) {
            resSuffix = "_480p";
        }

        int maxLength = Math.max(lastWidth, lastHeight);
        int quality = exportConfig.quality;


        boolean isPng = exportConfig.format == 1;
        boolean isExif = exportConfig.saveExif;
    }

    public void selectQuality80() {
        if (!ClickThrottle.isIntervalElapsed(300)) return;
        if (animating) return;
        // The text views' selected state doubles as an enabled flag: updateFormatSelection clears
        // it in PNG mode, so this tap then does nothing.
        if (!quality80Option.isSelected()) return;
        exportConfig.quality = 80;
        updateQualitySelection(exportConfig.quality);
        notHighQuality = true;
        refreshPanel();
    }

    public final void buildResolutionSuffix(String res) {
        if (exportConfig == null) return;
        if (TextUtils.isEmpty(res)) return;
        String resSuffix = "";
        switch (res) {
            case "4K":
                resSuffix = "_4k";
                break;
            case "3K":
                resSuffix = "_3k";
                break;
            case "2K":
                resSuffix = "_2k";
                break;
            case "1080":
                resSuffix = "_1080p";
                break;
            case "720":
                resSuffix = "_720p";
                break;
            case "480":
                resSuffix = "_480p";
                break;
        }
        if (TextUtils.isEmpty(resSuffix)) return;
    }

    public void selectFormatPng() {
        if (!ClickThrottle.isIntervalElapsed(300)) return;
        if (animating) return;
        exportConfig.format = 1;
        updateFormatSelection(exportConfig.format);
        refreshPanel();
    }

    /**
     * Creates a default config on first use, then starts a background size read of the original
     * file.
     */
    public void setOriPath(String oriPath) {
        if (exportConfig == null) {
            exportConfig = new ExportConfig();
            exportConfig = ExportConfig.copyImageDefault();
        }
        exportConfig.oriPath = oriPath;
        estimateFromPath(oriPath);
    }

    /**
     * An empty estimate path falls back to the original path for the size read, while the stored
     * estimatePath stays empty, so refreshEstimate then skips the PNG branch; with both empty no
     * estimate starts.
     */
    public void setEstimatePath(String estimatePath) {
        if (exportConfig == null) {
            exportConfig = new ExportConfig();
            exportConfig = ExportConfig.copyImageDefault();
        }
        exportConfig.estimatePath = estimatePath;
        if (TextUtils.isEmpty(estimatePath)) {
            if (TextUtils.isEmpty(exportConfig.oriPath)) {
                return;
            }
            estimatePath = exportConfig.oriPath;
        }
        estimateFromPath(estimatePath);
    }

    /**
     * Must run before setExportSize, because resolutionForLength compares against this value; with
     * the field still 0, any source size maps to "default".
     */
    public void setMaxResolutionLength(int maxResolutionLength) {
        this.maxResolutionLength = maxResolutionLength;
        // The bar gets only labels whose pixel length fits, e.g. 2800 passes the first four
        // entries (480 to 2K); below 720 the bar's list is left as it was.
        if (maxResolutionLength >= 3840) {
            String[] responses = resolutions.clone();
            resolutionBar.setResolutions(responses);
        } else if (maxResolutionLength >= 3000) { // 3K
            String[] responses = new String[5];
            System.arraycopy(resolutions, 0, responses, 0, responses.length);
            resolutionBar.setResolutions(responses);
        } else if (maxResolutionLength >= 2560) { // 2K
            String[] responses = new String[4];
            System.arraycopy(resolutions, 0, responses, 0, responses.length);
            resolutionBar.setResolutions(responses);
        } else if (maxResolutionLength >= 1080) { // FullHD
            String[] responses = new String[3];
            System.arraycopy(resolutions, 0, responses, 0, responses.length);
            resolutionBar.setResolutions(responses);
        } else if (maxResolutionLength >= 720) { // HD
            String[] responses = new String[2];
            System.arraycopy(resolutions, 0, responses, 0, responses.length);
            resolutionBar.setResolutions(responses);
        }
        // Reselects the current choice after the list changes so the bar shows the stored
        // resolution.
        if (exportConfig != null) {
            resolutionBar.setSelectResolution(exportConfig.resolution);
        }
        updateResolutionIcon();
    }

    /**
     * Stores the source size and resets both the default and the chosen resolution from the longer
     * edge; the init flag marks the first call, which also records lastWidth and lastHeight.
     */
    public void setExportSize(int w, int h, boolean init) {
        if (exportConfig == null) {
            exportConfig = new ExportConfig();
            exportConfig = ExportConfig.copyImageDefault();
        }
        exportConfig.width = w;
        exportConfig.height = h;
        widthText.setText(String.valueOf(w));
        heightText.setText(String.valueOf(h));
        // Only an exact preset length gives a named default, e.g. 1080x720 gives "1080" when the
        // maximum allows it, while 1920x1080 gives "default".
        exportConfig.defResolution = resolutionForLength(Math.max(w, h));
        exportConfig.resolution = exportConfig.defResolution;
        resolutionBar.setSelectResolution(exportConfig.defResolution);
        updateResolutionIcon();
        if (init) {
            lastWidth = w;
            lastHeight = h;
            updateLastSize(w, h);
        }
    }

    /**
     * Shows or hides the EXIF row and enables toggleSaveExif.
     */
    public void setShowExif(boolean show) {
        this.exifShow = show;
        exifLayout.setVisibility(show ? VISIBLE : GONE);
    }

    /**
     * Returns to the resolution picked in setExportSize and shows the source size again, since the
     * stored width and height are the source's.
     */
    public void resetResolution() {
        if (!ClickThrottle.isIntervalElapsed(300)) return;
        if (animating) return;
        if (exportConfig == null) return;
        exportConfig.resolution = exportConfig.defResolution;
        resolutionBar.setSelectResolution(exportConfig.resolution);
        widthText.setText(String.valueOf(exportConfig.width));
        heightText.setText(String.valueOf(exportConfig.height));
        updateResolutionIcon();
        refreshEstimate();
    }

    /**
     * Export button: while a paid option is active without the feature, this opens purchase;
     * otherwise it closes the panel and asks the activity to export.
     */
    public void exportOrExit() {
        if (!ClickThrottle.isIntervalElapsed(300)) return;
        if (animating) return;
        if (editActivity != null) {
            if (needsPro) {
                editActivity.gotoPurchase();
            } else {
                hidePanel();
                editActivity.startExport();
            }
        }
    }

    /**
     * Returns true, keeping the panel open, only when quality is below 100 or EXIF is on and the
     * paid feature is not open; otherwise hiding goes ahead.
     */
    public final boolean handleProLock() {
        if ((!notHighQuality && !exifSaved) || VipManager.getInstance().isFeatureOpen()) return false;
        ensureEditor();
        return true;
    }

    /**
     * Only a real change resets the resolution choice; init is false so the recorded last size
     * stays as first set.
     */
    public void setSizeIfChanged(int width, int height) {
        if (exportConfig == null) {
            exportConfig = ExportConfig.copyImageDefault();
        }
        if (exportConfig.width != width || exportConfig.height != height) {
            // 分辨率发生改变
            setExportSize(width, height, false);
        }
    }

    public final void initViews(Context context) {
        LayoutInflater.from(context).inflate(R.layout.view_image_export, this);

        // The inflated layout is this view's first child, so the binding is taken from child 0.
        binding = ExportPanelBinding.bind(getChildAt(0));
        panelLayout = binding.clTop;
        defResolutionIcon = binding.ivResetResolution;
        widthText = binding.tvWidth;
        heightText = binding.tvHeight;
        resolutionBar = binding.barResolution;
        quality50Icon = binding.ivCheckS;
        quality50Option = binding.tvQualityS;
        quality80Icon = binding.ivCheckM;
        quality80Option = binding.tvQualityM;
        quality100Icon = binding.ivCheckL;
        titleText = binding.tvQualityL;
        jpgFormatView = binding.ivCheckJpg;
        pngFormatView = binding.ivCheckPng;
        exifSwitch = binding.ivExifSwitch;
        estimateText = binding.tvFileSize;
        estimateLayout = binding.clFileSizeLoading;
        animatedView = binding.ivLoading;
        vipIconLeft = binding.ivVipS;
        vipIconTop = binding.ivVipM;
        exifLayout = binding.clExif;
        vipIconRight = binding.ivVipExif;
        proView = binding.viewPro;

        // Runs after every view field is bound because it drives the selection and estimate
        // updates that use them.
        initDefaults();
        resolutionBar.setListener(resolutionListener);

        binding.rlQualityS.setOnClickListener(this::onQuality50Click);
        binding.rlQualityM.setOnClickListener(this::onQuality80Click);
        binding.rlQualityL.setOnClickListener(this::onQuality100Click);
        binding.rlFormatJpg.setOnClickListener(this::onFormatJpgClick);
        binding.rlFormatPng.setOnClickListener(this::onFormatPngClick);
        binding.ivExifSwitch.setOnClickListener(this::onSaveExifClick);
        binding.ivResetResolution.setOnClickListener(this::onResetResolutionClick);
        binding.viewBlock.setOnClickListener(this::onCloseClick);
        binding.rlResolution.setOnClickListener(this::onToggleClick);
        binding.ivSave.setOnClickListener(this::onExportClick);
        binding.viewPro.setOnClickListener(this::onProClick);
    }

    /**
     * Loads the image defaults and syncs every control and flag to them; notHighQuality follows
     * the default quality, not a tap.
     */
    public final void initDefaults() {
        exportConfig = ExportConfig.copyImageDefault();
        updateFormatSelection(exportConfig.format);
        updateQualitySelection(exportConfig.quality);
        exifSwitch.setSelected(exportConfig.saveExif);
        notHighQuality = exportConfig.quality != 100;
        exifSaved = exportConfig.saveExif;
        refreshPanel();
        updateResolutionIcon();
    }

    private void onQuality50Click(View view) {
        selectQuality50();
    }

    private void onQuality80Click(View view) {
        selectQuality80();
    }

    private void onQuality100Click(View view) {
        selectQuality100();
    }

    private void onFormatJpgClick(View view) {
        selectFormatJpg();
    }

    private void onFormatPngClick(View view) {
        selectFormatPng();
    }

    private void onSaveExifClick(View view) {
        toggleSaveExif();
    }

    private void onResetResolutionClick(View view) {
        resetResolution();
    }

    private void onCloseClick(View view) {
        hidePanelIfShown();
    }

    private void onToggleClick(View view) {
        togglePanel();
    }

    private void onExportClick(View view) {
        exportOrExit();
    }

    private void onProClick(View view) {
        openProDialog();
    }

    public void selectQuality50() {
        if (!ClickThrottle.isIntervalElapsed(300)) return;
        if (animating) return;
        if (!quality50Option.isSelected()) return;
        exportConfig.quality = 50;
        updateQualitySelection(exportConfig.quality);
        notHighQuality = true;
        refreshPanel();
    }

    /**
     * Recomputes the pro state with the badge text shown, cancels any running slide and starts the
     * slide-in on the next frame.
     */
    public void showPanel(boolean ignoreProLock) {
        this.forcePanel = ignoreProLock;
        updateProState(true);
        // Listeners are removed before cancel so the cancelled animator cannot fire its end
        // callback and hide the view after the new slide starts.
        if (animating && slideAnimator != null) {
            slideAnimator.removeAllUpdateListeners();
            slideAnimator.removeAllListeners();
            slideAnimator.cancel();
            animating = false;
        }
        panelShown = true;
        // Posting defers the slide until the view has been laid out, so slideInPanel can read the
        // panel's height and position.
        post(this::slideInPanel);
    }

    public void hidePanel() {
        // A locked choice keeps the panel open, so the user has to undo it or buy the feature
        // first.
        if (handleProLock()) return;
        if (animating && slideAnimator != null) {
            slideAnimator.removeAllUpdateListeners();
            slideAnimator.removeAllListeners();
            slideAnimator.cancel();
            animating = false;
        }
        panelShown = false;
        // Slides from the current position up to one full panel height above its resting place.
        slideAnimator = ValueAnimator.ofFloat(panelLayout.getY(), -panelLayout.getHeight());
        // The duration scales with the distance left, e.g. with height 500 a panel at 0 takes 600
        // ms and one already at -250 takes 300 ms.
        long duration = (long) (600 * Math.abs((-panelLayout.getHeight() - panelLayout.getY()) / panelLayout.getHeight()));
        slideAnimator.setDuration(duration);
        slideAnimator.addUpdateListener(this::slideOutUpdate);
        slideAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                animating = true;
            }

            // The whole view is hidden only once the slide finishes, which keeps the blocking area
            // up during the slide.
            @Override
            public void onAnimationEnd(Animator animation) {
                animating = false;
                setVisibility(View.GONE);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
        slideAnimator.start();
    }

    /**
     * Slides the panel from above, or from wherever a cancelled hide left it, down to its resting
     * place.
     */
    private void slideInPanel() {
        float sy;
        // A Y of exactly 0 means the panel sits at rest, so the slide starts one full height
        // above; e.g. height 500 gives 600 ms, while a partly hidden panel at -200 gives 240 ms.
        if (panelLayout.getY() == 0) {
            sy = -panelLayout.getHeight();
        } else {
            sy = panelLayout.getY();
        }
        slideAnimator = ValueAnimator.ofFloat(sy, 0);
        long duration = (long) (600 * Math.abs(sy / panelLayout.getHeight()));
        slideAnimator.setDuration(duration);
        slideAnimator.addUpdateListener(this::slideInUpdate);
        slideAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                animating = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                animating = false;
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
        slideAnimator.start();

        // The view is made visible right after start, so the first frames are drawn from the
        // starting offset.
        this.setVisibility(View.VISIBLE);
    }

    private void slideInUpdate(ValueAnimator animation) {
        float value = (float) animation.getAnimatedValue();
        panelLayout.setTranslationY(value);
    }

    private void slideOutUpdate(ValueAnimator animation) {
        float value = (float) animation.getAnimatedValue();
        panelLayout.setTranslationY(value);
    }

    public final void ensureEditor() {
        if (editActivity == null) return;
    }

    /**
     * Reads the image's bit count off the UI thread, then stores it as estimateBits on the UI
     * thread.
     */
    public final void estimateFromPath(String path) {
        if (editActivity == null) return;
        ThreadUtils.runBackground(() -> computeBitsFromPath(path));
    }

    /**
     * Used for PNG estimates: the measured bits are shown directly instead of being stored in the
     * config.
     */
    public final void estimateFromFile(String path) {
        if (editActivity == null) return;
        ThreadUtils.runUi(() -> computeBitsFromFile(path));
    }

    private void computeBitsFromPath(String path) {
        long bits = FileUtils.getImageBits(editActivity, path);
        ThreadUtils.runUi(() -> setEstimateBits(bits));
    }

    private void computeBitsFromFile(String path) {
        long bits = FileUtils.getImageBits(editActivity, path);
        ThreadUtils.runUi(() -> showEstimateSize(bits));
    }

    /**
     * The activity may have finished while the read ran, so its state is checked before views are
     * touched.
     */
    private void showEstimateSize(long bits) {
        if (editActivity.isFinishedOrDestroyed()) return;
        estimateLayout.setVisibility(GONE);
        estimateText.setVisibility(VISIBLE);
        // Only PNG uses the measured file; JPEG keeps the stored estimate from the source.
        if (exportConfig.format == 1) {
            updateEstimateSize(bits);
        } else {
            updateEstimateSize(exportConfig.estimateBits);
        }
    }

    /**
     * Stores the source's bit count and redraws the label; a finished activity drops the result.
     */
    private void setEstimateBits(long bits) {
        if (editActivity.isFinishedOrDestroyed()) return;
        exportConfig.estimateBits = bits;
        refreshEstimate();
    }

    /**
     * Picks how to estimate: PNG with an estimate path measures a PNG copy next to it, and
     * everything else scales the stored bit count.
     */
    public final void refreshEstimate() {
        if (exportConfig.format == 1 && !TextUtils.isEmpty(exportConfig.estimatePath)) {
            // The PNG copy shares the estimate path's name with a .png extension.
            String serverPngPath = FileUtils.stripExtension(exportConfig.estimatePath) + ".png";
            if (isValidPath(serverPngPath)) {
                estimateFromFile(serverPngPath);
            } else {
                // Without that copy a loading indicator replaces the label while a cached export
                // is rendered and copied to the path.
                estimateLayout.setVisibility(VISIBLE);
                estimateText.setVisibility(INVISIBLE);
                exportImage(serverPngPath);
            }
        } else {
            // A negative stored value shows a size of zero instead of a computed one.
            long bits = exportConfig.estimateBits;
            if (bits >= 0) {
                updateEstimateSize(bits);
            } else {
                estimateText.setText(Html.fromHtml(String.format(editActivity.getString(R.string.video_exp_filesize), "0")));
            }
        }
    }

    /**
     * Asks the activity's export module for a cached render; the bitmap form is released at once
     * and only the file form is used.
     */
    public final void exportImage(String targetPath) {
        editActivity.getExportModule().exportToCache(new ExportModule.ExportListener() {
            @Override
            public void onBitmap(Bitmap bitmap, int width, int height) {
                BitmapUtil.recycleBitmap(bitmap);
            }

            // Copies the render to the target path so later refreshes find it, then measures the
            // size; a finished activity skips both.
            @Override
            public void onFile(String file, int width, int height) {
                if (editActivity.isFinishedOrDestroyed()) return;
                try {
                    FileUtils.copyFile(file, targetPath, true);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                ThreadUtils.runUi(() -> estimateFromFile(file));
            }

            @Override
            public void onFailure() {
            }
        });
    }

    /**
     * Quality 80 uses 0.2 and 50 uses 0.1 of the bits, and a named resolution scales by the
     * squared edge ratio, e.g. 8,000,000 bits at quality 80 for a 4000x3000 source at "1080" gives
     * 8,000,000 x 0.2 x (1080/4000)^2 / 8 / 1000 = 14.58, shown as 14.
     */
    public final void updateEstimateSize(long bits) {
        // estimated size in KB, scaled by quality and by the chosen resolution's area
        float scale = 1.0f;
        if (exportConfig.quality == 80) {
            scale = 0.2F;
        } else if (exportConfig.quality == 50) {
            scale = 0.1F;
        }
        float ratio = 1.0f;
        // The "default" choice keeps ratio 1, as the source size is used as is.
        if (!exportConfig.resolution.equals("default")) {
            int rawLength = resolutionIndex(exportConfig.resolution);
            int length = Math.max(exportConfig.width, exportConfig.height);
            ratio = (float) rawLength / (float) length;
            ratio = (float) Math.pow(ratio, 2.0f);
        }
        float fileSize = bits * scale * ratio / 8.0f / 1000.0f;
        // Truncates to two decimals, e.g. 3000 gives 3.0 in the larger unit while 14.58 gives
        // 0.01, which falls under 1 and uses the smaller unit.
        float fileSizeM = (float) ((int) (fileSize / 1000.0f * 100.0f)) / 100.0f;
        float fileSizeK = (int) fileSize;
        // During construction no activity is set yet, so the label is left untouched.
        if (editActivity == null) {
            return;
        }
        estimateLayout.setVisibility(GONE);
        String show;
        if (fileSizeM >= 1.0f) {
            show = String.valueOf(fileSizeM);
        } else {
            show = String.valueOf((int) fileSizeK);
        }
        estimateText.setText(Html.fromHtml(String.format(editActivity.getString(fileSizeM >= 1.0f ? R.string.video_exp_filesize : R.string.video_exp_filesize_kb), show)));
    }

    public final boolean isValidPath(String path) {
        if (TextUtils.isEmpty(path)) return false;
        return FileUtils.exists(path);
    }

    /**
     * Works on the result of copyInstance, or a new default, and replaces its width and height
     * with the target size; when either stored edge is 1 or less the stored values stay.
     */
    public ExportConfig getExportConfig() {
        ExportConfig current = exportConfig == null ? null : exportConfig.copyInstance();
        if (current == null) {
            current = ExportConfig.copyImageDefault();
        }
        Size size = computeExportSize(current);
        if (size != null) {
            current.width = size.getWidth();
            current.height = size.getHeight();
        }
        return current;
    }

    /**
     * Listener for the resolution bar: "default" or an unknown label shows the source size, and a
     * preset scales the longer edge to its length keeping the aspect ratio.
     */
    private void onResolutionChanged(String response) {
        int length = resolutionIndex(response);
        if (exportConfig == null) {
            exportConfig = ExportConfig.copyImageDefault();
        }
        if (length == 0) {
            exportConfig.resolution = "default";
            widthText.setText(String.valueOf(exportConfig.width));
            heightText.setText(String.valueOf(exportConfig.height));
        } else {
            // Vibration marks each preset pick, not a return to "default".
            VibrationHelper.vibrateDefault();
            exportConfig.resolution = response;
            int childWidth = exportConfig.width;
            int childHeight = exportConfig.height;

            // E.g. 4000x3000 at "1080" gives 1080x810, and 3000x4000 at "2K" gives 1920x2560; a
            // square image goes through the else branch and gets the preset on both edges.
            float rateWidthHeight = (float) childWidth / (float) (childHeight);
            if (childWidth > childHeight) {
                childWidth = length;
                childHeight = Math.round(childWidth / rateWidthHeight);
            } else {
                childHeight = length;
                childWidth = Math.round(childHeight * rateWidthHeight);
            }
            widthText.setText(String.valueOf(childWidth));
            heightText.setText(String.valueOf(childHeight));
        }
        updateResolutionIcon();
        refreshEstimate();
        buildResolutionSuffix(response);
    }

    /**
     * Any length above the allowed maximum, or not exactly one of the presets, maps to "default".
     */
    public final String resolutionForLength(int length) {
        if (length > maxResolutionLength) {
            return "default";
        }
        switch (length) {
            case 480:
                return "480";
            case 720:
                return "720";
            case 1080:
                return "1080";
            case 2560:
                return "2K";
            case 3000:
                return "3K";
            case 3840:
                return "4K";
            default:
                break;
        }
        return "default";
    }

    /**
     * Turns a label into the pixel length of the longer edge; 0 means keep the source size, and
     * callers test for 0.
     */
    public final int resolutionIndex(String response) {
        switch (response) {
            case "default":
                return 0;
            case "480":
                return 480;
            case "720":
                return 720;
            case "1080":
                return 1080;
            case "2K":
                return 2560;
            case "3K":
                return 3000;
            case "4K":
                return 3840;
            default:
                return 0;
        }
    }

    /**
     * Updates the format checkmarks and which quality options accept taps, then the estimate.
     */
    public final void updateFormatSelection(int format) {
        jpgFormatView.setSelected(format == 0);
        pngFormatView.setSelected(format == 1);
        // PNG disables quality 50 and 80 and forces 100, clearing the pro flag that a lower
        // quality had set.
        quality50Option.setSelected(format != 1);
        quality80Option.setSelected(format != 1);
        if (format == 1) {
            exportConfig.quality = 100;
            notHighQuality = false;
            updateQualitySelection(exportConfig.quality);
        }
        refreshEstimate();
    }

    /**
     * Moves the quality checkmark and recomputes the estimate, whose scale depends on quality.
     */
    public final void updateQualitySelection(int quality) {
        quality50Icon.setSelected(quality == 50);
        quality80Icon.setSelected(quality == 80);
        quality100Icon.setSelected(quality == 100);
        refreshEstimate();
    }

    /**
     * The reset icon appears only while the chosen resolution differs from the default.
     */
    public final void updateResolutionIcon() {
        defResolutionIcon.setVisibility(exportConfig.resolution.equals(exportConfig.defResolution) ? GONE : VISIBLE);
    }

    /**
     * Paid options are forcePanel, quality below 100 and EXIF; the VIP icons hide once the feature
     * is open, whatever is chosen.
     */
    public final void updateProState(boolean show) {
        needsPro = (forcePanel || notHighQuality || exifSaved) && !VipManager.getInstance().isFeatureOpen();
        boolean vip = VipManager.getInstance().isFeatureOpen();
        vipIconLeft.setVisibility(vip ? INVISIBLE : VISIBLE);
        vipIconTop.setVisibility(vip ? INVISIBLE : VISIBLE);
        vipIconRight.setVisibility(vip ? INVISIBLE : VISIBLE);
        // The badge's text setting changes only when it is not already visible, so a refresh does
        // not change a badge already on screen.
        if (needsPro && proView.getVisibility() != VISIBLE) {
            proView.setTextShown(show);
        } else if (!needsPro) {
            proView.hide();
        }
    }

    public final void refreshPanel() {
        updateProState(false);
    }

    /**
     * Applies the same aspect-preserving scaling as onResolutionChanged, e.g. 4000x3000 at "4K"
     * gives 3840x2880; an edge of 1 or less gives null.
     */
    public final Size computeExportSize(ExportConfig cfg) {
        if (cfg == null || cfg.width <= 1 || cfg.height <= 1) return null;
        int length = resolutionIndex(cfg.resolution);
        int childWidth = cfg.width;
        int childHeight = cfg.height;
        if (length != 0) {
            float rateWidthHeight = (float) childWidth / (float) childHeight;
            if (childWidth > childHeight) {
                childWidth = length;
                childHeight = Math.round(childWidth / rateWidthHeight);
            } else {
                childHeight = length;
                childWidth = Math.round(childHeight * rateWidthHeight);
            }
        }
        return new Size(childWidth, childHeight);
    }

    public final void updateLastSize(int w, int h) {
        int length = Math.max(w, h);
    }
}
