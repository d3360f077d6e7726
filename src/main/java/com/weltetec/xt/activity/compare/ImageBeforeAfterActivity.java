/*
 * Shows an edited photo next to its original in two modes: a photo mode where two bitmaps are
 * panned and zoomed together, and a video mode where a CompareDrawer renders one comparison style
 * per pager page. In photo mode the visible windows (beforeRect/afterRect) are kept inside their
 * bounds and turned into view matrices by updateMatrices. Saving renders both windows into one
 * JPEG, while video saving runs an ExportDrawer and then copies the MP4 to the gallery. Share
 * buttons that find no saved path save first and then call their own handler again. Every async
 * callback checks released or isFinishedOrDestroyed, because release() may already have recycled
 * the bitmaps and destroyed the editor.
 */
package com.weltetec.xt.activity.compare;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.util.Size;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.util.Consumer;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.cherisher.face.beauty.editor.R;
import com.weltetec.xt.App;
import com.weltetec.xt.activity.BaseAdActivity;
import com.weltetec.xt.activity.XtMainActivity;
import com.weltetec.xt.activity.compare.module.BeforeAfterModule;
import com.weltetec.xt.bean.SaveParameter;
import com.weltetec.xt.bean.SavedMedia;
import com.weltetec.xt.util.BitmapUtil;

