/*
 * Shows the device's images and videos in a pager of fragments under a switchable top menu, and
 * lets the user preview an item, pick one, or capture a new photo or video. onCreate reads an
 * AlbumConfig from the intent and fetches or creates an AlbumState in a static map keyed by the
 * config's stateId, so the pager, folder and scroll position carry over to later instances. It
 * then builds the views and loads media on a worker thread, behind a storage-permission check. The
 * result is handed to the fragments on the UI thread, and the saved scroll state is restored only
 * if the media count is unchanged. After a successful capture the new file is scanned and media
 * reloaded; if the file shows up in the list it is selected at once.
 */
package com.prilaren.album.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.ArrayMap;
import android.util.Size;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityOptionsCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.PermissionChecker;
import androidx.viewpager.widget.ViewPager;

import com.prilaren.ad.admob.banner.BannerAdActivity;
import com.prilaren.album.R;
import com.prilaren.album.adapter.MediaFragmentPagerAdapter;
import com.prilaren.album.bean.AlbumConfig;
import com.prilaren.album.bean.AlbumMedia;
import com.prilaren.album.bean.AlbumState;
import com.prilaren.album.bean.MediaFolder;
import com.prilaren.album.bean.MediaType;
import com.prilaren.album.bean.MediasBundle;
import com.prilaren.album.dialog.LoadingDialog;
import com.prilaren.album.util.AlbumFileUtil;
import com.prilaren.album.util.AlbumMediaLoader;
import com.prilaren.album.util.AlbumMediaUtil;
import com.prilaren.album.view.CustomViewPager;
import com.prilaren.album.view.SwitchMenusView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * <p>
 * 媒体主页面界面，提供视频、图片文件夹，文件夹内视频、图片展示，图片预览等功能
 * </p>
 */
public class MediasActivity extends BannerAdActivity {

    //静态常量
    private static final int ID_MENU_ALL = 1;
    /**
     * Menu ids double as fragment ids; getMenuPositionById and getFragmentById turn them into
     * pager positions or fragment instances.
     */
    private static final int ID_MENU_VIDEO = 2;
    private static final int ID_MENU_IMAGE = 3;
    private static final int ID_MENU_FOLDER = 4;
    /**
     * Static, so it outlives each activity instance; an entry is removed only through
     * clearAlbumState.
     */
    private static final Map<Integer, AlbumState> STATE_MAP = new ArrayMap<>(2);

    //view
    private RelativeLayout contentView;
    private CustomViewPager mediasPager;
    private SwitchMenusView topMenusView;
    private TextView tvFolderName;
    private ImageView ivFolder;
    private ImageView cameraIv;
    private LinearLayout cameraMenuLl;
    private LoadingDialog loadingDialog;
    /**
     * White mask over the content, shown while resumeState restores the saved position.
     */
    private View maskView;
    private RelativeLayout adLayout;

    //variable
    private static final int CODE_REQUEST_CAMERA = 1;
    /**
     * When true, capture output is created through MediaStore, and a cancelled capture deletes
     * that entry again.
     */
    private boolean useAndroidQ;
    private boolean usedCamera;//是否使用过相机

    /**
     * The same instance that STATE_MAP holds, so every write here is seen by the next activity
     * opened with the same stateId.
     */
    private AlbumState curAlbumState;
    protected AlbumConfig albumConfig;
    private AlbumMediaLoader mediaLoader;
    /**
     * Set only after a successful capture; checkCameraResult needs it before it auto-selects the
     * captured item.
     */
    private boolean cameraResult;
    /**
     * Path of the output handed to the camera, compared against loaded media paths after
     * reloading.
     */
    private String cameraMediaPath;
    private final List<BaseFragment> fragments = new ArrayList<>(4);
    private FoldersFragment foldersFragment;
    /**
     * Time of the last accepted selection in milliseconds, used by the one-second debounce in
     * singleSelectFinish.
     */
    private long lastSelectTime;

