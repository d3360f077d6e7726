/*
 * Media picker screen built on the album library's MediaActivity. Static openers such as openAlbum
 * attach featureIntent and editIntent extras, launch the album, and store the options in static
 * fields so that reopenAlbum can repeat them. When folders load, onFoldersLoaded puts demo models
 * first and, for camera-style entry points, a camera tile ahead of them. A single or multi
 * selection becomes ImageEditMedia or VideoEditMedia, flagged from albumConfig, and goes to
 * editPresenter, which is created before super.onCreate. Videos first wait for the body delivery
 * pack, and the camera tile leads to CameraActivity.
 */
package com.weltetec.xt.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;

import com.cherisher.face.beauty.editor.R;
import com.weltetec.xt.activity.cache.DownloadManageActivity;
import com.weltetec.xt.activity.cache.XTCacheActivity;
import com.weltetec.xt.activity.camera.CameraActivity;
import com.weltetec.xt.bean.EditIntent;
import com.weltetec.xt.bean.EditLog;
import com.weltetec.xt.bean.FakeVideoModel;
import com.weltetec.xt.bean.FeatureIntent;
import com.weltetec.xt.bean.FeatureRecommendBean;
import com.weltetec.xt.bean.ImageEditMedia;
import com.weltetec.xt.bean.ModelBean;
import com.weltetec.xt.bean.VideoEditMedia;
import com.prilaren.album.Album;
import com.prilaren.album.activity.MediaActivity;
import com.prilaren.album.bean.AlbumConfig;
import com.prilaren.album.bean.AlbumMedia;
import com.prilaren.album.bean.FakeAlbumMedia;
import com.prilaren.album.bean.MediaType;
import com.prilaren.album.bean.MediasBundle;
import com.prilaren.gp_delivery.GPDeliveryManager;

