/*
 * Shows three horizontal lists: banner menu items, six fixed makeup looks and six fixed effects.
 * After the first layout, the space left below the texts is split evenly among the lists. launch
 * stores the caller's parameter map in a list extra, and isFromRamadanPage reads back its entry
 * type. A tap on a makeup look or an effect builds a FeatureIntent and goes through
 * openEditorOrAlbum to the permission helpers, which take the user toward the album. When the
 * screen was opened from a Ramadan page, a warning dialog appears first, and only its confirm
 * button continues. The OK button and back both finish the screen and relaunch the main screen
 * when it is the last one in the task.
 */
package com.weltetec.xt.activity.dranetra;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cherisher.face.beauty.editor.R;
import com.weltetec.xt.activity.AlbumActivity;
import com.weltetec.xt.activity.BaseActivity;
import com.weltetec.xt.activity.XtMainActivity;
import com.weltetec.xt.bean.EditIntent;
import com.weltetec.xt.bean.FeatureIntent;
import com.weltetec.xt.bean.LocalizedCover;
import com.weltetec.xt.bean.cosmetic.MakeupBean;
import com.weltetec.xt.effect.bean.EffectBean;
import com.prilaren.album.bean.MediaType;

import app.ui.adapter.BannerAdapter;
import app.ui.adapter.ImageListAdapter;
import app.ui.binding.BeautyEffectBinding;
import app.dialog.InteractDialog;
import app.billing.EventReporter;
import app.config.CosmeticResources;
import app.config.EffectConfigUtils;
import app.dranetra.DraneTraHelper;
import app.dranetra.RamadanPermissionHelper;
import app.permission.MediaPermissions;
import app.permission.PermissionHelper;
import app.util.ClickThrottle;
import app.util.FontManager;
import app.util.ScreenUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RamadanSuccessActivity extends BaseActivity {

    public BeautyEffectBinding binding;

    /**
     * Created in setupAdapters, then sized by adjustListHeights and filled by bindListData.
     */
    public BannerAdapter passAdapter;
    public ImageListAdapter<MakeupBean> makeupAdapter;
    public ImageListAdapter<EffectBean> effectAdapter;

    /**
     * Runs from the post in scheduleLayoutAdjust, so the heights are measured values. For example,
     * with a 2000 px root, texts totalling 370 px and a density of 3, the 217 dp margin is 651 px
     * and 979 px is left. That is above 150 dp (450 px), so each list gets 979 / 3 = 326.33,
     * stored as 326 px. At 450 px or less, the placeholder is shown instead and the lists keep
     * their layout heights.
     */
    private void adjustListHeights() {
        // The posted call can run after the activity is finished, so it returns before reading
        // views.
        if (isActivityDestroyed()) {
            return;
        }
        int realHeight = binding.getRoot().getHeight();
        // Height left for the three lists after the texts and fixed margins
        int availableHeight = realHeight - (binding.tvTitle.getHeight() + binding.tvContent.getHeight()
                + binding.tvMakeup.getHeight() + binding.tvEffect.getHeight() + ScreenUtils.dpToPx(217));
        if (availableHeight <= ScreenUtils.dpToPx(150)) {
            binding.placeholderView.setVisibility(View.VISIBLE);
        } else {
            // The float is passed unrounded to the adapters for item sizes, while the layout
            // heights are truncated by the int cast.
            float fullSpace = availableHeight / 3.0f;
            if (passAdapter != null) {
                passAdapter.setLoop(true);
                passAdapter.setItemWidth(fullSpace);
            }
            if (makeupAdapter != null) {
                makeupAdapter.setCarouselMode(true);
                makeupAdapter.setCardSize(fullSpace);
            }
            if (effectAdapter != null) {
                effectAdapter.setCarouselMode(true);
                effectAdapter.setCardSize(fullSpace);
            }

            // Each cast assumes the list's parent is a ConstraintLayout. setLayoutParams is needed
            // so that the new height triggers a relayout.
            ConstraintLayout.LayoutParams bannerParams = (ConstraintLayout.LayoutParams) binding.rvBanner.getLayoutParams();
            bannerParams.height = (int) fullSpace;
            binding.rvBanner.setLayoutParams(bannerParams);
            ConstraintLayout.LayoutParams makeupParams = (ConstraintLayout.LayoutParams) binding.rvMakeup.getLayoutParams();
            makeupParams.height = (int) fullSpace;
            binding.rvMakeup.setLayoutParams(makeupParams);
            ConstraintLayout.LayoutParams effectParams = (ConstraintLayout.LayoutParams) binding.rvEffect.getLayoutParams();
            effectParams.height = (int) fullSpace;
            binding.rvEffect.setLayoutParams(effectParams);
        }

        // Data is bound only here, in both branches and after the size and carousel settings, so
        // the lists stay empty until the posted call runs.
        bindListData();
    }

    /**
     * Only shows the permission-denied dialog; it is the callback given to
     * PermissionHelper.onPermissionResult.
     */
    private void requestPermissions() {
        PermissionHelper.showPermissionDeniedDialog(this);
    }

    /**
     * Static entry used by the adapter click handlers to check how this screen was opened.
     */
    public static boolean isRamadanEntry(RamadanSuccessActivity activity) {
        return activity.isFromRamadanPage();
    }

    /**
     * A null map gives an empty list, so isFromRamadanPage then returns false. The map is wrapped
     * in an ArrayList so the extra is stored and read back as a Serializable list.
     */
    public static void launch(Activity activity, Map<String, Object> fromPageMap) {
        ArrayList<Map<String, Object>> fromPageList = new ArrayList<>();
        if (fromPageMap != null) {
            fromPageList.add(fromPageMap);
        }

        Intent intent = new Intent(activity, RamadanSuccessActivity.class);
        intent.putExtra("KEY_FROM_PAGE_PARAM", fromPageList);
        activity.startActivity(intent);
    }

    /**
     * Six fixed effects, each with an id and a cover file name. The adapter turns the name into a
     * path with EffectConfigUtils.getCoverPath. e1 is added before its cover is set, which still
     * works because the list holds the same object.
     */
    public final List<EffectBean> buildEffectList() {
        List<EffectBean> effects = new ArrayList<>();

        EffectBean e1 = new EffectBean();
        e1.id = "in_chips";
        effects.add(e1);
        e1.cover = "chips.webp";

        EffectBean e2 = new EffectBean();
        e2.id = "in_lu_260_a1";
        e2.cover = "lu_260_a1.webp";
        effects.add(e2);

        EffectBean e3 = new EffectBean();
        e3.id = "effect171";
        e3.cover = "effect_171.webp";
        effects.add(e3);

        EffectBean e4 = new EffectBean();
        e4.id = "in_pinksunglass";
        e4.cover = "pinksunglass.webp";
        effects.add(e4);

        EffectBean e5 = new EffectBean();
        e5.id = "ho_in_3d_cute2";
        e5.cover = "3d_cute_2.webp";
        effects.add(e5);

        EffectBean e6 = new EffectBean();
        e6.id = "in_cdw_cat";
        e6.cover = "cdw_cat.webp";
        effects.add(e6);

        return effects;
    }

    /**
     * Six fixed looks with numeric ids and only an English cover path. The id is what a tap sends
     * on as cosmeticMakeupId.
     */
    public final List<MakeupBean> buildMakeupList() {
        List<MakeupBean> cosmetics = new ArrayList<>();

        MakeupBean singleMakeupBean = new MakeupBean();
        singleMakeupBean.id = 110029;
        singleMakeupBean.cover = new LocalizedCover();
        singleMakeupBean.cover.en = "looks/as/Clean.webp";
        cosmetics.add(singleMakeupBean);

        singleMakeupBean = new MakeupBean();
        singleMakeupBean.id = 110031;
        singleMakeupBean.cover = new LocalizedCover();
        singleMakeupBean.cover.en = "looks/as/glow.webp";
        cosmetics.add(singleMakeupBean);

        singleMakeupBean = new MakeupBean();
        singleMakeupBean.id = 110180;
        singleMakeupBean.cover = new LocalizedCover();
        singleMakeupBean.cover.en = "looks/as/indianbridal.webp";
        cosmetics.add(singleMakeupBean);

        singleMakeupBean = new MakeupBean();
        singleMakeupBean.id = 101025;
        singleMakeupBean.cover = new LocalizedCover();
        singleMakeupBean.cover.en = "looks/as/barbie.webp";
        cosmetics.add(singleMakeupBean);

        singleMakeupBean = new MakeupBean();
        singleMakeupBean.id = 110179;
        singleMakeupBean.cover = new LocalizedCover();
        singleMakeupBean.cover.en = "looks/as/blonde.webp";
        cosmetics.add(singleMakeupBean);

        singleMakeupBean = new MakeupBean();
        singleMakeupBean.id = 110176;
        singleMakeupBean.cover = new LocalizedCover();
        singleMakeupBean.cover.en = "looks/as/flamingo.webp";
        cosmetics.add(singleMakeupBean);

        return cosmetics;
    }

    /**
     * A missing or empty extra falls back to an empty map, so the type is null and the result is
     * false. Only the first map in the list is examined.
     */
    public final boolean isFromRamadanPage() {
        List<Map<String, Object>> fromPageParam = (List<Map<String, Object>>) getIntent().getSerializableExtra("KEY_FROM_PAGE_PARAM");
        Map<String, Object> requestParam;
        if (fromPageParam != null && !fromPageParam.isEmpty()) {
            requestParam = fromPageParam.get(0);
        } else {
            requestParam = new HashMap<>();
        }
        Integer type = (Integer) requestParam.get("KEY_ENTER_FROM_TYPE");
        // Entry types 19 and 20 come from the Ramadan pages
        return type != null && (type == 19 || type == 20);
    }

    /**
     * Each call replaces all three lists' data.
     */
    public final void bindListData() {
        passAdapter.setData(DraneTraHelper.getFunctionMenuItems());
        makeupAdapter.setData(buildMakeupList());
        effectAdapter.setData(buildEffectList());
    }

    /**
     * The banner, makeup and effect lists each get their own horizontal LinearLayoutManager; one
     * manager cannot serve two RecyclerViews.
     */
    public final void setupAdapters() {
        LinearLayoutManager layoutManager = new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false);
        binding.rvBanner.setLayoutManager(layoutManager);
        passAdapter = new BannerAdapter();
        binding.rvBanner.setAdapter(passAdapter);

        binding.rvMakeup.setLayoutManager(new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false));
        makeupAdapter = new ImageListAdapter<MakeupBean>() {
            @Override
            public void onItemClick(MakeupBean item) {
                // A tap within the 300 ms throttle window is dropped before any event or dialog.
                if (!ClickThrottle.isIntervalElapsed(300L)) {
                    return;
                }
                // The click is reported for every accepted tap, before the dialog decides whether
                // the editor flow goes on.
                EventReporter.ramadanSuccessItemClick();
                // For Ramadan entries, the confirm button runs the same flow as the else branch.
                // The other button's handler is empty, so that choice starts nothing.
                if (RamadanSuccessActivity.isRamadanEntry(RamadanSuccessActivity.this)) {
                    new InteractDialog(RamadanSuccessActivity.this)
                            .setPanelSize(ScreenUtils.dpToPx(290), ScreenUtils.dpToPx(220))
                            .setTitleLabel(RamadanSuccessActivity.this.getString(R.string.ramadan_warning))
                            .setContentText(RamadanSuccessActivity.this.getString(R.string.ramadan_warning_content))
                            .setActiveLabel(RamadanSuccessActivity.this.getString(R.string.back_no))
                            .setInactiveLabel(RamadanSuccessActivity.this.getString(R.string.back_yes))
                            .setInteractListener(new InteractDialog.EmptyInteractListener() {
                                @Override
                                public void onConfirm() {
                                    // The menu id 3600, the tapped look's id and feature code 48
                                    // are passed on unchanged. The album is limited to images.
                                    Map<String, Object> fromPageMap = new HashMap<>();
                                    fromPageMap.put("cosmeticMenuId", 3600);
                                    fromPageMap.put("cosmeticMakeupId", item.id);
                                    FeatureIntent featureIntent = FeatureIntent.ramadanIntent("RamadanUse", 48, fromPageMap);
                                    EditIntent editIntent = new EditIntent(0);
                                    openEditorOrAlbum(MediaType.IMAGE, null, featureIntent, editIntent);
                                }

                                @Override
                                public void onInactive() {
                                }
                            }).show();
                } else {
                    // A copy of the confirm path without the dialog; the two copies must be
                    // changed together.
                    Map<String, Object> fromPageMap = new HashMap<>();
                    fromPageMap.put("cosmeticMenuId", 3600);
                    fromPageMap.put("cosmeticMakeupId", item.id);
                    FeatureIntent featureIntent = FeatureIntent.ramadanIntent("RamadanUse", 48, fromPageMap);
                    EditIntent editIntent = new EditIntent(0);
                    openEditorOrAlbum(MediaType.IMAGE, null, featureIntent, editIntent);
                }
            }

            @Override
            public String getLabel(MakeupBean item) {
                // The label is the cover's local path, which the adapter uses for the item image
                // rather than as display text.
                return CosmeticResources.getCoverLocalPath(item);
            }
        };
        binding.rvMakeup.setAdapter(makeupAdapter);

        binding.rvEffect.setLayoutManager(new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false));
        effectAdapter = new ImageListAdapter<EffectBean>() {
            @Override
            public void onItemClick(EffectBean item) {
                if (!ClickThrottle.isIntervalElapsed(300L)) {
                    return;
                }
                EventReporter.ramadanSuccessItemClick();
                if (RamadanSuccessActivity.isRamadanEntry(RamadanSuccessActivity.this)) {
                    new InteractDialog(RamadanSuccessActivity.this)
                            .setPanelSize(ScreenUtils.dpToPx(290), ScreenUtils.dpToPx(220))
                            .setTitleLabel(RamadanSuccessActivity.this.getString(R.string.ramadan_warning))
                            .setContentText(RamadanSuccessActivity.this.getString(R.string.ramadan_warning_content))
                            .setActiveLabel(RamadanSuccessActivity.this.getString(R.string.back_no))
                            .setInactiveLabel(RamadanSuccessActivity.this.getString(R.string.back_yes))
                            .setInteractListener(new InteractDialog.EmptyInteractListener() {
                                @Override
                                public void onConfirm() {
                                    Map<String, Object> fromPageMap = new HashMap<>();
                                    // Only the effect id is sent, with feature code 68.
                                    // MediaType.ALL lets the album offer every media type, unlike
                                    // the image-only makeup path.
                                    fromPageMap.put("effectBeanId", item.id);
                                    FeatureIntent featureIntent = FeatureIntent.ramadanIntent("RamadanUse", 68, fromPageMap);
                                    EditIntent editIntent = new EditIntent(0);
                                    openEditorOrAlbum(MediaType.ALL, null, featureIntent, editIntent);
                                }

                                @Override
                                public void onInactive() {
                                }
                            }).show();
                } else {
                    // A copy of the confirm path above without the dialog; keep both in step.
                    Map<String, Object> fromPageMap = new HashMap<>();
                    fromPageMap.put("effectBeanId", item.id);
                    FeatureIntent featureIntent = FeatureIntent.ramadanIntent("RamadanUse", 68, fromPageMap);
                    EditIntent editIntent = new EditIntent(0);
                    openEditorOrAlbum(MediaType.ALL, null, featureIntent, editIntent);
                }
            }

            @Override
            public String getLabel(EffectBean item) {
                return EffectConfigUtils.getCoverPath(item.cover);
            }
        };
        binding.rvEffect.setAdapter(effectAdapter);
    }

    public final void initViews() {
        binding.tvTitle.setTypeface(FontManager.getInstance().getRalewayBoldTypeface());
        binding.tvTitle.setColors("#ffea7000", "#fffca92c");
        binding.tvMakeup.setTypeface(FontManager.getInstance().getRalewayMediumTypeface());
        binding.tvEffect.setTypeface(FontManager.getInstance().getRalewayMediumTypeface());

        // The top margin equals the status bar height so the content starts below it. The cast
        // assumes the root's parameters are MarginLayoutParams.
        ConstraintLayout.MarginLayoutParams layoutParams = (ConstraintLayout.MarginLayoutParams) binding.getRoot().getLayoutParams();
        layoutParams.topMargin = ScreenUtils.getStatusBarHeightFallback();
        binding.getRoot().setLayoutParams(layoutParams);

        // The adapters must exist before the posted height adjustment, which configures and fills
        // them.
        setupAdapters();

        scheduleLayoutAdjust();
    }

    /**
     * Posting to the root defers the adjustment until after layout, when getHeight no longer
     * returns 0.
     */
    public final void scheduleLayoutAdjust() {
        binding.getRoot().post(this::adjustListHeights);
    }

    /**
     * Forwards all four arguments unchanged to AlbumActivity.openAlbum; openAlbumWithIntent below
     * does the same.
     */
    public void openAlbum(MediaType albumType, MediaType previousType, FeatureIntent featureIntent, EditIntent editIntent) {
        AlbumActivity.openAlbum(this, albumType, previousType, featureIntent, editIntent);
    }

    public void openAlbumWithIntent(MediaType mediaType, MediaType noPermNoAlbumType, FeatureIntent featureIntent, EditIntent editIntent) {
        AlbumActivity.openAlbum(this, mediaType, noPermNoAlbumType, featureIntent, editIntent);
    }

    /**
     * Chooses the media-permission path or the storage-permission path. previousType is not
     * forwarded; null is passed in its place.
     */
    public void openEditorOrAlbum(MediaType albumType, MediaType previousType, FeatureIntent featureIntentArg, EditIntent editIntentArg) {
        if (MediaPermissions.needsMediaPermissions()) {
            RamadanPermissionHelper.requestMediaAccess(this, albumType, null, featureIntentArg, editIntentArg);
        } else {
            RamadanPermissionHelper.requestStorageAccess(this, albumType, null, featureIntentArg, editIntentArg);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Sets RESULT_OK and finishes. When this is the task root, no screen would be left, so the
     * main screen is launched with clear-top.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        setResult(Activity.RESULT_OK);
        finish();
        if (isTaskRoot()) {
            XtMainActivity.launchClearTop(this, false);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        binding = BeautyEffectBinding.bind(getContentView());

        initViews();
        initListener();
    }

    public final void initListener() {
        // OK goes through onBackPressed so it gets the same result code and main-screen relaunch
        // as back.
        binding.tvOk.setOnClickListener(v -> onBackPressed());
    }

    @Override
    public void onPause() {
        super.onPause();

        // Banner polling stops in the background and restarts in onResume.
        binding.rvBanner.stopPolling();
    }

    @SuppressLint("NeedOnRequestPermissionsResult")
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        PermissionHelper.onPermissionResult(this, permissions, grantResults,
                this::requestPermissions, null, null);
        RamadanPermissionHelper.onPermissionResult(this, requestCode, grantResults);
    }

    @Override
    public void onResume() {
        super.onResume();

        binding.rvBanner.startPolling();
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_ramadan_success;
    }
}
