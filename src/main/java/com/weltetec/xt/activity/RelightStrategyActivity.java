/*
 * Shows a scrolling page of relighting templates, each previewed by a looping video over a
 * placeholder image, plus two horizontal template lists. Content is loaded on a background thread
 * through StrategyResourceUtil and bound on the UI thread. Binding fills visibleViews, whose order
 * drives playback: on each scroll, updateVisibleState prepares every visible entry, picks one to
 * play and pauses the rest. Tapping a template opens the album with a FeatureIntent built from
 * that template and saves the scroll offset in OfferStore, so a later bind can restore it.
 * loadCallback, registered with CallbackManager, retries loading or resource download when it is
 * notified with true.
 */
package com.weltetec.xt.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.util.Consumer;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.OnClick;

import com.bumptech.glide.Glide;
import com.cherisher.face.beauty.editor.R;
import com.weltetec.xt.helper.PermissionHelper;
import com.weltetec.xt.bean.EditIntent;
import com.weltetec.xt.bean.FeatureIntent;
import com.weltetec.xt.bean.RelightStrategyBean;
import com.weltetec.xt.bean.StrategyTemplateBean;
import com.weltetec.xt.manager.StrategyResourceUtil;
import app.util.ClickThrottle;
import com.weltetec.xt.util.CallbackManager;
import app.util.ScreenUtils;
import app.util.ThreadUtils;
import com.weltetec.xt.adapter.StrategyAdapter;
import com.weltetec.xt.data.OfferStore;
import com.weltetec.xt.view.VideoTextureView;
import com.prilaren.album.bean.MediaType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RelightStrategyActivity extends BaseActivity {
    @BindView(R.id.iv_atmosphere)
    ImageView atmosphereIv;
    @BindView(R.id.vt_atmosphere)
    VideoTextureView atmosphereVt;
    @BindView(R.id.iv_back)
    ImageView backIv;
    @BindView(R.id.iv_cold)
    ImageView coldIv;
    @BindView(R.id.vt_cold)
    VideoTextureView coldVt;
    @BindView(R.id.tv_epilog)
    TextView epilogTv;
    @BindView(R.id.iv_gradient)
    ImageView gradientIv;
    @BindView(R.id.vt_gradient)
    VideoTextureView gradientVt;
    /**
     * Created in initView with clicks and titles enabled; its item clicks go straight to
     * openTemplate.
     */
    StrategyAdapter popularAdapter;
    @BindView(R.id.rl_popular)
    RelativeLayout popularRl;
    @BindView(R.id.rv_popular)
    RecyclerView popularRv;
    @BindView(R.id.rv_projector)
    RecyclerView projectorRv;
    /**
     * Created in initView with clicks and titles disabled; the projector section is opened as a
     * whole through clickProjector instead.
     */
    StrategyAdapter projectorAdapter;
    /**
     * Horizontal manager that updateRecyclerVideos queries for visible positions; both managers
     * are null until initView runs, which updateRecyclerVideos tolerates.
     */
    LinearLayoutManager popularLayoutManager;
    @BindView(R.id.iv_reflector)
    ImageView reflectorIv;
    @BindView(R.id.vt_reflector)
    VideoTextureView reflectorVt;
    LinearLayoutManager projectorLayoutManager;
    @BindView(R.id.sv_strategy)
    NestedScrollView strategySv;
    @BindView(R.id.cl_sunset)
    ConstraintLayout sunsetCl;
    @BindView(R.id.iv_sunset_left)
    ImageView sunsetLeftIv;
    @BindView(R.id.vt_sunset_left)
    VideoTextureView sunsetLeftVt;
    @BindView(R.id.iv_sunset_right)
    ImageView sunsetRightIv;
    /**
     * Null until bindData runs on the UI thread; click handlers and pauseVideo check for null
     * before reading it.
     */
    RelightStrategyBean strategyBean;
    @BindView(R.id.cl_temp)
    ConstraintLayout tempCl;
    @BindView(R.id.iv_warm)
    ImageView warmIv;
    @BindView(R.id.vt_warm)
    VideoTextureView warmVt;
    /**
     * Scratch rectangle reused by every getLocalVisibleRect call and by getHitRect in bindData, so
     * scroll events allocate nothing; only the boolean results are read.
     */
    Rect visibleRect = new Rect();
    /**
     * Set to true when the popular list is prepared or played, and to false when pauseOthers stops
     * it; the projector flag follows the same rule for its list.
     */
    boolean popularScrolling = false;
    boolean projectorScrolling = false;

    /**
     * Maps each fixed preview view to the local video path recorded by bindTemplate. Its keys are
     * also the set of views that pauseVideo and stopVideo walk, so recycler item videos are never
     * in it. A view whose template was null gets no entry, and a lookup for it returns null.
     */
    private Map<VideoTextureView, String> videoPathMap = new HashMap<>();
    /**
     * Index order is what updateVisibleState treats as page order: popularRv (only when shown),
     * then reflector, temp, atmosphere, sunset, projector and gradient. The last entry is assumed
     * to be the bottom-most one.
     */
    private List<View> visibleViews = new ArrayList<>();
    /**
     * Last vertical offset reported by the scroll listener; saved to OfferStore just before the
     * album is opened.
     */
    private int scrollY = 0;
    /**
     * Set by exit and openAlbum. While it is false, onPause zeroes the stored offset, so a saved
     * offset survives only when this page is left on purpose.
     */
    private boolean leaving = false;


    // loads the data if missing, otherwise fetches the resources that are not ready yet
    private final Consumer<Boolean> loadCallback = aBoolean -> {
        // Notifications can arrive after the page has finished, so they are dropped once it is
        // finishing or destroyed.
        if (aBoolean && !isFinishing() && !isDestroyed()) {
            if (strategyBean == null) {
                loadData();
            } else {
                if (!StrategyResourceUtil.isResourceReady(strategyBean)) {
                    StrategyResourceUtil.downloadResources(strategyBean, b -> {
                        if (!isFinishing() && !isDestroyed() && b) {
                            // Posted to the scroll view so the visibility pass runs on the UI
                            // thread; now that resources are ready, the previews can be given
                            // their paths.
                            strategySv.post(() -> updateVisibleState(strategySv));
                        }
                    });
                }
            }
        }
    };
    /**
     * In NestedScrollView's listener the second integer is the new vertical offset. The listener
     * is installed only in bindData, so no visibility work happens before data exists.
     */
    private final NestedScrollView.OnScrollChangeListener scrollChangeListener = (v, i, i2, i3, i4) -> {
        scrollY = i2;
        updateVisibleState(v);
    };

    /**
     * Finds the first (s) and last (e) visible entries and chooses the midpoint to play. Entries 2
     * to 4 visible gives (2+4)/2 = 3, and a single visible entry 1 gives 1. With none visible, s =
     * e = -1 and (-1 + -1)/2 = -1, so nothing plays unless one of the overrides below applies.
     */
    private void updateVisibleState(NestedScrollView v) {
        if (visibleViews == null || visibleViews.isEmpty()) {
            return;
        }
        int s = -1;
        int e = -1;
        View view;
        for (int i = 0; i < visibleViews.size(); i++) {
            view = visibleViews.get(i);
            if (view == null) {
                continue;
            }
            // getLocalVisibleRect returns false once a view is fully scrolled out, and true if any
            // part of it shows.
            boolean visible = view.getLocalVisibleRect(visibleRect);
            if (visible) {
                // Every visible entry is prepared so its first frame is ready, even though only
                // one of them will play.
                handleVisibleView(i);
                if (s == -1) {
                    s = i;
                }
                if (i > e) {
                    e = i;
                }
            }
        }
        int index = (s + e) / 2;
        // Once the epilogue text is in view the page is at its end, so the last entry wins over
        // the midpoint.
        if (epilogTv != null && epilogTv.getLocalVisibleRect(visibleRect)) {
            index = visibleViews.size() - 1;
        }
        // at the top of the page the first item is the active one
        if (!v.canScrollVertically(-1)) {
            index = 0;
        }
        if (index >= 0) {
            onItemVisible(index);
        }
    }

    /**
     * Does nothing for a null template or within 200 ms of an accepted click. If the permission is
     * denied it only shows the tip; otherwise it builds a FeatureIntent from the template's name,
     * featureId and panelMap and opens the album.
     */
    private void openTemplate(StrategyTemplateBean templateBean) {
        if (templateBean == null) {
            return;
        }
        if (!ClickThrottle.canClick(200L)) {
            return;
        }
        if (PermissionHelper.isPermissionDenied(this)) {
            onPermissionDenied();
        } else {
            FeatureIntent featureIntent = FeatureIntent.relightStrategyIntent(templateBean.name, templateBean.featureId, templateBean.panelMap);
            MediaType startMediaType = MediaType.ALL;
            // Type 1 starts the album on images and 2 on videos; any other value, 3 included,
            // keeps ALL.
            if (templateBean.type != 3) {
                if (templateBean.type == 1) {
                    startMediaType = MediaType.IMAGE;
                } else if (templateBean.type == 2) {
                    startMediaType = MediaType.VIDEO;
                }
            }
            // Stored before launching so the offset can be restored when this page is rebuilt.
            OfferStore.setStrategyScrollY(scrollY);
            EditLauncher.openAlbumWithPermissionCheck(this, startMediaType, null, featureIntent, new EditIntent(0));
        }
    }

    /**
     * Stops only the fixed previews held in videoPathMap; recycler item videos are handled by
     * updateRecyclerVideos.
     */
    private void releaseVideos() {
        stopVideo();
    }

    private void exit() {
        leaving = true;
        // When this activity is alone in its task, the main screen is launched before finishing so
        // the user lands there.
        if (isTaskRoot()) {
            XtMainActivity.launch(this, false);
        }
        finish();
    }

    /**
     * loadStrategy runs off the UI thread. Its callback triggers a visibility pass when it reports
     * true, and a non-null result is handed to bindData, which switches back to the UI thread. A
     * null result leaves strategyBean null, so a later loadCallback notification calls this again.
     */
    private void loadData() {
        ThreadUtils.runBackground(() -> {
            RelightStrategyBean content = StrategyResourceUtil.loadStrategy(b -> {
                if (!isFinishing() && !isDestroyed() && b) {
                    strategySv.post(() -> updateVisibleState(strategySv));
                }
            });
            if (content != null) {
                bindData(content);
            }
        });
    }

    /**
     * Loads a preview without playing it. Once prepared, the player starts, seeks to the start and
     * pauses, leaving the first frame on screen; the placeholder is hidden 200 ms later. Views
     * that are already prepared are skipped. Until resources are ready the listener is installed
     * but no path is set, so nothing loads yet.
     */
    private void prepareVideo(VideoTextureView videoTextureView, ImageView imageView) {
        if (videoTextureView == null || videoTextureView.isPrepared()) {
            return;
        }
        // The listener answers true for every error, so playback errors produce no further
        // handling here.
        videoTextureView.setOnErrorListener((mp, what, extra) -> true);
        videoTextureView.setCenterCrop(true);
        videoTextureView.setAutoResize(true);
        videoTextureView.setOnPreparedListener(mp -> {
            mp.setLooping(true);
            try {
                // A failure here is only logged, and preparation continues without the scaling
                // mode.
                mp.setVideoScalingMode(MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING);
            } catch (Exception e) {
                e.printStackTrace();
            }
            videoTextureView.start();
            videoTextureView.seekToStart();
            videoTextureView.pause();
            // The delay gives the first frame time to appear before the placeholder is removed;
            // the liveness check covers the case where the page finished in the meantime.
            ThreadUtils.runUiDelayed(() -> {
                if (isFinishingOrDestroyed()) {
                    return;
                }
                imageView.setVisibility(View.INVISIBLE);
            }, 200L);
        });
        String path = videoPathMap.get(videoTextureView);
        if (StrategyResourceUtil.isResourceReady(strategyBean)) {
            videoTextureView.setVideoPath(path);
        }
    }

    /**
     * Fixed previews are only prepared here, but the two lists go straight to updateRecyclerVideos
     * with play true, so their items start as soon as the list is in view. The temp container
     * holds two videos; the sunset container prepares only its left video, because the right side
     * is a still image.
     */
    private void handleVisibleView(int index) {
        View view = visibleViews.get(index);
        if (view == null) {
            return;
        }
        switch (view.getId()) {
            case R.id.vt_reflector:
                prepareVideo(reflectorVt, reflectorIv);
                break;
            case R.id.vt_gradient:
                prepareVideo(gradientVt, gradientIv);
                break;
            case R.id.vt_atmosphere:
                prepareVideo(atmosphereVt, atmosphereIv);
                break;
            case R.id.cl_temp:
                prepareVideo(coldVt, coldIv);
                prepareVideo(warmVt, warmIv);
                break;
            case R.id.cl_sunset:
                prepareVideo(sunsetLeftVt, sunsetLeftIv);
                break;
            case R.id.rv_popular:
                popularScrolling = true;
                updateRecyclerVideos(true, popularLayoutManager, popularRv, strategyBean.popular);
                break;
            case R.id.rv_projector:
                projectorScrolling = true;
                updateRecyclerVideos(true, projectorLayoutManager, projectorRv, strategyBean.projector);
                break;
            default:
                break;
        }
    }

    /**
     * Records the template's local video path under its view and loads the local placeholder into
     * the image with Glide. A null template leaves both the map and the image untouched.
     */
    private void bindTemplate(StrategyTemplateBean templateBean, VideoTextureView videoTextureView, ImageView imageView) {
        if (templateBean != null) {
            videoPathMap.put(videoTextureView, StrategyResourceUtil.getLocalPath(templateBean.path));
            String d = StrategyResourceUtil.getLocalPath(templateBean.placeholder);
            Glide.with(this).load(d).into(imageView);
        }
    }

    /**
     * Runs on the UI thread and rebuilds everything from the bean. The popular row is shown and
     * added to visibleViews only when it is enabled and non-empty, which shifts every later index
     * by one. The projector list and the fixed previews are always added. The stored offset is
     * then read, cleared and applied after layout.
     */
    private void bindData(RelightStrategyBean bean) {
        runOnUiThread(() -> {
            if (isFinishingOrDestroyed()) {
                return;
            }
            boolean popularVisible = false;
            if (bean != null) {
                strategyBean = bean;
                if (strategyBean.popularEnable && strategyBean.popular != null && !strategyBean.popular.isEmpty()) {
                    popularVisible = true;
                }
                popularRl.setVisibility(popularVisible ? View.VISIBLE : View.GONE);
                // Cleared before refilling so a second bind does not duplicate entries and skew
                // the midpoint.
                visibleViews.clear();
                if (popularVisible) {
                    visibleViews.add(popularRv);
                    popularAdapter.setData(strategyBean.popular);
                    popularRv.addOnScrollListener(new PopularScrollListener(this));
                    popularRv.scrollToPosition(0);
                }
                if (strategyBean.projector != null) {
                    projectorAdapter.setData(strategyBean.projector);
                    projectorRv.addOnScrollListener(new ProjectorScrollListener(this));
                    projectorRv.scrollToPosition(0);
                }
                // Cleared so paths from an earlier bind cannot outlive their templates.
                videoPathMap.clear();
                bindTemplate(strategyBean.reflector, reflectorVt, reflectorIv);
                bindTemplate(strategyBean.cold, coldVt, coldIv);
                bindTemplate(strategyBean.warm, warmVt, warmIv);
                bindTemplate(strategyBean.atmosphere, atmosphereVt, atmosphereIv);
                bindTemplate(strategyBean.sunsetLeft, sunsetLeftVt, sunsetLeftIv);
                bindTemplate(strategyBean.gradiant, gradientVt, gradientIv);
                visibleViews.add(reflectorVt);
                visibleViews.add(tempCl);
                visibleViews.add(atmosphereVt);
                visibleViews.add(sunsetCl);
                visibleViews.add(projectorRv);
                visibleViews.add(gradientVt);
                if (strategyBean.sunsetRight != null) {
                    String d = StrategyResourceUtil.getLocalPath(strategyBean.sunsetRight.path);
                    Glide.with(this).load(d).into(sunsetRightIv);
                }
            }
            // restore the scroll position saved before leaving for the album
            int i = OfferStore.getStrategyScrollY();
            OfferStore.setStrategyScrollY(0);
            strategySv.setOnScrollChangeListener(scrollChangeListener);
            // Posted so the content is laid out before scrolling. For a zero offset the visibility
            // pass is run directly, since scrollTo(0, 0) from the top produces no scroll event;
            // for any other offset the scroll listener runs the pass.
            strategySv.post(() -> {
                strategySv.getHitRect(visibleRect);
                if (i == 0) {
                    updateVisibleState(strategySv);
                }
                strategySv.scrollTo(0, i);
            });
        });

    }

    public static void start(Activity activity) {
        activity.startActivity(new Intent(activity, RelightStrategyActivity.class));
    }

    @Override
    protected Object layoutResource() {
        return R.layout.activity_relight_strategy;
    }

    /**
     * Pauses every entry except the chosen one and then plays it, so only the chosen entry keeps
     * playing (both videos for the temp container, and up to two items for a list).
     */
    private void onItemVisible(int index) {
        if (isFinishing() || isDestroyed()) {
            return;
        }
        pauseOthers(index);
        playViewAt(index);
    }

    /**
     * Looks up the holder by layout position; it is null for an item that has not been laid out,
     * and items that are not shown are skipped. A prepared video resumes. Otherwise, unlike
     * prepareVideo, the listener starts playback as soon as the video is prepared and hides the
     * cover 200 ms later. The path is read from dataList only when index is in range, and it is
     * set only when resources are ready and the path is non-empty.
     */
    private void playRecyclerItem(int index, RecyclerView recyclerView, List<StrategyTemplateBean> dataList) {
        StrategyAdapter.StrategyViewHolder holder = (StrategyAdapter.StrategyViewHolder) recyclerView.findViewHolderForLayoutPosition(index);
        if (holder == null || !holder.videoView.isShown()) {
            return;
        }
        if (holder.videoView.isPrepared()) {
            holder.videoView.start();
        } else {
            VideoTextureView vt = holder.videoView;
            vt.setFocusable(false);
            vt.setOnErrorListener((mp, what, extra) -> true);
            vt.setCenterCrop(true);
            vt.setAutoResize(true);
            vt.setOnPreparedListener(mp -> {
                ThreadUtils.runUiDelayed(() -> {
                    if (isFinishingOrDestroyed()) {
                        return;
                    }
                    holder.coverView.setVisibility(View.INVISIBLE);
                }, 200L);
                try {
                    mp.setVideoScalingMode(MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                vt.start();
                mp.setLooping(true);
            });
            if (dataList != null && dataList.size() > index) {
                String path = StrategyResourceUtil.getLocalPath(dataList.get(index).path);
                if (StrategyResourceUtil.isResourceReady(strategyBean) && !TextUtils.isEmpty(path)) {
                    vt.setVideoPath(path);
                }
            }
        }
    }

    /**
     * Mirrors handleVisibleView but starts playback; the list cases are identical in both methods.
     */
    private void playViewAt(int index) {
        View view = visibleViews.get(index);
        if (view == null) {
            return;
        }
        switch (view.getId()) {
            case R.id.vt_reflector:
                playVideo(reflectorVt, reflectorIv);
                break;
            case R.id.vt_gradient:
                playVideo(gradientVt, gradientIv);
                break;
            case R.id.vt_atmosphere:
                playVideo(atmosphereVt, atmosphereIv);
                break;
            case R.id.cl_temp:
                playVideo(coldVt, coldIv);
                playVideo(warmVt, warmIv);
                break;
            case R.id.cl_sunset:
                playVideo(sunsetLeftVt, sunsetLeftIv);
                break;
            case R.id.rv_popular:
                popularScrolling = true;
                updateRecyclerVideos(true, popularLayoutManager, popularRv, strategyBean.popular);
                break;
            case R.id.rv_projector:
                projectorScrolling = true;
                updateRecyclerVideos(true, projectorLayoutManager, projectorRv, strategyBean.projector);
                break;
            default:
                break;
        }
    }

    /**
     * A prepared view resumes directly. Otherwise it is set up to start as soon as preparation
     * finishes, hiding the placeholder 200 ms later. A missing path, such as a view whose template
     * was null, is never set.
     */
    private void playVideo(VideoTextureView videoTextureView, ImageView imageView) {
        if (videoTextureView != null && videoTextureView.isPrepared()) {
            videoTextureView.start();
        } else if (videoTextureView != null) {
            videoTextureView.setFocusable(false);
            videoTextureView.setOnErrorListener((mp, what, extra) -> true);
            videoTextureView.setCenterCrop(true);
            videoTextureView.setAutoResize(true);
            videoTextureView.setOnPreparedListener(mp -> {
                ThreadUtils.runUiDelayed(() -> {
                    if (isFinishingOrDestroyed()) {
                        return;
                    }
                    imageView.setVisibility(View.INVISIBLE);
                }, 200L);
                try {
                    mp.setLooping(true);
                    mp.setVideoScalingMode(MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                videoTextureView.start();
            });
            String path = videoPathMap.get(videoTextureView);
            if (StrategyResourceUtil.isResourceReady(strategyBean) && !TextUtils.isEmpty(path)) {
                videoTextureView.setVideoPath(path);
            }
        }
    }

    /**
     * For a list entry, play is false, so every visible item of that list is stopped and its cover
     * is shown again.
     */
    private void pauseOthers(int index) {
        View view;
        for (int i = 0; i < visibleViews.size(); i++) {
            view = visibleViews.get(i);
            if (view == null) {
                continue;
            }
            if (i != index) {
                switch (view.getId()) {
                    case R.id.vt_reflector:
                        pauseVideoView(reflectorVt);
                        break;
                    case R.id.vt_gradient:
                        pauseVideoView(gradientVt);
                        break;
                    case R.id.vt_atmosphere:
                        pauseVideoView(atmosphereVt);
                        break;
                    case R.id.cl_temp:
                        pauseVideoView(coldVt);
                        pauseVideoView(warmVt);
                        break;
                    case R.id.cl_sunset:
                        pauseVideoView(sunsetLeftVt);
                        break;
                    case R.id.rv_popular:
                        popularScrolling = false;
                        updateRecyclerVideos(false, popularLayoutManager, popularRv, strategyBean.popular);
                        break;
                    case R.id.rv_projector:
                        projectorScrolling = false;
                        updateRecyclerVideos(false, projectorLayoutManager, projectorRv, strategyBean.projector);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    private void initView() {
        // Pushes the back button below the status bar.
        ConstraintLayout.LayoutParams ivLp = (ConstraintLayout.LayoutParams) backIv.getLayoutParams();
        ivLp.topMargin = ScreenUtils.getStatusBarHeight();
        backIv.setLayoutParams(ivLp);
        popularLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        popularAdapter = new StrategyAdapter();
        popularAdapter.setClickEnabled(true);
        popularAdapter.setShowTitle(true);
        popularRv.setAdapter(popularAdapter);
        popularRv.setLayoutManager(popularLayoutManager);
        popularAdapter.setOnItemClickListener(item -> openTemplate(item));
        projectorLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        projectorAdapter = new StrategyAdapter();
        projectorAdapter.setClickEnabled(false);
        projectorAdapter.setShowTitle(false);
        projectorRv.setAdapter(projectorAdapter);
        projectorRv.setLayoutManager(projectorLayoutManager);
    }

    /**
     * Rewinds and stops the item's video. The cover is shown again only when a path for that item
     * is available and resources are ready, which is the same condition under which
     * playRecyclerItem would have loaded it.
     */
    private void pauseRecyclerItem(int index, RecyclerView recyclerView, List<StrategyTemplateBean> dataList) {
        StrategyAdapter.StrategyViewHolder holder = (StrategyAdapter.StrategyViewHolder) recyclerView.findViewHolderForLayoutPosition(index);
        if (holder == null || !holder.videoView.isShown()) {
            return;
        }
        holder.videoView.seekToStart();
        holder.videoView.stopPlayback();
        if (dataList != null && dataList.size() > index) {
            String path = StrategyResourceUtil.getLocalPath(dataList.get(index).path);
            if (StrategyResourceUtil.isResourceReady(strategyBean) && !TextUtils.isEmpty(path)) {
                holder.coverView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Rewinds before pausing, so a later start through playVideo begins from the first frame.
     * Exceptions are only logged.
     */
    private void pauseVideoView(VideoTextureView videoTextureView) {
        if (videoTextureView != null) {
            try {
                videoTextureView.seekToStart();
                if (videoTextureView.canPause()) {
                    videoTextureView.pause();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Called from onStop. Fixed previews that are playing are paused in place without rewinding,
     * and every visible item of both lists is stopped once data exists.
     */
    private void pauseVideo() {
        for (VideoTextureView v : videoPathMap.keySet()) {
            if (v == null || !v.isPlaying()) {
                continue;
            }
            try {
                v.pause();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (strategyBean != null) {
            updateRecyclerVideos(false, popularLayoutManager, popularRv, strategyBean.popular);
            updateRecyclerVideos(false, projectorLayoutManager, projectorRv, strategyBean.projector);
        }
    }

    /**
     * The prepared listener is cleared first so that a preparation still in progress cannot start
     * playback after the stop.
     */
    private void stopVideo() {
        for (VideoTextureView v : videoPathMap.keySet()) {
            if (v == null) {
                continue;
            }
            try {
                v.setOnPreparedListener(null);
                v.stopPlayback();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Plays the first fully visible item and the one after it, and stops every other visible item.
     * Example: with items 3 to 6 visible and item 4 the first fully visible, items 4 and 5 play
     * while 3 and 6 stop.
     */
    final void updateRecyclerVideos(boolean play, LinearLayoutManager layoutManager, RecyclerView rv, List<StrategyTemplateBean> dataList) {
        if (layoutManager == null) {
            return;
        }
        int firstVisible = layoutManager.findFirstVisibleItemPosition();  // 最左端漏出
        View viewByPosition = layoutManager.findViewByPosition(firstVisible);
        int firstCompletelyVisible = layoutManager.findFirstCompletelyVisibleItemPosition();  //最左端完全显示
        // An item whose left edge minus its left padding is still positive counts as fully shown.
        // For example, if item 3 has left 10 and padding 0, items 3 and 4 play instead of 4 and 5.
        if (viewByPosition != null && viewByPosition.getLeft() - viewByPosition.getPaddingLeft() > 0) {
            firstCompletelyVisible = firstVisible;
        }
        int lastVisible = layoutManager.findLastVisibleItemPosition();
        for (int i = firstVisible; i <= lastVisible; i++) {
            if ((i == firstCompletelyVisible || i == firstCompletelyVisible + 1) && play) {// first completely visible item and the one after it
                playRecyclerItem(i, rv, dataList);
            } else {
                pauseRecyclerItem(i, rv, dataList);
            }
        }
    }

    /**
     * Template clicks are ignored until data has been bound; the same holds for the other template
     * click handlers below.
     */
    @OnClick
    void clickAtmosphere() {
        if (strategyBean != null) {
            openTemplate(strategyBean.atmosphere);
        }
    }

    @OnClick
    void clickBack() {
        // Throttled at 200 ms, unlike onBackPressed, which calls exit directly.
        if (!ClickThrottle.canClick(200L)) {
            return;
        }
        exit();
    }

    @OnClick
    void clickCold() {
        if (strategyBean != null) {
            openTemplate(strategyBean.cold);
        }
    }

    @OnClick
    void clickGradient() {
        if (strategyBean != null) {
            openTemplate(strategyBean.gradiant);
        }
    }

    /**
     * Same flow as openTemplate, but it uses the bean's projector name, feature id, panel map and
     * type. The permission check comes before the null check, so the denied tip can appear even
     * before data is loaded.
     */
    @OnClick
    void clickProjector() {
        if (!ClickThrottle.canClick(200L)) {
            return;
        }
        if (PermissionHelper.isPermissionDenied(this)) {
            onPermissionDenied();
        } else {
            if (strategyBean == null) {
                return;
            }
            FeatureIntent featureIntent = FeatureIntent.relightStrategyIntent(strategyBean.projectorName, strategyBean.projectorFeatureId, strategyBean.projectorPanelMap);
            MediaType startMediaType = MediaType.ALL;
            if (strategyBean.projectorType != 3) {
                if (strategyBean.projectorType == 1) {
                    startMediaType = MediaType.IMAGE;
                } else if (strategyBean.projectorType == 2) {
                    startMediaType = MediaType.VIDEO;
                }
            }
            OfferStore.setStrategyScrollY(scrollY);
            EditLauncher.openAlbumWithPermissionCheck(this, startMediaType, null, featureIntent, new EditIntent(0));
        }
    }

    @OnClick
    void clickReflector() {
        if (strategyBean != null) {
            openTemplate(strategyBean.reflector);
        }
    }

    @OnClick
    void clickSunsetLeft() {
        if (strategyBean != null) {
            openTemplate(strategyBean.sunsetLeft);
        }
    }

    @OnClick
    void clickSunsetRight() {
        if (strategyBean != null) {
            openTemplate(strategyBean.sunsetRight);
        }
    }

    @OnClick
    void clickWarm() {
        if (strategyBean != null) {
            openTemplate(strategyBean.warm);
        }
    }

    /**
     * Sets leaving before finishing so onPause keeps the scroll offset saved for the rebuilt page.
     */
    void openAlbum(MediaType mediaType, MediaType singleEnableType, FeatureIntent featureIntent, EditIntent intent) {
        leaving = true;
        AlbumActivity.launch(this, mediaType, singleEnableType, featureIntent, intent);
        finish();
    }

    @Override
    public void onBackPressed() {
        exit();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initView();
        loadData();
        // Registered after the first load attempt, so later notifications can retry a failed load
        // or download.
        CallbackManager.addCallback(loadCallback);
    }

    @Override
    protected void onDestroy() {
        // Videos are stopped and the callback is removed before super, so no load notification
        // reaches a destroyed page.
        releaseVideos();
        videoPathMap.clear();
        CallbackManager.removeCallback(loadCallback);
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Only a deliberate departure (exit or openAlbum) keeps the saved offset; any other pause
        // discards it.
        if (!leaving) {
            OfferStore.setStrategyScrollY(0);
        }
        // When finishing, the fixed previews are released here without waiting for onDestroy.
        if (isFinishing()) {
            releaseVideos();
        }
    }

    /**
     * Shows the same denied-permission tip as onPermissionNeverAsk below.
     */
    public void onPermissionDenied() {
        PermissionHelper.showDeniedTip(this);
    }

    public void onPermissionNeverAsk() {
        PermissionHelper.showDeniedTip(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwarded to EditLauncher, which handles the permission results for the album launch.
        EditLauncher.onRequestPermissionsResult(this, requestCode, grantResults);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Posted so the visibility pass runs after the returning layout, resuming whichever entry
        // is centred.
        strategySv.post(() -> updateVisibleState(strategySv));
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Paused rather than stopped, so prepared fixed previews can resume when the page returns.
        pauseVideo();
    }
}