import app.dialog.AssetsDownloadDialog;
import app.beauty.menu.ActivityStack;
import app.beauty.menu.EditSessionStore;
import app.beauty.menu.FeatureFlags;
import app.beauty.menu.FeatureGate;
import app.beauty.menu.PreEditHelper;
import app.permission.PermissionHelper;
import app.billing.DemoModels;
import app.billing.EventReporter;
import app.billing.VipManager;
import app.prefs.UserDataStore;
import app.util.Assertions;
import app.util.DeviceInfo;
import app.util.StringUtils;
import app.util.SystemUiUtils;
import app.util.ThreadUtils;
import ads.AdEventLogger;
import app.delivery.AssetPaths;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class AlbumActivity extends MediaActivity {

    /**
     * Last options given to openAlbum, held statically so that reopenAlbum can open the album
     * again with the same type, page and intents; resetLastSelection restores the defaults.
     */
    public static FeatureIntent lastFeatureIntent;
    public static EditIntent lastEditIntent;
    public static MediaType lastMediaType;
    public static MediaType lastMediaPage;
    /**
     * Receives selected media and drives the loading dialog and duration checks.
     */
    public PreEditHelper editPresenter;
    public AssetsDownloadDialog downloadHelper;

    /**
     * True when the chosen media has a side of at least 3840 pixels, e.g. 3840x2160 qualifies
     * while 3000x3000 does not.
     */
    public boolean isLargeImage;
    /**
     * Last chosen media, read by the edit-log callback; a camera-tile pick leaves it unchanged.
     */
    public AlbumMedia selectedMedia;

    /**
     * Static accessor through which presenterCallback reads selectedMedia of the enclosing
     * activity.
     */
    public static AlbumMedia getSelectedMedia(AlbumActivity activity) {
        return activity.selectedMedia;
    }

    @Override
    public void loaderRunOn(final Runnable runnable) {
        // Base-class loader work runs on a ThreadUtils worker thread.
        ThreadUtils.runAsync(runnable);
    }

    /**
     * Closes an open album, e.g. once a camera result goes straight to an editor.
     */
    public static void closeAlbum() {
        ActivityStack.finishActivity(AlbumActivity.class);
    }

    public static void resetLastSelection() {
        // ALL rather than null is restored for the type, so reopenAlbum after a reset opens all
        // media with no intents.
        lastMediaType = MediaType.ALL;
        lastMediaPage = null;
        lastFeatureIntent = null;
        lastEditIntent = null;
    }

    @Override
    public boolean checkRestoreInstanceState(Bundle savedInstanceState) {
        // When the system recreates this screen from saved state, the user is sent to the main
        // activity and false is returned; a fresh start returns true.
        if (savedInstanceState != null) {
            XtMainActivity.launchClearTop(this, false);
            return false;
        }
        return true;
    }

    @Override
    public boolean deniedPermission() {
        return PermissionHelper.shouldShowStorageRationale(this);
    }

    private void showPermissionDeniedDialog() {
        PermissionHelper.showPermissionDeniedDialog(this);
    }

    @Override
    public void onMultiSelectFinish(List<AlbumMedia> mediaList) {
        // An empty selection is ignored; otherwise the first item stands for the whole batch in
        // selectedMedia and isLargeImage.
        if (mediaList.isEmpty()) {
            return;
        }

        AlbumMedia albumMedia = mediaList.get(0);
        this.selectedMedia = albumMedia;
        isLargeImage = albumMedia.width >= 3840 || albumMedia.height >= 3840;

        // Every image in the batch shares the one editIntent taken from the launch extras.
        EditIntent editIntent = getIntent().getParcelableExtra("editIntent");
        ArrayList<ImageEditMedia> imageEditMedias = new ArrayList<>(mediaList.size());
        for (AlbumMedia media : mediaList) {
            // Null entries are skipped, and videos trip the assertion and are left out because
            // multi-select takes images only; if nothing remains, the presenter is not called.
            if (media == null) continue;
            if (media.isVideo()) {
                Assertions.assertTrueWithMessage(false, "多选还不兼容视频");
                continue;
            }
            ImageEditMedia imageEditMedia = toImageEditMedia(media, editIntent);
            imageEditMedias.add(imageEditMedia);
        }
        if (imageEditMedias.isEmpty()) return;
        editPresenter.onImagesSelected(imageEditMedias);
    }

    @Override
    public void onSingleSelectFinish(AlbumMedia singleSelected) {
        EditIntent editIntent = getIntent().getParcelableExtra("editIntent");
        FeatureIntent featureIntent = getIntent().getParcelableExtra("featureIntent");
        // Both camera-origin flags are cleared on every selection, so a value from an earlier pick
        // does not carry over.
        FeatureFlags.fromEditType2 = false;
        FeatureFlags.fromEditType10 = false;

        // The camera tile opens the camera instead of an editor: fromType 2 or 10 is recorded in
        // FeatureFlags, and a featureIntent of type 0 is retyped to 8 before the camera starts.
        if (singleSelected.type == AlbumMedia.TYPE_CAMERA) {
            if (editIntent != null) {
                if (editIntent.fromType == 2) {
                    FeatureFlags.fromEditType2 = true;
                } else if (editIntent.fromType == 10) {
                    FeatureFlags.fromEditType10 = true;
                }
            }
            if (featureIntent != null && featureIntent.type == 0) {
                featureIntent.type = 8;
            }
            requestCamera(featureIntent);
            return;
        }

        // 仅当有编辑意图且目标不是 3 或 4 时才检查时长
        boolean limitDuration;
        if (editIntent != null && editIntent.destination != 3 && editIntent.destination != 4) {
            limitDuration = true;
        } else {
            limitDuration = false;
        }
        // Media that is too long stops here with a toast, before selectedMedia changes.
        if (limitDuration && editPresenter.isDurationExceeded(singleSelected.duration)) {
            editPresenter.showDurationTooLongToast();
            return;
        }

        selectedMedia = singleSelected;
        isLargeImage = singleSelected.width >= 3840 || singleSelected.height >= 3840;
        // Devices flagged by DeviceInfo.isUnsupportedDevice use the URI string and all others use
        // the file path; toImageEditMedia chooses the same way.
        final String filePath = DeviceInfo.isUnsupportedDevice() ? singleSelected.uri : singleSelected.path;
        if (singleSelected.isVideo()) {
            // fromType 9 is narrowed by media kind: 8 for a video here, 7 for an image below.
            if (editIntent != null && editIntent.fromType == 9) {
                editIntent.fromType = 8;
            }
            processVideo(singleSelected, filePath, editIntent);
        } else {
            if (editIntent != null && editIntent.fromType == 9) {
                editIntent.fromType = 7;
            }
            ImageEditMedia imageEditMedia = toImageEditMedia(singleSelected, editIntent);
            editPresenter.startImageEditIfNeeded(imageEditMedia);
        }
    }

    public final void processVideo(AlbumMedia albumMedia, String filePath, EditIntent editIntent) {
        Runnable action = () -> openVideoEditor(albumMedia, filePath, editIntent);
        GPDeliveryManager manager = GPDeliveryManager.INS;
        // The body pack's readiness is reported to EventReporter before either branch; when the
        // pack is missing, the editor action is passed to the download dialog as its completion
        // callback.
        boolean bodyReady = manager.isBodyReady();
        EventReporter.handleDeliveryPack(manager.getBodyPackName(), bodyReady);
        if (bodyReady) {
            action.run();
        } else {
            // getDownloadHelper guarantees that downloadHelper is set, so the next line can use
            // the field directly.
            getDownloadHelper().showDownload(3, action::run);
            downloadHelper.show();
        }
    }

    public final AssetsDownloadDialog getDownloadHelper() {
        // Created on first use and reused for later videos in this activity.
        if (downloadHelper == null) {
            downloadHelper = new AssetsDownloadDialog(this, null);
        }
        return downloadHelper;
    }

    public final void checkVideoDuration(AlbumMedia albumMedia) {
        long duration = albumMedia.duration;
        if (duration <= 300000L && duration <= 60000L) {
            int result = Long.compare(duration, 30000L);
        }
    }

    private void openVideoEditor(AlbumMedia albumMedia, String filePath, EditIntent editIntent) {
        // Demo videos carry a path that is resolved through AssetPaths against the body asset
        // location.
        if (albumMedia instanceof FakeAlbumMedia) {
            filePath = AssetPaths.getBodyAssetPath(filePath);
        }
        // The same path is passed for both constructor arguments.
        VideoEditMedia videoEditMedia = new VideoEditMedia(filePath, filePath);
        videoEditMedia.useModel = albumMedia.model;
        videoEditMedia.fileFormat = albumMedia.fileFormat;
        videoEditMedia.featureIntent = getIntent().getParcelableExtra("featureIntent");
        videoEditMedia.editIntent = editIntent;
        videoEditMedia.duration = albumMedia.duration;

        // Flags encode the album setup: 8 for ALL, 0x100 for IMAGE, 0x200 for VIDEO, plus 0x400
        // when permission was requested; e.g. ALL with a permission request gives 0x408.
        if (albumConfig.mediaType == MediaType.ALL) {
            videoEditMedia.flags |= 8;
        } else if (albumConfig.mediaType == MediaType.IMAGE) {
            videoEditMedia.flags |= 0x100;
        } else if (albumConfig.mediaType == MediaType.VIDEO) {
            videoEditMedia.flags |= 0x200;
        }
        if (albumConfig.requestPermission) {
            videoEditMedia.flags |= 0x400;
        }

        editPresenter.preprocessVideoIfNeeded(videoEditMedia);
        checkVideoDuration(albumMedia);
    }

    public final ImageEditMedia toImageEditMedia(AlbumMedia albumMedia, EditIntent editIntent) {
        final String filePath = DeviceInfo.isUnsupportedDevice() ? albumMedia.uri : albumMedia.path;
        ImageEditMedia imageEditMedia = new ImageEditMedia(filePath, filePath);
        imageEditMedia.useModel = albumMedia.model;
        imageEditMedia.featureIntent = getIntent().getParcelableExtra("featureIntent");
        imageEditMedia.editIntent = editIntent;
        // Same flag encoding as openVideoEditor; e.g. IMAGE without a permission request gives
        // 0x100.
        if (albumConfig.mediaType == MediaType.ALL) {
            imageEditMedia.flags |= 8;
        } else if (albumConfig.mediaType == MediaType.IMAGE) {
            imageEditMedia.flags |= 0x100;
        } else if (albumConfig.mediaType == MediaType.VIDEO) {
            imageEditMedia.flags |= 0x200;
        }
        if (albumConfig.requestPermission) {
            imageEditMedia.flags |= 0x400;
        }
        imageEditMedia.isGif = albumMedia.isGif();
        return imageEditMedia;
    }

    public final void requestCamera(FeatureIntent featureIntent) {
        // The loading dialog stays up while camera snapshots load asynchronously; openCamera hides
        // it and starts the camera.
        showLoadingDialog(true);
        EditSessionStore.loadCameraSnapshots((loaded) -> {
            openCamera(featureIntent, loaded);
        });
    }

    private void openCamera(FeatureIntent featureIntent, Boolean loaded) {
        // The callback can arrive after the activity has closed, and in that case nothing is shown
        // or started.
        if (isFinishing() || isDestroyed()) return;
        showLoadingDialog(false);
        CameraActivity.start(this, featureIntent);
    }

    public static void open(Activity activity, MediaType type, FeatureIntent featureIntent, EditIntent editIntent) {
        openAlbum(activity, type, null, featureIntent, editIntent);
    }

    public static void openAlbum(Activity activity, MediaType mediaType, MediaType mediaPage, FeatureIntent featureIntent, EditIntent editIntent) {
        Intent data = null;
        // Extras are attached only when at least one intent is given; otherwise a null data Intent
        // is passed to open.
        if (featureIntent != null || editIntent != null) {
            data = new Intent();
            data.putExtra("featureIntent", featureIntent);
            data.putExtra("editIntent", editIntent);
        }
        // ALL is narrowed to IMAGE unless FeatureGate.isVersionAboveThree returns true, and the
        // narrowed type is the one that gets stored.
        if (mediaType == MediaType.ALL && !FeatureGate.isVersionAboveThree()) {
            mediaType = MediaType.IMAGE;
        }
        // Albums opened through this method always use single selection without preview.
        Album.create()
            .useAndroidQ(DeviceInfo.isUnsupportedDevice())
            .canPreview(false)
            .single(true)
            .mediaType(mediaType)
            .mediaPage(mediaPage)
            .open(activity, AlbumActivity.class, data);
        // The last* fields are written after open returns and store copy() results rather than the
        // caller's intent objects.
        AlbumActivity.lastMediaType = mediaType;
        AlbumActivity.lastMediaPage = mediaPage;
        AlbumActivity.lastFeatureIntent = (featureIntent == null) ? null : featureIntent.copy();
        AlbumActivity.lastEditIntent = (editIntent == null) ? null : editIntent.copy();
    }

    public static void openAlbumAll(Activity activity) {
        openAlbum(activity, MediaType.ALL, null, null, null);
    }

    public static void openAlbumForResult(final Activity activity, final int requestCode, final boolean isSinglePhoto, final int maxPhoto) {
        // A single photo uses single selection, otherwise multi-selection capped at maxPhoto; both
        // modes show images only and leave the last* fields untouched, so reopenAlbum ignores
        // these openings.
        if (isSinglePhoto) {
            Album.create()
                    .useAndroidQ(DeviceInfo.isUnsupportedDevice())
                    .canPreview(false)
                    .single(true)
                    .mediaType(MediaType.IMAGE)
                    .openForResult(activity, AlbumActivity.class, requestCode);
        } else {
            Album.create()
                    .useAndroidQ(DeviceInfo.isUnsupportedDevice())
                    .canPreview(false)
                    .single(false)
                    .maxPhoto(maxPhoto)
                    .mediaType(MediaType.IMAGE)
                    .openForResult(activity, AlbumActivity.class, requestCode);
        }
    }

    public static void reopenAlbum(Activity activity) {
        // Falls back to ALL only when no type has been stored.
        openAlbum(activity, AlbumActivity.lastMediaType != null ? AlbumActivity.lastMediaType : MediaType.ALL,
            AlbumActivity.lastMediaPage, AlbumActivity.lastFeatureIntent, AlbumActivity.lastEditIntent);
    }

    public static void openRecommendedFeature(Activity activity) {
        // Names stay at the bean's defaults; only the feature type, the id and an otherFeatureId
        // of -1 are set before the recommendation intent is built.
        FeatureRecommendBean bean = new FeatureRecommendBean();
        bean.featureType = 3;
        bean.featureId = 53;
        bean.otherFeatureId = -1;
        bean.panelMap = new HashMap<>();
        FeatureIntent featureIntent = FeatureIntent.recommendIntent(bean.name, bean.otherName, bean.featureId, bean.otherFeatureId, bean.panelMap);
        EditIntent editIntent = new EditIntent(0);
        openAlbum(activity, MediaType.ALL, null, featureIntent, editIntent);
    }
    public static void openRecommendedImageFeature(Activity activity) {
        FeatureRecommendBean bean = new FeatureRecommendBean();
        bean.featureType = 1;
        bean.featureId = 48;
        bean.otherFeatureId = -1;
        bean.panelMap = new HashMap<>();
        FeatureIntent featureIntent = FeatureIntent.recommendIntent(bean.name, bean.otherName, bean.featureId, bean.otherFeatureId, bean.panelMap);
        EditIntent editIntent = new EditIntent(0);
        // Unlike openRecommendedFeature, this variant sets fromType 3 and limits the album to
        // images.
        editIntent.fromType = 3;
        openAlbum(activity, MediaType.IMAGE, null, featureIntent, editIntent);
    }

    public final boolean isFromEditOrCamera() {
        EditIntent passedIntent = getIntent().getParcelableExtra("editIntent");
        // Decides whether the camera tile is shown: true for an editIntent with fromType 2 or 10,
        // for a type 0 feature with showCamera, or for a type 11 feature whose menuId is not 48.
        if (passedIntent != null && (passedIntent.fromType == 2 || passedIntent.fromType == 10)) {
            return true;
        }
        return isCameraFeature() || isSpecialFeature();
    }

    public final boolean isCameraFeature() {
        FeatureIntent intent = getIntent().getParcelableExtra("featureIntent");
        return intent != null && intent.type == 0 && intent.showCamera;
    }

    public final boolean isSpecialFeature() {
        FeatureIntent intent = getIntent().getParcelableExtra("featureIntent");
        return intent != null && intent.type == 11 && intent.menuId != 48;
    }

    @Override
    public void onFoldersLoaded(MediasBundle bundle) {
        // Demo entries are split into three lists, so each can be put ahead of the matching bundle
        // list.
        List<AlbumMedia> videoModels = new ArrayList<>(3);
        List<AlbumMedia> imageModels = new ArrayList<>(2);
        List<AlbumMedia> models = new ArrayList<>(5);
        List<ModelBean> demos = DemoModels.buildDemoModels();
        for (int i = 0; i < demos.size(); i++) {
            ModelBean model = demos.get(i);
            File file = new File(model.path);
            // Demo files missing on disk are skipped, except FakeVideoModel entries, which are
            // kept either way.
            if (!file.exists() && !(model instanceof FakeVideoModel)) {
                continue;
            }
            Uri uri = Uri.fromFile(file);
            String uriPath = uri != null ? uri.toString() : "";
            String mimePrefix = model.video ? "video/" : "image/";
            // The format is the text after the last dot, e.g. "a/b/demo.mp4" gives "mp4"; a path
            // with no dot yields the whole path because lastIndexOf returns -1.
            int index = model.path.lastIndexOf(".");
            String fileFormat = model.path.substring(index + 1);
            final AlbumMedia albumMedia;
            if (model instanceof FakeVideoModel) {
                FakeVideoModel fakeVideoModel = (FakeVideoModel) model;
                albumMedia = new FakeAlbumMedia(model.path, uriPath, model.duration, mimePrefix, model.width, model.height, 0, 0, fileFormat, fakeVideoModel.coverPath);
            } else {
                albumMedia = new AlbumMedia(file.getPath(), uriPath, model.duration, mimePrefix, model.width, model.height, 0, 0, fileFormat);
            }
            albumMedia.model = true;
            // Top crop follows the index in the demo list, skipped entries included, so positions
            // 0, 1, 2 and 4 get it even if earlier entries were dropped.
            if (i == 0 || i == 1 || i == 2 || i == 4) {
                albumMedia.setTopCrop(true);
            }
            if (model.video) {
                videoModels.add(albumMedia);
            } else {
                imageModels.add(albumMedia);
            }
            models.add(albumMedia);
        }
        // The camera placeholder goes to position 0 of every list, which also makes models
        // non-empty, so the bundle is always updated in this case.
        if (isFromEditOrCamera()) {
            final AlbumMedia cameraPlaceholder = AlbumMedia.getCameraAlbumMedia();
            models.add(0, cameraPlaceholder);
            imageModels.add(0, cameraPlaceholder);
            videoModels.add(0, cameraPlaceholder);
        }
        if (models.isEmpty()) return;
        // Demos, camera tile first, are inserted ahead of device media; with no demos and no
        // camera tile the bundle is left as loaded.
        bundle.allMedias.addAll(0, models);
        bundle.imageMedias.addAll(0, imageModels);
        bundle.videoMedias.addAll(0, videoModels);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The banner shows only when there is no VIP of any kind and ads are not removed;
        // hasSendAdEvent is set on the first qualifying resume, so later resumes do not log again.
        setShowAdBanner(!VipManager.getInstance().hasAnyVip() && !UserDataStore.isAdRemoved());
        if (!hasSendAdEvent && !VipManager.getInstance().hasAnyVip() && !UserDataStore.isAdRemoved()) {
            hasSendAdEvent = true;
            EventReporter.logAlbumResume();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The presenter is built before super.onCreate, so overrides that use it, such as
        // showLoadingDialog, find it set even during base setup.
        editPresenter = new PreEditHelper(this);
        editPresenter.setEditCallback(presenterCallback);
        super.onCreate(savedInstanceState);
        getWindow().setBackgroundDrawable(null);
        getWindow().getDecorView().setBackgroundColor(Color.WHITE);
        SystemUiUtils.setTransparentStatusBar(this);
        setShowAdBanner(!VipManager.getInstance().hasAnyVip() && !UserDataStore.isAdRemoved());
        EventReporter.logAlbumEntry();
        if (!VipManager.getInstance().hasAnyVip() && !UserDataStore.isAdRemoved()) {
            AdEventLogger.logBannerAlbumEntries();
        }
    }

    @Override
    public void onDestroy() {
        // Presenter dialogs are hidden before base teardown.
        editPresenter.hideAllDialogs();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        FeatureIntent featureIntent = getIntent().getParcelableExtra("featureIntent");
        if (featureIntent != null) {
            // fromBanner is applied to the feature intent before any navigation is chosen.
            featureIntent.fromBanner();
        }
        // When other activities sit below, back behaves normally; only as task root does it choose
        // a destination and then finish.
        if (!isTaskRoot()) {
            super.onBackPressed();
            return;
        }
        if (featureIntent != null && featureIntent.fromResourceUse()) {
            // A resource-use feature goes back to the cache screen when its subtype is 0 or less,
            // or else to the download manager for that subtype, e.g. 2.
            if (featureIntent.getResourceSubtype() <= 0) {
                XTCacheActivity.start(this, false);
            } else {
                DownloadManageActivity.startResourceManage(this, featureIntent.getResourceSubtype());
            }
        } else {
            XtMainActivity.launchClearTop(this, false);
        }
        overridePendingTransition(0, R.anim.xt_slide_right_out);
        finish();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // A denial leads to showPermissionDeniedDialog; the two null arguments pass no further
        // handlers.
        PermissionHelper.onPermissionResult(this, permissions, grantResults, this::showPermissionDeniedDialog, null, null);
    }

    public final PreEditHelper.EditCallback presenterCallback = new PreEditHelper.EditCallback() {
        @Override
        public EditLog getEditLog() {
            if (AlbumActivity.getSelectedMedia(AlbumActivity.this) == null) {
                return null;
            }
            String saveLog = null;
            String playLog = null;
            // Only demo media get log names, derived from the file name: e.g. "/x/model2.png"
            // gives "model2", first digit 2, play log bodyreshape_play and save log
            // album_model2_save; non-demo media get an EditLog with both names null.
            if (AlbumActivity.getSelectedMedia(AlbumActivity.this).model) {
                String path = AlbumActivity.getSelectedMedia(AlbumActivity.this).getPath();
                int slashIndex = path.lastIndexOf(File.separator);
                int dotIndex = path.lastIndexOf(".");
                // A path with no separator, or whose last dot comes before it, yields null.
                if (slashIndex < 0 || dotIndex <= slashIndex) {
                    return null;
                }
                String fileName = path.substring(slashIndex + 1, dotIndex);
                int num = StringUtils.parseFirstDigit(fileName);
                // Digits other than 1 to 3 leave playLog null but still produce a save log name.
                if (num == 1) {
                    playLog = "faceretouch_play";
                } else if (num == 2) {
                    playLog = "bodyreshape_play";
                } else if (num == 3) {
                    playLog = "multiple_play";
                }
                saveLog = String.format("album_model%s_save", num);
            }
            AlbumActivity.this.isUsedCamera();
            EditLog editLog = new EditLog();
            editLog.playLog = playLog;
            editLog.saveLog = saveLog;
            return editLog;
        }

        @Override
        public void onEditStart() {

        }

        @Override
        public void onCancelled() {

        }

        @Override
        public void onReadError() {

        }

        @Override
        public void onCompressFailed() {

        }

        @Override
        public void onCompressSkipped() {

        }

        @Override
        public void onDurationExceeded() {

        }
    };

    @Override
    public Resources getResources() {
        Resources resources = super.getResources();
        Configuration configuration = resources.getConfiguration();
        // The same font pinning as in the application class, applied to this activity's resources.
        if (configuration.fontScale != 1) {//非默认值
            configuration.fontScale = 1;
            resources.updateConfiguration(configuration, resources.getDisplayMetrics());
        }
        return resources;
    }

    @Override
    public void showLoadingDialog(boolean isShow) {
        // Loading state is routed through the presenter rather than a dialog owned by this
        // activity.
        editPresenter.setLoading(isShow);
    }
}