import app.ui.binding.ExportPageBinding;
import app.dialog.ExportProgressDialog;
import app.dialog.InteractDialog;
import app.dialog.LoadingDialog;
import app.dialog.MessageDialog;
import app.dialog.NoticeDialog;
import app.billing.EventReporter;
import app.billing.MediaFiles;
import app.billing.MediaSaveHelper;
import app.billing.SizeCalculator;
import app.render.pipeline.CompareListener;
import app.compare.render.CompareDrawer;
import app.compare.render.ExportDrawer;
import app.util.ClickThrottle;
import app.util.FontManager;
import app.util.GeometryUtil;
import app.util.RectFUtils;
import app.util.ScreenUtils;
import app.util.TapGuard;
import app.util.ThreadUtils;
import app.util.UriUtils;
import app.toast.ToastUtils;
import app.share.ShareHelper;
import app.util.AppContextHolder;
import app.util.FileUtils;
import ui.inflate.ViewInflater;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ImageBeforeAfterActivity extends BaseAdActivity {
    /**
     * Intent extra keys written by start() and read back in onCreate; the two must match or
     * onCreate finishes at once.
     */
    private static final String EXTRA_SAVED_MEDIA = "savedMedia";
    private static final String EXTRA_SAVE_PARAMETER = "saveParameter";

    public ExportPageBinding binding;
    public ExportDrawer exporter;
    /**
     * Export progress as a fraction from 0 to 1, set from currentTime / totalTime in onProgress
     * and shown as a whole percent by updateProgressDialog.
     */
    public float progress;
    public ExportProgressDialog progressDialog;

    public CompareDrawer editor;

    /**
     * Parallel lists: index i in pageViews, pageLayouts and pageCovers belongs to modules.get(i),
     * and all four are filled in the same loop in initViews.
     */
    public final List<ViewGroup> pageViews = new ArrayList<>();
    public final List<FrameLayout> pageLayouts = new ArrayList<>();
    public final List<ImageView> pageCovers = new ArrayList<>();
    /**
     * Page that currently hosts videoView; -1 until video mode first attaches it, which is how
     * showEditMode knows to attach it to page 0 by hand.
     */
    public int currentPage = -1;

    public SavedMedia savedMedia;
    public SaveParameter saveParameter;

    /**
     * Loaded on a background thread by loadBitmaps and recycled in release(); null until the first
     * switch to photo mode.
     */
    public Bitmap beforeBitmap;
    public Bitmap afterBitmap;
    public TextureView videoView;

    /**
     * Visible window of each bitmap, in that bitmap's pixel coordinates; panning and zooming move
     * these, never the views.
     */
    public final RectF beforeRect = new RectF();
    public final RectF afterRect = new RectF();
    /**
     * Limits for the windows: afterBounds is the whole after bitmap, beforeBounds the part of the
     * before bitmap with the after bitmap's aspect ratio.
     */
    public final RectF beforeBounds = new RectF();
    public final RectF afterBounds = new RectF();

    /**
     * Map each window onto the view (or onto the export canvas), rebuilt from the rects by
     * updateMatrices.
     */
    public final Matrix beforeMatrix = new Matrix();
    public final Matrix afterMatrix = new Matrix();
    /**
     * Preview size saved before a video export so resizeAndPlay can restore the preview
     * afterwards.
     */
    public Size previewSize;

    // mode 1 >> photo; 2 >> video;
    public int mode;
    /**
     * Set once by release(); callbacks that arrive later return early on it instead of touching
     * recycled bitmaps or a destroyed editor.
     */
    public boolean released = false;
    public LoadingDialog loadingDialog;
    /**
     * Cached path of the saved composite photo; each pan or zoom sets it back to null so the next
     * share renders the new framing.
     */
    public String savedPath;
    /**
     * Set when any save attempt ends, failed ones included, so confirmSaveThen stops asking before
     * leaving.
     */
    public boolean exportFinished = false;
    /**
     * Saved video path per page index; a failed save stores null, which the share handlers treat
     * like no export yet.
     */
    public final Map<Integer, String> savedPaths = new HashMap<>();
    public List<BeforeAfterModule> modules;

    /**
     * The pages are built ahead of time in initViews, so the adapter only attaches and detaches
     * them; instantiateItem returns the page itself as its key, which is why isViewFromObject can
     * compare by identity.
     */
    public final PagerAdapter pagerAdapter = new PagerAdapter() {
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public int getCount() {
            return pageViews.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View page = pageViews.get(position);
            container.addView(page);
            return page;
        }
    };

    public final ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        // Moves the one shared TextureView to the selected page, since only one page at a time can
        // show live rendering; the other pages show the static cover image.
        @Override
        public void onPageSelected(int position) {
            if (released || editor == null) {
                return;
            }
            // Puts the cover back on the page being left and empties its display layout, which
            // also detaches videoView from it.
            if (currentPage != -1) {
                FrameLayout lastDisplayLayout = pageLayouts.get(currentPage);
                ImageView lastCover = pageCovers.get(currentPage);
                lastCover.setVisibility(View.VISIBLE);
                videoView.setVisibility(View.GONE);
                lastDisplayLayout.removeAllViews();
            }
            // A view can have only one parent, and addView below throws if videoView is still
            // attached somewhere, so any remaining parent is cleared first.
            if (videoView.getParent() != null) {
                ((ViewGroup) videoView.getParent()).removeAllViews();
            }
            currentPage = position;
            FrameLayout displayLayout = pageLayouts.get(position);
            ImageView cover = pageCovers.get(position);
            displayLayout.addView(videoView, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
            ));
            editor.setTextureView(videoView);
            videoView.setVisibility(View.VISIBLE);
            cover.setVisibility(View.INVISIBLE);
            // Each page renders its own module, so the module is switched and seeking restarted to
            // refresh the frame.
            editor.setModule(modules.get(position));
            editor.startSeek();
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    };

    public final CompareListener editorListener = new CompareListener() {
        // Runs on the UI thread; success hides the loading dialog that createEditor showed, and
        // failure shows a read-error toast and closes the screen.
        private void handleLoadResult(boolean isSuccess) {
            if (isFinishedOrDestroyed()) {
                return;
            }
            if (isSuccess) {
                showLoadingDialog(false);
            } else {
                ToastUtils.show(getString(R.string.image_read_err_tip));
                finish();
            }
        }

        @Override
        public void onSourceLoaded(final boolean isSuccess) {
            // The result is posted with ThreadUtils.runOnUi before any dialog or toast work is
            // done.
            ThreadUtils.runOnUi(() -> handleLoadResult(isSuccess));
        }

        @Override
        public void onBitmapLoaded() {
            editor.requestRender();
        }

        @Override
        public void onSizeChanged(int width, int height) {
            if (isFinishedOrDestroyed()) {
                return;
            }
            updateEditorFrame();
        }
    };

    @SuppressLint("ClickableViewAccessibility")
    public final View.OnTouchListener touchListener = new View.OnTouchListener() {
        private final Matrix tmpMatrix = new Matrix();
        private final PointF lastPoint = new PointF();
        private float lastDistance;
        private boolean dragging;

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (released || mode != 1) {
                return false;
            }
            final int action = event.getActionMasked();
            float x = event.getX();
            float y = event.getY();
            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    // A new gesture starts a pan from this point, so the first move measures from
                    // where the finger went down.
                    dragging = true;
                    lastPoint.set(x, y);
                    break;
                case MotionEvent.ACTION_POINTER_DOWN:
                    // Records the starting spread and midpoint of the two fingers so the next move
                    // scales and pans relative to them, not from the first finger's old spot.
                    lastDistance = GeometryUtil.distance(event.getX(), event.getY(), event.getX(1), event.getY(1));
                    lastPoint.set((event.getX() + event.getX(1)) / 2f, (event.getY() + event.getY(1)) / 2f);
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    dragging = false;
                    break;
                case MotionEvent.ACTION_POINTER_UP:
                    // When one of two fingers lifts, dragging stops, so the remaining finger does
                    // not jump the image until a fresh ACTION_DOWN.
                    if (event.getPointerCount() == 2) {
                        dragging = false;
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    // Gestures with three or more fingers are ignored, and so are moves outside a
                    // drag.
                    if (!dragging || event.getPointerCount() > 2) {
                        break;
                    }
                    // Stays -1 for a one-finger move; storing it in lastDistance below turns off
                    // scaling until two moves in a row have two fingers.
                    float distance = -1;
                    if (event.getPointerCount() == 2) {
                        x = (event.getX() + event.getX(1)) / 2f;
                        y = (event.getY() + event.getY(1)) / 2f;
                        distance = GeometryUtil.distance(event.getX(), event.getY(), event.getX(1), event.getY(1));
                    }
                    // The delta is negated because dragging the content right must move the window
                    // over the bitmap left.
                    applyPan(v, -(x - lastPoint.x), -(y - lastPoint.y));

                    // scale only while two fingers were already down on the last move
                    if (distance > 0 && lastDistance > 0) {
                        // A ratio of old to new spread: spreading the fingers from 200 to 250 px
                        // gives 0.8, shrinking the window by a fifth, which zooms in.
                        applyScale(v, x, y, lastDistance / distance);
                    }
                    lastPoint.set(x, y);
                    lastDistance = distance;
                    break;
            }
            return true;
        }

        private void applyPan(View view, float px, float py) {
            // Converts the view-pixel delta into a fraction of the view, then into each window's
            // own size, so both images move by the same proportion even when their bitmaps differ
            // in resolution; the clamp keeps each window inside its bounds.
            float fx = px / view.getWidth();
            float fy = py / view.getHeight();
            RectFUtils.clampRectToBounds(beforeRect, beforeRect.width() * fx, beforeRect.height() * fy, beforeBounds);
            RectFUtils.clampRectToBounds(afterRect, fx * afterRect.width(), fy * afterRect.height(), afterBounds);
            // Both matrices use beforeImage's size, so the two image views are expected to have
            // the same size.
            updateMatrices(binding.beforeImage.getWidth(), binding.beforeImage.getHeight());
            binding.beforeImage.setMatrix(beforeMatrix);
            binding.afterImage.setMatrix(afterMatrix);
            binding.beforeImage.invalidate();
            binding.afterImage.invalidate();
            savedPath = null;
        }

        private void applyScale(View view, float x, float y, float scale) {
            final float xx = x / view.getWidth();
            final float yy = y / view.getHeight();
            // How much of the bounds the before window already fills, taking the larger of the two
            // axes. With a window half its bounds, min is 0.5 and scale is limited to 0.2..2, so
            // the window can grow back to the bounds but not shrink below a tenth of them.
            final float min = Math.max(beforeRect.width() / beforeBounds.width(), beforeRect.height() / beforeBounds.height());
            scale = Math.max(0.1f / min, Math.min(1 / min, scale));

            // Anchor points: the finger midpoint, as a fraction of the view, mapped into each
            // window, so the content under the fingers stays put while scaling.
            float afterAx = afterRect.left + afterRect.width() * xx;
            float afterAy = afterRect.top + afterRect.height() * yy;
            float beforeAx = beforeRect.left + beforeRect.width() * xx;
            float beforeAy = beforeRect.top + beforeRect.height() * yy;

            tmpMatrix.reset();
            tmpMatrix.postScale(scale, scale, afterAx, afterAy);
            tmpMatrix.mapRect(afterRect);
            // Scaling about the anchor can push the window past an edge; a zero offset clamp moves
            // it back inside.
            RectFUtils.clampRectToBounds(afterRect, 0, 0, afterBounds);

            tmpMatrix.reset();
            tmpMatrix.postScale(scale, scale, beforeAx, beforeAy);
            tmpMatrix.mapRect(beforeRect);
            RectFUtils.clampRectToBounds(beforeRect, 0, 0, beforeBounds);
            updateMatrices(binding.beforeImage.getWidth(), binding.beforeImage.getHeight());
            binding.beforeImage.setMatrix(beforeMatrix);
            binding.afterImage.setMatrix(afterMatrix);
            binding.beforeImage.invalidate();
            binding.afterImage.invalidate();
            savedPath = null;
        }
    };

    /**
     * Launcher that passes the saved result and its parameters as parcelable extras.
     */
    public static void start(Activity activity, SavedMedia media, SaveParameter parameter) {
        Intent intent = new Intent(activity, ImageBeforeAfterActivity.class);
        intent.putExtra(EXTRA_SAVED_MEDIA, media);
        intent.putExtra(EXTRA_SAVE_PARAMETER, parameter);
        activity.startActivity(intent);
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_image_before_after;
    }

    @Override
    public void setupViews() {
        super.setupViews();
        binding = ExportPageBinding.bind(getContentView());
        // Moves the top bar down by the status bar height so it sits below the status bar.
        ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) binding.topBar.getLayoutParams();
        params.topMargin = ScreenUtils.getStatusBarHeight();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        savedMedia = getIntent().getParcelableExtra(EXTRA_SAVED_MEDIA);
        saveParameter = getIntent().getParcelableExtra(EXTRA_SAVE_PARAMETER);
        // Later code reads savedMedia.medias.get(0) without checking, so an empty list must end
        // the screen here.
        if (savedMedia == null || saveParameter == null || savedMedia.medias == null || savedMedia.medias.size() == 0) {
            finish();
        } else {
            initViews();
            EventReporter.comparePageEnter();
        }
    }

    @Override
    public void onDestroy() {
        release();
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Frees resources as soon as the screen is finishing, not only in onDestroy; release()
        // ignores the second call.
        if (isFinishing()) {
            release();
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    public final void initViews() {
        binding.backButton.setOnClickListener(view -> finish());
        binding.homeButton.setOnClickListener(view -> onBackConfirmClicked());
        binding.photoTabText.setOnClickListener(this::onModeTabClicked);
        binding.videoTabText.setOnClickListener(this::onModeTabClicked);
        binding.instagramButton.setOnClickListener(this::onPlatformShareClicked);
        binding.whatsappButton.setOnClickListener(this::onPlatformShareClicked);
        binding.snapchatButton.setOnClickListener(this::onPlatformShareClicked);
        binding.shareButton.setOnClickListener(view -> onMoreActionClicked());
        binding.saveLayout.setOnClickListener(view -> onSaveClicked());
        // One listener serves both images; it always moves both windows, so touching either side
        // gives the same result.
        binding.beforeImage.setOnTouchListener(touchListener);
        binding.afterImage.setOnTouchListener(touchListener);
        binding.waterMarkText.setTypeface(FontManager.getInstance().getRalewayBoldTypeface());

        // The original is the before side and the first edited media is the after side, in both
        // photo and video modes.
        final String beforePath = savedMedia.originalMedia;
        final String afterPath = savedMedia.medias.get(0);
        modules = BeforeAfterModule.getBeforeAfterModuleList();
        for (int i = 0; i < modules.size(); i++) {
            // One page per comparison module; each page's cover shows the original image until the
            // live TextureView is moved onto it.
            final ViewGroup page = (ViewGroup) ViewInflater.inflate(getActivity(), R.layout.layout_video_before_after, null);
            final FrameLayout displayLayout = page.findViewById(R.id.fl_display);
            final ImageView cover = page.findViewById(R.id.iv_cover);
            pageViews.add(page);
            pageLayouts.add(displayLayout);
            pageCovers.add(cover);
            if (savedMedia.originalMedia != null) {
                Glide.with(getContext()).load(beforePath).into(cover);
            }
        }

        // A single TextureView shared by all pages and moved between them in onPageSelected.
        videoView = new TextureView(getActivity());

        binding.videoPager.setOverScrollMode(View.OVER_SCROLL_NEVER);
        binding.videoPager.setAdapter(pagerAdapter);
        binding.videoPager.addOnPageChangeListener(pageChangeListener);
        binding.pageIndicator.setViewPager(binding.videoPager);

        // Photo mode is shown first; mode starts at 0, so this call always runs through.
        showCompareMode();
    }

    public final void onBackConfirmClicked() {
        // Ignores taps less than a second apart, then asks about saving before going home.
        if (!ClickThrottle.isIntervalElapsed(1000L)) {
            return;
        }
        confirmSaveThen(this::returnToMain);
    }

    private void returnToMain() {
        // Brings the main screen back with clear-top and then closes this one.
        XtMainActivity.launchClearTop(getActivity(), false);
        onBackPressed();
    }

    public final void onSaveClicked() {
        // Photo mode renders and saves the composite; video mode exports the current page first.
        // Both then show the saved path.
        if (mode == 1) {
            prepareSavedPath(this::showSavedMessage);
            EventReporter.compareImageSave();
        } else {
            exportVideoForShare(this::showSavedMessage);
            EventReporter.compareVideoSave();
        }
    }

    public final void onMoreActionClicked() {
        boolean isVideo = true;
        String path;
        if (mode == 1) {
            isVideo = false;
            // With no cached photo, saves first; retryMoreAfterSave then calls this method again,
            // and it finds savedPath set.
            if (TextUtils.isEmpty(savedPath)) {
                prepareSavedPath(this::retryMoreAfterSave);
                return;
            }
            path = savedPath;
            EventReporter.compareImageShare("more");
        } else {
            // Video exports are cached per page, so moving to another page needs a new export
            // before sharing.
            path = savedPaths.get(currentPage);
            if (TextUtils.isEmpty(path)) {
                exportVideoForShare(this::retryMoreAfterSaveFallback);
                return;
            }
            EventReporter.compareVideoShare("more");
        }
        shareMedia(isVideo, path);
    }

    public final void onPlatformShareClicked(View view) {
        if (!ClickThrottle.isIntervalElapsed(100L)) {
            return;
        }
        boolean isVideo = false;
        String path;
        if (mode == 1) {
            if (TextUtils.isEmpty(savedPath)) {
                // Saves first and calls back into this handler with the same button, which then
                // finds the path and shares.
                prepareSavedPath(path1 -> onShareAfterSave(view, path1));
                return;
            }
            path = savedPath;
        } else {
            isVideo = true;
            path = savedPaths.get(currentPage);
            if (TextUtils.isEmpty(path)) {
                exportVideoForShare(path1 -> onShareTargetSaved(view, path1));
                return;
            }
        }
        // Each button passes its own target code and its own install-prompt text to ShareHelper;
        // any exception is printed and nothing further happens.
        try {
            if (view == binding.instagramButton) {
                new ShareHelper(this).shareToTargetApp(path, isVideo, 3, getString(R.string.install_instagram_first));
                if (isVideo) {
                    EventReporter.compareVideoShare("instagram");
                } else {
                    EventReporter.compareImageShare("instagram");
                }
            } else if (view == binding.whatsappButton) {
                new ShareHelper(this).shareToTargetApp(path, isVideo, 1, getString(R.string.install_whatsapp_first));
                if (isVideo) {
                    EventReporter.compareVideoShare("whatsapp");
                } else {
                    EventReporter.compareImageShare("whatsapp");
                }
            } else if (view == binding.snapchatButton) {
                new ShareHelper(this).shareToTargetApp(path, isVideo, 0, getString(R.string.install_snapchat_first));
                if (isVideo) {
                    EventReporter.compareVideoShare("snapchat");
                } else {
                    EventReporter.compareImageShare("snapchat");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void onModeTabClicked(View view) {
        if (view == binding.photoTabText) {
            showCompareMode();
        } else if (view == binding.videoTabText) {
            showEditMode();
        }
    }

    public final void showCompareMode() {
        // Returns early when already in photo mode, so repeated tab taps don't reload the bitmaps.
        if (mode == 1) {
            return;
        }
        mode = 1;
        binding.photoTabText.setSelected(true);
        binding.videoTabText.setSelected(false);
        binding.imageArea.setVisibility(View.VISIBLE);
        binding.videoPager.setVisibility(View.GONE);
        binding.pageIndicator.setVisibility(View.GONE);
        loadBitmapsIfNeeded();
    }

    public final void showEditMode() {
        if (mode == 2) {
            return;
        }
        mode = 2;
        binding.photoTabText.setSelected(false);
        binding.videoTabText.setSelected(true);
        binding.imageArea.setVisibility(View.GONE);
        binding.videoPager.setVisibility(View.VISIBLE);
        binding.pageIndicator.setVisibility(View.VISIBLE);
        // The editor is made once, on the first switch to video mode, and kept for later switches.
        createEditor();
        // On the first entry nothing has selected a page yet, so the shared TextureView is
        // attached to page 0 here the same way onPageSelected would do it.
        if (currentPage == -1) {
            currentPage = 0;
            FrameLayout displayLayout = pageLayouts.get(0);
            ImageView cover = pageCovers.get(0);
            displayLayout.addView(videoView, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
            ));
            editor.setTextureView(videoView);
            videoView.setVisibility(View.VISIBLE);
            cover.setVisibility(View.INVISIBLE);
            editor.setModule(modules.get(0));
            editor.startSeek();
        }
        binding.videoPager.setCurrentItem(0);
    }

    public final void loadBitmapsIfNeeded() {
        // Bitmaps are loaded only once; coming back to photo mode reuses them.
        if (beforeBitmap == null || afterBitmap == null) {
            final String beforePath = savedMedia.originalMedia;
            final String afterPath = savedMedia.medias.get(0);
            showLoadingDialog(true);
            ThreadUtils.runBackground(() -> loadBitmaps(beforePath, afterPath));
        }
    }

    private void loadBitmaps(String beforePath, String afterPath) {
        // Content URIs and plain file paths are decoded by different BitmapUtil calls, both
        // passing 1024 for the two size arguments; each result is then converted to ARGB_8888.
        if (UriUtils.isUriString(beforePath)) {
            beforeBitmap = BitmapUtil.loadUriBitmapFull(AppContextHolder.context, Uri.parse(beforePath), 1024, 1024, false, true);
        } else if (beforePath != null) {
            beforeBitmap = BitmapUtil.loadBitmapFull(beforePath, 1024, 1024, false, true);
        }
        beforeBitmap = BitmapUtil.toArgb8888(beforeBitmap);

        if (UriUtils.isUriString(afterPath)) {
            afterBitmap = BitmapUtil.loadUriBitmapFull(AppContextHolder.context, Uri.parse(afterPath), 1024, 1024, false, true);
        } else if (afterPath != null) {
            afterBitmap = BitmapUtil.loadBitmapFull(afterPath, 1024, 1024, false, true);
        }
        afterBitmap = BitmapUtil.toArgb8888(afterBitmap);

        // Runs on a background thread, so the result is posted back to the UI thread through
        // renderArea.
        binding.renderArea.post(this::onBitmapsLoaded);
    }

    private void onBitmapsLoaded() {
        if (released) {
            return;
        }
        // If either bitmap failed to load, the screen closes instead of showing half a comparison.
        if (BitmapUtil.isBitmapValid(beforeBitmap) && BitmapUtil.isBitmapValid(afterBitmap)) {
            showLoadingDialog(false);
        } else {
            finish();
            return;
        }
        // Makes the image area square, sized to the smaller of screen width minus 20 dp and the
        // render area height; on a 1080 px wide screen at 3x density with a 1500 px tall area,
        // that gives 1020 by 1020.
        binding.imageArea.getLayoutParams().width = binding.imageArea.getLayoutParams().height =
                Math.min(ScreenUtils.getScreenWidth() - ScreenUtils.dpToPx(20.0f), binding.renderArea.getHeight());
        binding.imageArea.setLayoutParams(binding.imageArea.getLayoutParams());
        binding.beforeImage.setBitmap(beforeBitmap);
        binding.afterImage.setBitmap(afterBitmap);
        // Posted so the views have been laid out at the new size before computeDisplayRects reads
        // their width and height.
        binding.beforeImage.post(this::refreshLayoutAfterBitmaps);
    }

    private void refreshLayoutAfterBitmaps() {
        computeDisplayRects();
        updateMatrices(binding.beforeImage.getWidth(), binding.beforeImage.getHeight());
        binding.beforeImage.setMatrix(beforeMatrix);
        binding.afterImage.setMatrix(afterMatrix);
        binding.beforeImage.invalidate();
        binding.afterImage.invalidate();
    }

    /**
     * Renders and saves the composite off the UI thread, then hands the saved path to consumer on
     * the UI thread; returns early when TapGuard.skipSync(41L) reports.
     */
    public final void prepareSavedPath(Consumer<String> consumer) {
        if (TapGuard.skipSync(41L)) {
            return;
        }
        showLoadingDialog(true);
        ThreadUtils.runBackground(() -> saveInBackground(consumer));
    }

    private void saveInBackground(Consumer<String> consumer) {
        final Pair<String, Boolean> pair;
        // A failed render is reported as (null, false), which onSaveFinished shows as a plain save
        // failure, not a storage shortage.
        String path = renderCompositeBitmap();
        if (path != null) {
            pair = MediaSaveHelper.saveImage(path);
        } else {
            pair = new Pair<>(null, Boolean.FALSE);
        }
        runOnUiThread(() -> onSaveFinished(pair, consumer));
    }

    private void onSaveFinished(final Pair<String, Boolean> pair, Consumer<String> consumer) {
        showLoadingDialog(false);
        exportFinished = true;
        // A null path means failure, and second then tells a storage shortage (true) from other
        // errors; the dialog's listener retries the whole save with the same consumer.
        if (pair.first == null) {
            NoticeDialog noticeDialog = new NoticeDialog(getActivity());
            noticeDialog.setShowCancel(true);
            if (pair.second) {
                noticeDialog.setMessage(getString(R.string.save_storage_not_enough_tip));
                EventReporter.imageSaveNoSpace();
            } else {
                noticeDialog.setMessage(getString(R.string.save_failed));
                EventReporter.imageSaveFailed();
            }

            noticeDialog.setTitle(getString(R.string.text_failed_to_save));
            noticeDialog.setListener(() -> onSaveResult(pair, consumer));
            noticeDialog.show();
        } else {
            // Caching the path lets the share handlers reuse it until the next pan or zoom clears
            // it.
            savedPath = pair.first;
            consumer.accept(savedPath);
        }
    }

    private void onSaveResult(Pair<String, Boolean> pair, Consumer<String> consumer) {
        if (pair.second) {
            EventReporter.imageSaveNoSpaceRetry();
        } else {
            EventReporter.imageSaveFailedRetry();
        }
        prepareSavedPath(consumer);
    }

    public final String renderCompositeBitmap() {
        // Output height is at least the after bitmap's height, so the export keeps the bitmap's
        // resolution even when the view is smaller, and width keeps the image area's aspect ratio.
        final float height = Math.max(binding.afterImage.getHeight(), afterBitmap.getHeight());
        final float width = (float) binding.imageArea.getWidth() / binding.imageArea.getHeight() * height;
        // width of each half, leaving out the split line
        final float halfWidth = (float) (binding.imageArea.getWidth() - binding.splitView.getWidth()) / binding.imageArea.getWidth() * width / 2.0f;
        // Rebuilds the matrices for the export canvas, so each window fills one half at full
        // output height instead of the on-screen view size.
        updateMatrices(halfWidth, height);
        binding.afterImage.getHeight();
        Bitmap bitmap = Bitmap.createBitmap((int) width, (int) height, Bitmap.Config.ARGB_8888);

        try {
            Canvas canvas = new Canvas(bitmap);
            canvas.drawColor(Color.WHITE);
            canvas.save();
            // The before image is clipped to the left half; the after image is clipped to the
            // right half and shifted there, so the gap between them stays white like the split
            // line.
            canvas.clipRect(0, 0, halfWidth, height);
            canvas.drawBitmap(beforeBitmap, beforeMatrix, null);
            canvas.restore();
            canvas.save();
            final float afterLeft = width - halfWidth;
            canvas.clipRect(afterLeft, 0, width, height);
            canvas.translate(afterLeft, 0);
            canvas.drawBitmap(afterBitmap, afterMatrix, null);
            canvas.restore();

            String path = MediaFiles.newCachedJpgPath();
            if (BitmapUtil.saveBitmapWithQuality(bitmap, path, 100)) {
                return path;
            }
            return null;
        } finally {
            if (BitmapUtil.isBitmapValid(bitmap)) {
                bitmap.recycle();
            }
        }
    }

    public final void createEditor() {
        if (editor != null) {
            return;
        }
        // The loading dialog stays up until editorListener receives onSourceLoaded.
        showLoadingDialog(true);
        editor = new CompareDrawer();
        editor.setListener(editorListener);
        final String beforePath = savedMedia.originalMedia;
        final String afterPath = savedMedia.medias.get(0);
        editor.setImagePaths(beforePath, afterPath);
    }

    public final void release() {
        if (released) {
            return;
        }
        // Set first so callbacks that arrive while cleanup runs already see the screen as
        // released.
        released = true;
        BitmapUtil.recycleBitmap(afterBitmap);
        BitmapUtil.recycleBitmap(beforeBitmap);
        stopProgressDialog();
        if (exporter != null) {
            exporter.cancel();
        }
        if (editor != null) {
            // Rendering is paused before the editor is destroyed, and the field is cleared so
            // later video callbacks see no editor.
            editor.pauseRenderer();
            editor.destroy();
            editor = null;
        }
    }

    /**
     * Maps each window onto a width by height target: it shifts the window's corner to the origin
     * and scales its size to the target. A window left 100, width 500 on a 1000 px view maps
     * bitmap x 100 to 0 and x 600 to 1000, a scale of 2.
     */
    public final void updateMatrices(float width, float height) {
        beforeMatrix.reset();
        beforeMatrix.postTranslate(-beforeRect.left, -beforeRect.top);
        beforeMatrix.postScale(width / beforeRect.width(), height / beforeRect.height());

        afterMatrix.reset();
        afterMatrix.postTranslate(-afterRect.left, -afterRect.top);
        afterMatrix.postScale(width / afterRect.width(), height / afterRect.height());
    }

    public final void computeDisplayRects() {
        if (!BitmapUtil.isBitmapValid(beforeBitmap) || !BitmapUtil.isBitmapValid(afterBitmap)) {
            return;
        }
        // Fits each window to the view's aspect ratio so updateMatrices scales both axes evenly.
        final float renderRatio = (float) binding.beforeImage.getWidth() / binding.beforeImage.getHeight();
        RectF afterRect = RectFUtils.fitRect(afterBitmap.getWidth(), afterBitmap.getHeight(), renderRatio);

        // The before image is first limited to the after image's aspect ratio, so both halves show
        // matching framing even when the two files differ in shape.
        RectF beforeBounds = RectFUtils.fitRect(beforeBitmap.getWidth(), beforeBitmap.getHeight(),
                (float) afterBitmap.getWidth() / afterBitmap.getHeight());
        RectF beforeRect = RectFUtils.fitRect(beforeBounds.width(), beforeBounds.height(), renderRatio);

        this.afterRect.set(afterRect);
        // The fitted rect is relative to beforeBounds, so it is shifted by the bounds' origin into
        // before-bitmap coordinates; a bounds origin of (100, 0) and a fitted origin of (0, 50)
        // give (100, 50).
        this.beforeRect.set(
                beforeBounds.left + beforeRect.left,
                beforeBounds.top + beforeRect.top,
                beforeBounds.left + beforeRect.right,
                beforeBounds.top + beforeRect.bottom
        );
        this.beforeBounds.set(beforeBounds);
        this.afterBounds.set(0, 0, afterBitmap.getWidth(), afterBitmap.getHeight());
    }

    /**
     * Exports the current page's comparison to a cached MP4, then saves it to the gallery and
     * passes the saved path to consumer; returns early when TapGuard.skipSync(41L) reports.
     */
    public final void exportVideoForShare(Consumer<String> consumer) {
        if (TapGuard.skipSync(41L)) {
            return;
        }
        final String path = MediaFiles.newCachedMp4Path();
        // A fresh SavedMedia for the export, separate from the field, carrying the original path
        // and the new MP4 path.
        final SavedMedia savedMedia = new SavedMedia();
        savedMedia.originalMedia = this.savedMedia.originalMedia;
        savedMedia.addMedia(path);
        savedMedia.isVideo = true;
        savedMedia.duration = editor.getDuration();
        // The preview size is saved before export changes the renderer, so resetEditor can restore
        // it afterwards.
        previewSize = editor.getViewSize();
        Size videoSize = editor.getImageSize();
        Size displaySize = SizeCalculator.getExportSize(videoSize.getWidth(), videoSize.getHeight());

        // Preview rendering is paused while the exporter drives the editor; each end path calls
        // resetEditor to resume it, except when onSuccess finds the exported file empty.
        editor.pauseRenderer();
        progress = 0;
        updateProgressDialog(true);
        exporter = new ExportDrawer(editor);
        exporter.setListener(new ExportDrawer.ExportListener() {
            @Override
            public void onStart() {
            }

            @Override
            public void onPrepared() {
                runOnUiThread(() -> {
                    // Starts the export only if the screen has not released the editor or dropped
                    // the exporter in the meantime; the output size is recorded for the gallery
                    // save.
                    if (exporter != null && editor != null && editor.isReady()) {
                        ImageBeforeAfterActivity.this.updateEditorFrame();
                        savedMedia.width = exporter.getOutputWidth();
                        savedMedia.height = exporter.getOutputHeight();
                        exporter.start();
                    }
                });
            }

            @Override
            public void onProgress(long currentTime, long totalTime, long step, long max) {
                // Progress updates are rate-limited by TapGuard.allowTick(200L); at currentTime
                // 3000 of totalTime 10000 the dialog shows 30.
                if (!TapGuard.allowTick(200L)) {
                    return;
                }
                ThreadUtils.runOnUi(() -> {
                    if (isFinishedOrDestroyed()) {
                        return;
                    }
                    progress = (float) currentTime / totalTime;
                    updateProgressDialog(false);
                });
            }

            @Override
            public void onSuccess() {
                ThreadUtils.runOnUiDelayed(() -> {
                    if (isFinishedOrDestroyed()) {
                        return;
                    }
                    stopProgressDialog();
                    ScreenUtils.keepScreenOn(getActivity(), false);
                    // An empty output file counts as unsupported: a toast is shown and the gallery
                    // save is skipped.
                    if (!isMediaSupported(savedMedia)) {
                        return;
                    }
                    resetEditor();
                    releaseExporter();
                    SaveParameter saveParameter = SaveParameter.from(2);
                    showLoadingDialog(true);
                    // The gallery save runs off the UI thread; onMediaSaved then stores the path
                    // for the current page and calls consumer.
                    ThreadUtils.runBackground(() -> saveMediaInBackground(savedMedia, saveParameter, consumer));
                }, 500L);

            }

            private void releaseExporter() {
                // Removes the listener before dropping the exporter so no further callbacks reach
                // this screen.
                if (exporter != null) {
                    exporter.setListener(null);
                    exporter = null;
                }
            }

            private void pausePlayer() {
                if (editor != null) {
                    editor.pauseRenderer();
                }
            }

            @Override
            public void onFailed() {
                ThreadUtils.runOnUiDelayed(() -> {
                    if (isFinishedOrDestroyed()) {
                        return;
                    }
                    pausePlayer();
                    resetEditor();
                    stopProgressDialog();
                    ScreenUtils.keepScreenOn(getActivity(), false);
                    ToastUtils.show(getString(R.string.export_failed));
                    releaseExporter();
                }, 400L);
            }

            @Override
            public void onNotSupported() {
                ThreadUtils.runOnUi(() -> ToastUtils.showLong(getString(R.string.video_exp_notsupport_toast)));
            }

            @Override
            public void onCancelled(final long totalFrames) {
                ThreadUtils.runOnUiDelayed(() -> {
                    if (isFinishedOrDestroyed()) {
                        return;
                    }
                    pausePlayer();
                    resetEditor();
                    stopProgressDialog();
                    ScreenUtils.keepScreenOn(getActivity(), false);
                    releaseExporter();
                }, 400L);
            }
        });
        // Output size comes from SizeCalculator applied to the editor's image size; the export
        // itself begins when onPrepared calls start().
        exporter.export(App.appContext, path, displaySize.getWidth(), displaySize.getHeight());
    }

    public final void confirmSaveThen(Runnable action) {
        // Once a save has finished, leaving needs no prompt.
        if (exportFinished) {
            if (action != null) {
                action.run();
            }
            return;
        }
        // Not cancelable, so one of its buttons must be pressed; only the inactive button runs
        // action, and the other two close the dialog without leaving.
        new InteractDialog(this)
                .setPanelSize(ScreenUtils.dpToPx(300.0f), ScreenUtils.dpToPx(194.0f))
                .setTitleLabel(getString(R.string.save_confirm_warning))
                .setTitleColor(Color.parseColor("#CE8E53"))
                .setContentText(getString(R.string.edit_save_confirm_content))
                .setInactiveLabel(getString(R.string.save_confirm_yes))
                .setActiveLabel(getString(R.string.save_confirm_no))
                .setListener(new InteractDialog.InteractListener() {
                    @Override
                    public void onInactive() {
                        if (action != null) {
                            action.run();
                        }
                    }

                    @Override
                    public void onConfirm() {
                    }

                    @Override
                    public void onActive() {
                    }
                })
                .setCancelable(false)
                .showDialog();
    }

    public final void resetEditor() {
        // Resumes rendering, then resizes and seeks on the editor's own thread through
        // postToThread.
        if (editor != null && !isFinishedOrDestroyed()) {
            editor.resumeRenderer();
            editor.postToThread(() -> resizeAndPlay());
        }
    }

    private void resizeAndPlay() {
        if (editor != null && !isFinishedOrDestroyed()) {
            // If no size was saved before an export, the TextureView's current size is used.
            if (previewSize == null) {
                previewSize = new Size(videoView.getWidth(), videoView.getHeight());
            }
            editor.resize(previewSize.getWidth(), previewSize.getHeight());
            editor.startSeek();
            // The crop quad depends on the new viewport, so it is rebuilt on the UI thread after
            // the resize.
            runOnUiThread(this::updateEditorFrame);
        }
    }

    public void updateEditorFrame() {
        if (editor == null) {
            return;
        }
        // Reads the editor's viewport as four values and turns it into a crop quad centred on the
        // origin, corners in order top-left, top-right, bottom-right, bottom-left.
        int[] viewport = editor.getPostPass().getViewRect();
        float width = viewport[2];
        float height = viewport[3];
        float left = viewport[0];
        float top = viewport[1];
        // For viewport {0, 0, 1080, 1920} this gives left -540 and top -960, so the corners run
        // from (-540, -960) to (540, 960).
        left = (left - width) / 2f;
        top = (top - height) / 2f;
        float[] rect = new float[8];
        rect[0] = left;
        rect[1] = top;
        rect[2] = left + width;
        rect[3] = top;
        rect[4] = left + width;
        rect[5] = top + height;
        rect[6] = left;
        rect[7] = top + height;
        editor.getPostPass().setCropArea(rect);
    }

    public void showLoadingDialog(boolean isShow) {
        // Showing reuses the current dialog; hiding also clears the field, so the next show builds
        // a new dialog, and hiding when none is shown does nothing.
        if (isShow) {
            if (loadingDialog == null) {
                loadingDialog = new LoadingDialog(this);
                loadingDialog.setCancelable(false);
            }
            loadingDialog.showDialog();
        } else {
            if (loadingDialog != null) {
                loadingDialog.dismissDialog();
                loadingDialog = null;
            }
        }
    }

    public final void updateProgressDialog(boolean isRefreshProgress) {
        // Truncates to a whole percent, so 0.999 shows as 99.
        int mProcess = (int) (progress * 100.0f);
        // Only a refresh call (true) creates and shows the dialog; progress ticks (false) just
        // update one that already exists.
        if (progressDialog == null && isRefreshProgress) {
            progressDialog = new ExportProgressDialog(getActivity());
            // The dialog's cancel action stops the export, which then ends through onCancelled.
            progressDialog.setListener(() -> cancelExport());
        }
        if (isRefreshProgress && !progressDialog.shown) {
            progressDialog.showDialog();
        }
        if (progressDialog != null) {
            progressDialog.setProgress(mProcess);
        }
    }

    private boolean cancelExport() {
        if (exporter != null) {
            exporter.cancel();
        }
        return true;
    }

    public final void shareMedia(boolean isVideo, String path) {
        // Empty paths are ignored. Content URIs and file paths use different ShareHelper calls,
        // and errors are logged instead of thrown.
        if (TextUtils.isEmpty(path)) {
            return;
        }
        try {
            final boolean isUri = UriUtils.isUriString(path);
            if (isUri) {
                if (isVideo) {
                    new ShareHelper(this).shareVideo(Uri.parse(path));
                } else {
                    new ShareHelper(this).shareImage(Uri.parse(path));
                }
            } else {
                if (isVideo) {
                    new ShareHelper(this).shareVideoFile(path);
                } else {
                    new ShareHelper(this).shareImageFile(path);
                }
            }
        } catch (Exception e1) {
            Log.e("ImageBeforeAfterActivit", "shareMedia: ", e1);
        }
    }

    private void onShareAfterSave(View view, String path) {
        // Scans the new file so the media store knows about it, then runs the same share handler
        // again; it now finds the saved path.
        MediaFiles.scanMediaFiles(App.appContext, path);
        onPlatformShareClicked(view);
    }

    private void onShareTargetSaved(View view, String path) {
        MediaFiles.scanMediaFiles(App.appContext, path);
        onPlatformShareClicked(view);
    }

    private void retryMoreAfterSave(String path) {
        // After saving, scans the file and runs the share action again, which now finds the saved
        // path.
        MediaFiles.scanMediaFiles(App.appContext, path);
        onMoreActionClicked();
    }

    private void retryMoreAfterSaveFallback(String path) {
        MediaFiles.scanMediaFiles(App.appContext, path);
        onMoreActionClicked();
    }

    private void showSavedMessage(String path) {
        MediaFiles.scanMediaFiles(App.appContext, path);
        String showText;
        // For a content URI the real file path is looked up, so the dialog shows a readable
        // location.
        if (UriUtils.isUriString(path)) {
            showText = UriUtils.queryFilePathFromString(ImageBeforeAfterActivity.this, path);
        } else {
            showText = path;
        }
        MessageDialog messageDialog = new MessageDialog(getActivity(), showText);
        messageDialog.setListener(() -> {
            if (messageDialog.isShowing()) {
                messageDialog.dismiss();
            }
        });
        messageDialog.show();
        // Closes the message on its own after 2.5 s unless the screen has been released by then.
        ThreadUtils.runOnUiDelayed(() -> dismissDialogIfAlive(messageDialog), 2500L);
    }

    private void dismissDialogIfAlive(MessageDialog messageDialog) {
        if (released) {
            return;
        }
        if (messageDialog.isShowing()) {
            messageDialog.dismiss();
        }
    }

    private void saveMediaInBackground(SavedMedia savedMedia, SaveParameter saveParameter, Consumer<String> consumer) {
        saveMediaAsync(savedMedia, saveParameter, consumer);
    }

    private void retrySaveMedia(SavedMedia savedMedia, SaveParameter saveParameter, Consumer<String> consumer) {
        // Retry from the failure dialog: shows loading again and repeats the gallery save off the
        // UI thread.
        showLoadingDialog(true);
        ThreadUtils.runBackground(() -> saveMediaInBackground(savedMedia, saveParameter, consumer));
    }

    public final void stopProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismissDialog();
            progressDialog = null;
        }
    }

    public final void saveMediaAsync(SavedMedia savedMedia, SaveParameter saveParameter, Consumer<String> consumer) {
        // Called on a background thread; the result is handed back to the UI thread.
        final Pair<String, Boolean> pair = MediaSaveHelper.saveMedia(savedMedia, saveParameter);
        runOnUiThread(() -> onMediaSaved(pair, savedMedia, saveParameter, consumer));
    }

    private void onMediaSaved(Pair<String, Boolean> pair, SavedMedia savedMedia, SaveParameter saveParameter, Consumer<String> consumer) {
        showLoadingDialog(false);
        exportFinished = true;
        // The path is stored under currentPage as it stands when the save ends; a failure stores
        // null and offers a retry with the same media and consumer.
        if (pair.first == null) {
            NoticeDialog noticeDialog = new NoticeDialog(getActivity());
            noticeDialog.setShowCancel(true);
            if (pair.second) {
                noticeDialog.setMessage(getString(R.string.save_storage_not_enough_tip));
            } else {
                noticeDialog.setMessage(getString(R.string.save_failed));
            }
            noticeDialog.setTitle(getString(R.string.text_failed_to_save));
            noticeDialog.setListener(() -> retrySaveMedia(savedMedia, saveParameter, consumer));
            noticeDialog.show();
            savedPaths.put(currentPage, null);
        } else {
            String path = pair.first;
            savedPaths.put(currentPage, path);
            consumer.accept(path);
        }
    }

    public final boolean isMediaSupported(SavedMedia savedMedia) {
        // A non-positive length, meaning a missing or empty export file, is treated as
        // unsupported.
        if (FileUtils.getLength(getActivity(), savedMedia.getFirstMedia()) <= 0L) {
            ToastUtils.showLong(getString(R.string.video_exp_notsupport_toast));
            return false;
        }
        return true;
    }
}