    //listener
    private final BaseFragment.MediaListListener mediaListListener = new BaseFragment.MediaListListener() {
        @Override
        public void onScroll(int visibilityPosition, int positionOffset) {
            // Saved so resumeState can scroll the page back to the same item after a reload or
            // reopen.
            curAlbumState.visibilityPosition = visibilityPosition;
            curAlbumState.positionOffset = positionOffset;
        }

        @Override
        public void onSelected(int position, AlbumMedia albumMedia, View view) {
            singleSelectFinish(albumMedia);
        }

        @Override
        public void onPreview(int position, AlbumMedia albumMedia, View view) {
            toPreview(albumMedia, view);
        }
    };

    //文件夹显示隐藏监听
    private final FoldersFragment.FolderPagerListener folderOperateListener = new FoldersFragment.FolderPagerListener() {

        @Override
        public void onFolderSelect(MediaFolder folder) {
            // A new folder shows a different list, so the saved scroll position is reset to the
            // top.
            tvFolderName.setText(folder.getName());
            curAlbumState.lastFolderName = folder.getName();
            curAlbumState.visibilityPosition = 0;
            curAlbumState.positionOffset = 0;
        }

        @Override
        public void onFoldersVisibilityChanged(boolean visibility) {
            // Folder visibility only counts while the folders page is the one currently shown in
            // the pager.
            boolean isFolderPager = fragments.get(mediasPager.getCurrentItem()) == foldersFragment;
            // Both operands are plain booleans, so the bitwise and gives the same result as a
            // logical and; a visible folder list on another page yields false.
            boolean trueVisibility = visibility & isFolderPager;
            if (isFolderPager) {
                // Status 1 picks the unfolded icon, 2 the folded one, and 0 the plain icon.
                updateMoreDrawable(trueVisibility ? 1 : 2);
            } else {
                updateMoreDrawable(0);
            }
            if (trueVisibility) {
                // Remembers the open folder so a later instance can reopen it.
                curAlbumState.lastFolderName = foldersFragment.getCurFolderName();
            }
            ivFolder.setSelected(trueVisibility);
        }
    };


    /**
     * 清空全局状态
     */
    public static void clearAlbumState() {
        STATE_MAP.clear();
    }

    public static void clearAlbumState(int stateId) {
        STATE_MAP.remove(stateId);
    }

    /**
     * Hook for subclasses; returning false stops onCreate after the state is set up, before any
     * view or data work.
     */
    protected boolean canCreate(Bundle savedInstanceState) {
        return true;
    }

    /**
     * Hook for subclasses; when it returns true the camera button calls onPermissionDenied instead
     * of starting a capture.
     */
    protected boolean deniedPermission() {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.album_activity_list);
        // Drops the window background so only the layout paints the screen.
        getWindow().setBackgroundDrawable(null);

        // Falls back to the default config when the intent carries no "albumConfig" extra.
        albumConfig = getIntent().getParcelableExtra("albumConfig");
        if (albumConfig == null) {
            albumConfig = AlbumConfig.getDefaultInstance();
        }

        useAndroidQ = albumConfig.useAndroidQ;

        // Reuses the state for this stateId, or registers a fresh one so later instances find it.
        curAlbumState = STATE_MAP.get(albumConfig.stateId);
        if (curAlbumState == null) {
            curAlbumState = new AlbumState();
            STATE_MAP.put(albumConfig.stateId, curAlbumState);
        }
        // Runs after the state lookup, so the shared state exists even when a subclass aborts
        // creation.
        if (!canCreate(savedInstanceState)) {
            return;
        }
        maskView = findViewById(R.id.view_mask_medias);
        // The dialog stays until the load callback or release dismisses it.
        showLoadingDialog(true);
        findViews();
        initViews();
        // Loading goes through the permission dispatcher only when the config asks for it and read
        // access is missing; otherwise data loads at once.
        if (albumConfig.requestPermission && !checkHasReadPermission()) {
            MediasActivityPermissionsDispatcher.loadDataWithPermissionCheck(this);
        } else {
            loadData();
        }
    }

    private void findViews() {
        contentView = findViewById(R.id.view_content);
        mediasPager = findViewById(R.id.medias_pager);
        topMenusView = findViewById(R.id.view_top_menus);
        cameraIv = findViewById(R.id.iv_camera);
        cameraMenuLl = findViewById(R.id.ll_camera_menu);
        tvFolderName = findViewById(R.id.tvFolderName);
        ivFolder = findViewById(R.id.ivFolder);
        adLayout = findViewById(R.id.ad_layout);
    }

    private void initViews() {
        // Called while the fragment list is still empty, so getFragmentById returns null and any
        // remembered id other than the folder id is replaced. For example, lastPagerId 2 with
        // mediaPage IMAGE clears the state and sets 3; the folder call below then clears again and
        // sets 4.
        if (albumConfig.mediaPage == MediaType.ALL) {
            updateAlbumStatePager(ID_MENU_ALL);
        } else if (albumConfig.mediaPage == MediaType.VIDEO) {
            updateAlbumStatePager(ID_MENU_VIDEO);
        } else if (albumConfig.mediaPage == MediaType.IMAGE) {
            updateAlbumStatePager(ID_MENU_IMAGE);
        }
        // Ensures the list holds only the fragments added below before the adapter is built on it.
        fragments.clear();

        // 文件夹
        updateAlbumStatePager(ID_MENU_FOLDER);
        foldersFragment = FoldersFragment.newInstance(ID_MENU_FOLDER, albumConfig, folderOperateListener);
        foldersFragment.setQuestionListener(getQuestionListener());
        fragments.add(foldersFragment);

        MediaFragmentPagerAdapter mediaFragmentPagerAdapter = new MediaFragmentPagerAdapter(getSupportFragmentManager(), fragments);
        mediasPager.setAdapter(mediaFragmentPagerAdapter);
        // The pager does not save its own position; the page comes from curAlbumState.lastPagerId
        // instead.
        mediasPager.setSaveEnabled(false);

        // getMenuPositionById falls back to position 0 when no fragment has the remembered id.
        mediasPager.setCurrentItem(getMenuPositionById(curAlbumState.lastPagerId));

        // onSelectMedia runs after the fragments are added, so each one gets the media listener.
        findViewById(R.id.iv_back).setOnClickListener(v -> onBackPressed());
        ivFolder.setOnClickListener(v -> onClickFolderBtn());
        initTopMenus();
        onViewpagerChanged();
        onSelectMedia();
        onClickCameraMenus();
    }

    private void onClickCameraMenus() {
        // Uses the configured media type; ALL opens the photo/video chooser menu instead of the
        // camera.
        cameraIv.setOnClickListener(v -> {
            if (deniedPermission()) {
                onPermissionDenied();
                return;
            }
            MediasActivityPermissionsDispatcher.takePhotoWithPermissionCheck(MediasActivity.this, albumConfig.mediaType);
        });

        // Chooser entries force a single type, so takePhoto goes straight to openCamera.
        findViewById(R.id.tv_take_photo).setOnClickListener((View v) ->
                MediasActivityPermissionsDispatcher.takePhotoWithPermissionCheck(MediasActivity.this, MediaType.IMAGE));
        findViewById(R.id.tv_record_video).setOnClickListener(v ->
                MediasActivityPermissionsDispatcher.takePhotoWithPermissionCheck(MediasActivity.this, MediaType.VIDEO));

        findViewById(R.id.tv_menu_cancel).setOnClickListener(v -> changeCameraMenuVisibility(false));
        // Tapping the dimmed area around the menu closes it as well.
        cameraMenuLl.setOnClickListener(v -> changeCameraMenuVisibility(false));
    }

    /**
     * Entry point for the permission dispatcher once camera access is granted; a null type does
     * nothing, ALL shows the chooser, IMAGE and VIDEO launch the camera and hide the chooser.
     */
    protected void takePhoto(MediaType mediaType) {
        if (mediaType == null) {
            return;
        }
        switch (mediaType) {
            case ALL:
                changeCameraMenuVisibility(true);
                break;
            case IMAGE:
            case VIDEO:
                openCamera(mediaType);
                changeCameraMenuVisibility(false);
                break;
            default:
                break;
        }
    }

    private void changeCameraMenuVisibility(boolean isShow) {
        cameraMenuLl.setVisibility(isShow ? View.VISIBLE : View.GONE);
    }

    /**
     * Chooses the capture action, creates an output target, and starts the camera for a result;
     * any failure shows a toast and leaves cameraMediaPath unchanged.
     */
    public void openCamera(MediaType mediaType) {
        String action;
        Uri imageUri;
        File imageFile = null;
        if (mediaType == MediaType.IMAGE) {
            action = MediaStore.ACTION_IMAGE_CAPTURE;
        } else {
            action = MediaStore.ACTION_VIDEO_CAPTURE;
        }
        ComponentName componentName = null;
        // On Q and lower the intent is pinned to a system camera app and aborts with a toast if
        // none exists; on later versions componentName stays null and the system resolves the
        // intent.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) {
            componentName = findSystemCamera(action);
            if (componentName == null) {
                Toast.makeText(this, getString(R.string.album_camera_not_found), Toast.LENGTH_SHORT).show();
                return;
            }
        }
        // MediaStore mode gets a content Uri directly; file mode creates a file first and converts
        // it to a Uri.
        if (useAndroidQ) {
            if (mediaType == MediaType.IMAGE) {
                imageUri = AlbumFileUtil.createJpgByMediaStore(this);
            } else {
                imageUri = AlbumFileUtil.createMp4ByMediaStore(this);
            }
        } else {
            if (mediaType == MediaType.IMAGE) {
                imageFile = AlbumFileUtil.createAlbumJPG();
            } else if (mediaType == MediaType.VIDEO) {
                imageFile = AlbumFileUtil.createAlbumMP4();
            }
            imageUri = AlbumFileUtil.parseUri(this, imageFile);
        }
        if (imageUri == null) {
            Toast.makeText(this, getString(R.string.album_file_create_fail), Toast.LENGTH_SHORT).show();
            return;
        }
        try {
            Intent intent = new Intent(action);
            if (componentName != null) {
                intent.setComponent(componentName);
            }
            intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
            // Caps video recording at 300 seconds.
            intent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, 300);
            startActivityForResult(intent, CODE_REQUEST_CAMERA);
            // Recorded only after the launch succeeds: the file path in file mode, otherwise the
            // path queried from the MediaStore Uri.
            cameraMediaPath = imageFile != null ? imageFile.getPath() : AlbumFileUtil.queryUriPath(this, imageUri);
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, getString(R.string.album_open_camera_failed), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Returns true and finishes the selection when the captured file is among the loaded media;
     * returns false when no capture is pending, nothing was recorded, the list is null, or no path
     * matches.
     */
    private boolean checkCameraResult(List<AlbumMedia> allMedias) {
        if (!cameraResult || cameraMediaPath == null || allMedias == null) {
            return false;
        }
        for (AlbumMedia media : allMedias) {
            if (cameraMediaPath.equals(media.getPath())) {
                singleSelectFinish(media);
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the first activity owned by a system app, in the order queryIntentActivities reports
     * them, or null when there is none.
     */
    private ComponentName findSystemCamera(String action) {
        Intent intent = new Intent(action);
        PackageManager packageManager = getPackageManager();
        List<ResolveInfo> list = packageManager.queryIntentActivities(intent, 0);
        if (list != null && list.size() > 0) {
            for (ResolveInfo info : list) {
                if ((info.activityInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
                    return new ComponentName(info.activityInfo.packageName, info.activityInfo.name);
                }
            }
        }
        return null;
    }

    /**
     * Toggles the folder icon state and switches the pager to the folders page.
     */
    private void onClickFolderBtn() {
        ivFolder.setSelected(!ivFolder.isSelected());
        onSelectedTabMenu(ID_MENU_FOLDER);
    }

    private void initTopMenus() {
        updateSwitchMenusView();
        topMenusView.setMenuSelectListener((menuId) -> onSelectedTabMenu(menuId));
    }

    /**
     * The menus depend on the media type, with the folder menu always last; with type ALL the
     * order is all, video, image, folder, so the folder sits at index 3. The selected menu is the
     * position of the remembered page.
     */
    public void updateSwitchMenusView() {
        SwitchMenusView.MenusBuilder builder = new SwitchMenusView.MenusBuilder();
        if (albumConfig.mediaType == MediaType.IMAGE) {
            builder.addMenu(ID_MENU_IMAGE, R.drawable.album_icon_photo);
        } else if (albumConfig.mediaType == MediaType.VIDEO) {
            builder.addMenu(ID_MENU_VIDEO, R.drawable.album_icon_video);
        } else {
            builder.addMenu(ID_MENU_ALL, R.drawable.album_icon_all)
                    .addMenu(ID_MENU_VIDEO, R.drawable.album_icon_video)
                    .addMenu(ID_MENU_IMAGE, R.drawable.album_icon_photo);
        }
        builder.addMenu(ID_MENU_FOLDER, R.drawable.album_icon_more);
        topMenusView.setMenus(builder, getMenuPositionById(curAlbumState.lastPagerId));
    }

    /**
     * Replaces the remembered page only when it is not the folders page and no current fragment
     * has that id; the state is cleared only if the id actually changes.
     */
    private void updateAlbumStatePager(int pagerId) {
        if (curAlbumState != null) {
            if (curAlbumState.lastPagerId != ID_MENU_FOLDER && getFragmentById(curAlbumState.lastPagerId) == null) {
                if (curAlbumState.lastPagerId != pagerId) {
                    curAlbumState.clear();
                }
                curAlbumState.lastPagerId = pagerId;
            }
        }
    }

    /**
     * Counts positions up to the fragment whose id matches menuId; if none matches, position ends
     * at the list size.
     */
    private void onSelectedTabMenu(int menuId) {
        int position = 0;
        for (BaseFragment fragment : fragments) {
            if (fragment.getFragmentId() == menuId) {
                break;
            }
            position++;
        }

        // Computed before switching, so the folders fragment learns whether the page really
        // changed.
        boolean selectAnother = position != mediasPager.getCurrentItem();
        mediasPager.setCurrentItem(position);
        if (menuId == ID_MENU_FOLDER && foldersFragment != null) {
            foldersFragment.onPagerSelect(selectAnother);
        }
    }

    private void onSelectMedia() {
        for (BaseFragment fragment : fragments) {
            fragment.setMediaListListener(mediaListListener);
        }
    }

    /**
     * Returns 0 when no fragment has the id, so an unknown remembered page opens the first page.
     */
    private int getMenuPositionById(int id) {
        for (int i = 0; i < fragments.size(); i++) {
            if (id == fragments.get(i).fragmentId) {
                return i;
            }
        }
        return 0;
    }

    private void onViewpagerChanged() {
        mediasPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {
                // Any drag or settle notifies the folders fragment that the pager is moving.
                if (state != ViewPager.SCROLL_STATE_IDLE) {
                    if (foldersFragment != null) {
                        foldersFragment.onPagerScrolling();
                    }
                }
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                if (fragments.get(position) == foldersFragment) {
                    foldersFragment.setScrollingHide();
                }
            }

            @Override
            public void onPageSelected(int position) {
                BaseFragment fragment = fragments.get(position);
                topMenusView.select(position);
                // Switching pages drops the previous page's scroll and folder info and records the
                // new page id.
                curAlbumState.clear();
                curAlbumState.lastPagerId = fragment.fragmentId;
                fragment.checkUpdateMediasThumbnail();
                if (fragment == foldersFragment) {
                    foldersFragment.onScrollSelect();
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        release();
        super.onDestroy();
    }

    private void release() {
        showLoadingDialog(false);
        for (BaseFragment fragment : fragments) {
            fragment.release();
        }
    }

    public boolean isUsedCamera() {
        return usedCamera;
    }

    protected FoldersFragment.QuestionListener getQuestionListener() {
        return null;
    }

    public RelativeLayout getContentView() {
        return contentView;
    }

    /**
     * The loader is built once with localized names for the synthetic folders and reused on later
     * loads, such as the reload after a capture.
     */
    void loadData() {
        if (mediaLoader == null) {
            mediaLoader = new AlbumMediaLoader();
            mediaLoader.setAllFolderName(getString(R.string.album_all));
            mediaLoader.setAllVideoFolderName(getString(R.string.album_all_videos));
            mediaLoader.setAllImageFolderName(getString(R.string.album_all_images));
        }
        // A snapshot taken before loading, since onMediasLoaded overwrites mediaFileCount and
        // resumeState must compare against the old count.
        final AlbumState state = curAlbumState.copyInstance();
        loaderRunOn(() -> {
            // Blocking query, run on the thread that loaderRunOn starts.
            final MediasBundle result = mediaLoader.loadSyn(getApplicationContext(), albumConfig.mediaType);
            if (isDestroyed() || isFinishing()) {
                return;
            }
            // Called on the worker thread, so overrides must not touch views.
            onFoldersLoaded(result);
            runOnUiThread(() -> {
                if (isDestroyed() || isFinishing()) {
                    return;
                }
                // A matched capture finishes the selection, and the pages are not filled.
                if (checkCameraResult(result.allMedias)) {
                    return;
                }
                onMediasLoaded(result);
                resumeState(state, result.allMedias.size());
                showLoadingDialog(false);
            });
        });
    }

    protected void onFoldersLoaded(MediasBundle bundle) {
    }

    /**
     * Records the media count, then gives each fragment its list by id. The folders page gets a
     * synthetic first folder holding every item of the configured type, with the first image as
     * cover and counts summed over all folders. For example, folders with 3 and 5 images and extra
     * counts 1 and 0 give imageNum 8 and extraMediaCount 1.
     */
    protected void onMediasLoaded(MediasBundle mediaBundle) {
        curAlbumState.mediaFileCount = mediaBundle.allMedias.size();
        for (BaseFragment fragment : fragments) {
            if (fragment.getFragmentId() == ID_MENU_ALL) {
                fragment.setMedias(mediaBundle.allMedias);
            } else if (fragment.getFragmentId() == ID_MENU_VIDEO) {
                fragment.setMedias(mediaBundle.videoMedias);
            } else if (fragment.getFragmentId() == ID_MENU_IMAGE) {
                fragment.setMedias(mediaBundle.imageMedias);
            } else if (fragment.getFragmentId() == ID_MENU_FOLDER) {
                List<MediaFolder> folders = new ArrayList<>();
                MediaFolder pFolder = new MediaFolder();
                if (albumConfig.mediaType == MediaType.ALL) {
                    pFolder.addAllImage(mediaBundle.allMedias);
                } else if (albumConfig.mediaType == MediaType.VIDEO) {
                    pFolder.addAllImage(mediaBundle.videoMedias);
                } else {
                    pFolder.addAllImage(mediaBundle.imageMedias);
                }
                pFolder.setName(getString(R.string.Album));

                if (mediaBundle.imageMedias.size() != 0) {
                    AlbumMedia media = mediaBundle.imageMedias.get(0);
                    pFolder.setFirstImagePath(media.getPath());
                    pFolder.setFirstImageUri(media.getUri());
                }
                int extraCount = 0;
                int size = 0;
                for (MediaFolder mediaFolder : mediaBundle.allMediaFolders) {
                    extraCount += mediaFolder.getExtraMediaCount();
                    size += mediaFolder.getImages().size();
                }
                pFolder.setExtraMediaCount(extraCount);
                pFolder.setImageNum(size);
                folders.add(pFolder);
                folders.addAll(mediaBundle.allMediaFolders);
                ((FoldersFragment) fragment).setFolders(folders);
            }
        }
    }

    /**
     * Restores nothing when no page was remembered or the count changed; for example a saved count
     * of 120 against 121 after a capture skips the restore. Otherwise the mask covers the content
     * until the fragment reports it has restored, or at once if the fragment is missing.
     */
    protected void resumeState(AlbumState albumState, int mediaFileCount) {
        if (albumState.lastPagerId < 0 || albumState.mediaFileCount != mediaFileCount) {
            return;
        }
        showLayoutMask(true);
        // Runs 20 ms later through the pager's message queue, and checks again that the activity
        // is still alive.
        mediasPager.postDelayed(() -> {
            if (isDestroyed() || isFinishing()) {
                return;
            }
            BaseFragment baseFragment = getFragmentById(albumState.lastPagerId);
            if (baseFragment != null) {
                baseFragment.resumeState(albumState, () -> showLayoutMask(false));
            } else {
                showLayoutMask(false);
            }
        }, 20);
    }

    /**
     * Starts a new thread for each call and ignores null; subclasses can override this to run
     * loads elsewhere.
     */
    protected void loaderRunOn(Runnable runnable) {
        if (runnable != null) {
            new Thread(runnable).start();
        }
    }

    /**
     * Fills in size and orientation on a worker thread, then runs the callback on that same
     * thread, not the UI thread.
     */
    private void checkMediaInfo(AlbumMedia media, Runnable runnable) {
        loaderRunOn(() -> {
            if (media.isVideo()) {
                checkVideoInfo(media);
            } else {
                checkImageInfo(media);
            }
            if (runnable != null) {
                runnable.run();
            }
        });
    }

    /**
     * Reads width, height and rotation from the file's metadata; any failure is printed and leaves
     * the fields as set up to that point.
     */
    private void checkVideoInfo(AlbumMedia media) {
        MediaMetadataRetriever mmr = null;
        try {
            mmr = new MediaMetadataRetriever();
            mmr.setDataSource(media.getPath());
            media.width = Integer.parseInt(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
            media.height = Integer.parseInt(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
            String rotation = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
            int videoRotation = rotation != null ? Integer.parseInt(rotation) : 0;
            // A 90 or 270 degree rotation swaps the sides, so 1920x1080 with rotation 90 becomes
            // 1080x1920.
            if (videoRotation % 180 != 0) {
                int temp = media.width;
                media.width = media.height;
                media.height = temp;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (mmr != null) {
                mmr.release();
            }
        }
    }

    /**
     * Decodes only the image bounds through the utility and stores the rotation degree read from
     * the file.
     */
    private void checkImageInfo(AlbumMedia media) {
        Size size = AlbumMediaUtil.decodeImageSize(media.getPath());
        media.width = size.getWidth();
        media.height = size.getHeight();
        media.orientation = AlbumMediaUtil.readImageDegree(media.getPath());
    }

    /**
     * 展示隐藏中间白色蒙版，用来妆遮挡布局
     */
    private void showLayoutMask(boolean visibility) {
        if (visibility) {
            maskView.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE rather than GONE keeps the mask's space in the layout.
            maskView.setVisibility(View.INVISIBLE);
        }
    }

    //转到预览界面
    private void toPreview(AlbumMedia media, View view) {
        if (media == null) {
            return;
        }

        // Size and orientation are filled in first so the preview receives them inside the media
        // extra; the launch then hops to the UI thread for the shared-element transition.
        checkMediaInfo(media, () -> {
            if (isFinishing() || isDestroyed()) {
                return;
            }
            runOnUiThread(() -> {
                ActivityOptionsCompat compat = ActivityOptionsCompat.makeSceneTransitionAnimation(MediasActivity.this,
                        view, getString(R.string.preview_transition));
                Intent intent = new Intent(MediasActivity.this, PreviewActivity.class);
                intent.putExtra("media", media);
                ContextCompat.startActivity(MediasActivity.this, intent, compat.toBundle());
            });
        });
    }

    /**
     * Passes the version string and tip text id to every folders fragment in the list.
     */
    protected void setUseAndroidQVersion(String useAndroidQVersion, int tipTitleId) {
        for (BaseFragment fragment : fragments) {
            if (fragment instanceof FoldersFragment) {
                FoldersFragment foldersFragment = (FoldersFragment) fragment;
                foldersFragment.setAndroidQTipResId(tipTitleId);
                ((FoldersFragment) fragment).setUseAndroidQVersion(useAndroidQVersion);
            }
        }
    }

    //根据配置进行最终的返回
    private void singleSelectFinish(AlbumMedia media) {
        // Drops a second selection within one second, so taps at t and t+400 ms finish only once.
        if (System.currentTimeMillis() - lastSelectTime < 1000) {
            return;
        }
        lastSelectTime = System.currentTimeMillis();
        // forResult returns the item to the caller; otherwise the subclass hook handles it.
        if (albumConfig.forResult) {
            onSingleResult(media);
        } else {
            onSingleSelectFinish(media);
        }
    }

    protected void onSingleSelectFinish(AlbumMedia media) {

    }

    /**
     * Returns the single item under the "medias" extra and closes the activity.
     */
    protected void onSingleResult(AlbumMedia media) {
        Intent intent = new Intent();
        intent.putExtra("medias", media);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    /**
     * A dialog is created on each show after a hide, because hiding dismisses it and drops the
     * reference; hiding with no dialog does nothing.
     */
    protected void showLoadingDialog(boolean show) {
        if (show && loadingDialog == null) {
            loadingDialog = new LoadingDialog(this);
        }
        if (show) {
            loadingDialog.show();
        } else if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }

    private boolean checkHasReadPermission() {
        // Returns false below M, so on those versions loading always goes through the permission
        // dispatcher.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                PermissionChecker.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * 根据文件夹展开状态，更新“更多”菜单图标
     */
    private void updateMoreDrawable(int status) {
        // Status 1 means the folder list is unfolded, 2 folded, anything else resets to the plain
        // icon; the menu is addressed by position 3.
        int drawable = 0;
        switch (status) {
            case 1:
                drawable = R.drawable.alubm_icon_more_selected_unfold;
                break;
            case 2:
                drawable = R.drawable.alubm_icon_more_selected_fold;
                break;
            default:
                drawable = R.drawable.album_icon_more;
                break;
        }
        topMenusView.updateMenuDrawable(3, drawable);
    }

    /**
     * Empty hooks for subclasses to react to permission outcomes.
     */
    public void onPermissionDenied() {
    }

    public void onPermissionNeverAsk() {
    }

    //存储权限申请返回
    @Override
    @SuppressLint("NeedOnRequestPermissionsResult")
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The dispatcher resumes loadData or takePhoto once the requested permission is granted.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // NOTE: delegate the permission handling to generated method
        MediasActivityPermissionsDispatcher.onRequestPermissionsResult(this, requestCode, grantResults);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private void resetBannerAdView() {
        ViewGroup.LayoutParams adParams = adLayout.getLayoutParams();
        adParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        adLayout.setLayoutParams(adParams);
    }

    //相机返回
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A successful capture marks the camera as used, scans the new file, then reloads through
        // the dispatcher on the UI thread; any other result in MediaStore mode deletes the entry
        // created for the capture.
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK && requestCode == CODE_REQUEST_CAMERA) {
            usedCamera = true;
            cameraResult = true;
            AlbumFileUtil.scanPath(this, cameraMediaPath, () -> {
                if (!isDestroyed() && !isFinishing()) {
                    runOnUiThread(() -> MediasActivityPermissionsDispatcher.loadDataWithPermissionCheck(MediasActivity.this));
                }
            });
        } else {
            if (cameraMediaPath != null && useAndroidQ) {
                AlbumFileUtil.deleteFileByMediaStore(this, cameraMediaPath);
            }
        }
    }

    /**
     * 根据Fragment Id返回对应的Fragment实例
     *
     * @param id fragment id
     * @return fragment实例
     */
    private BaseFragment getFragmentById(int id) {
        // Returns null when no fragment has the id; callers check for it before use.
        for (int i = 0; i < fragments.size(); i++) {
            if (id == fragments.get(i).fragmentId) {
                return fragments.get(i);
            }
        }
        return null;
    }

    /**
     * 根据position返回对应的Fragment实例
     *
     * @param position 当前在viewpager中的position
     * @return fragment实例
     */
    private BaseFragment getFragment(int position) {
        if (position < 0 || position > fragments.size() - 1) {
            return null;
        }
        return fragments.get(position);
    }
}
