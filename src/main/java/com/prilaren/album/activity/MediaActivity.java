/*
 * Lets the user browse device images and videos in a paged view and pick one or several, returning
 * them under a "medias" result extra when the config asks for a result. onCreate reads the
 * AlbumConfig, looks up the AlbumState shared per stateId, builds the views and calls loadData.
 * loadData queries media on a new thread and hands the bundle back to the UI thread, which fills
 * the fragments and restores the last page and scroll position. After a camera capture the file is
 * rescanned and the media reloaded, and if the captured file is among the results, selection
 * finishes at once. A mask view hides the list until the restore completes.
 */
package com.prilaren.album.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.ArrayMap;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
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
import com.prilaren.album.util.AlbumFileUtil;
import com.prilaren.album.util.AlbumMediaLoader;
import com.prilaren.album.view.AlbumMultiSelectView;
import com.prilaren.album.view.CustomViewPager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MediaActivity extends BannerAdActivity {

    /**
     * Fragment ids: each fragment reports one of these from getFragmentId, and they are also what
     * AlbumState saves as lastPagerId.
     */
    private static final int ID_MENU_ALL = 1;
    private static final int ID_MENU_VIDEO = 2;
    private static final int ID_MENU_IMAGE = 3;
    private static final int ID_MENU_FOLDER = 4;

    /**
     * Static, so saved states outlive a single activity instance: reopening with the same
     * albumConfig.stateId reuses the same AlbumState and returns to its last page and scroll
     * position. Entries stay until clearAlbumState is called.
     */
    private static final Map<Integer, AlbumState> STATE_MAP = new ArrayMap<>(2);

    private static final int REQ_CODE_CAMERA = 1;

    private RelativeLayout rootView;
    private ImageView ivBack;
    private CustomViewPager vpMedia;
    private TextView tvFolderName;
    private ImageView ivFolder;
    private RelativeLayout adLayout;
    public AlbumMultiSelectView multiSelectView;
    private View maskView;

    public AlbumConfig albumConfig;
    /**
     * Medias to preselect in the multi-select bar. They are read once in initMultiSelect, so this
     * must be set before that runs.
     */
    public ArrayList<AlbumMedia> multiSelectMediasRestored;
    private AlbumState curAlbumState;
    private final List<BaseFragment> fragments = new ArrayList<>(4);
    private FolderFragment folderFragment;

    /**
     * cameraResult and usedCamera are set only in onActivityResult after a successful camera
     * request. cameraMediaPath must hold the capture's file path, which is matched against the
     * loaded medias.
     */
    private boolean cameraResult;
    private boolean usedCamera;
    private String cameraMediaPath;

    /**
     * Time of the last accepted single selection, which singleSelectFinish uses to drop taps that
     * come within 1000 ms.
     */
    private long lastSelectTime;

    private AlbumMediaLoader mediaLoader;

    /**
     * Hook called in onCreate after the state lookup. Returning false stops onCreate before any
     * views, listeners or loading are set up.
     */
    public boolean checkRestoreInstanceState(Bundle savedInstanceState) {
        return true;
    }

    public boolean deniedPermission() {
        return false;
    }

    /**
     * Multi-select result path used when forResult is set: the list goes back under the "medias"
     * key and the activity closes.
     */
    public void onMultiSelectResult(ArrayList<AlbumMedia> list) {
        Intent intent = new Intent();
        intent.putParcelableArrayListExtra("medias", list);
        setResult(RESULT_OK, intent);
        finish();
    }

    public void onMultiSelectFinish(List<AlbumMedia> list) {

    }

    public void onSingleSelectFinish(AlbumMedia mediaFile) {

    }

    public void onSingleResult(AlbumMedia mediaFile) {
        Intent intent = new Intent();
        intent.putExtra("medias", mediaFile);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Called on the loader thread before the UI update is posted, so an override must not touch
     * views directly.
     */
    public void onFoldersLoaded(MediasBundle bundle) {

    }

    /**
     * Runs on the UI thread. Each fragment gets the list that matches its id. The folder fragment
     * gets a synthetic first folder, named by R.string.Album and holding all medias of the
     * configured type, followed by the loader's folders.
     */
    public void onMediasLoaded(MediasBundle bundle) {
        // Overwrites the shared count. loadData copied the previous value beforehand so that
        // resumeState can compare the old and new totals.
        curAlbumState.mediaFileCount = bundle.allMedias.size();

        for (BaseFragment fragment : fragments) {
            if (fragment.getFragmentId() == ID_MENU_ALL) {
                fragment.setMedias(bundle.allMedias);
            } else if (fragment.getFragmentId() == ID_MENU_VIDEO) {
                fragment.setMedias(bundle.videoMedias);
            } else if (fragment.getFragmentId() == ID_MENU_IMAGE) {
                fragment.setMedias(bundle.imageMedias);
            } else if (fragment.getFragmentId() == ID_MENU_FOLDER) {
                List<MediaFolder> folders = new ArrayList<>();
                MediaFolder firstFolder = new MediaFolder();
                if (albumConfig.mediaType == MediaType.ALL) {
                    firstFolder.addAllImage(bundle.allMedias);
                } else if (albumConfig.mediaType == MediaType.VIDEO) {
                    firstFolder.addAllImage(bundle.videoMedias);
                } else {
                    firstFolder.addAllImage(bundle.imageMedias);
                }
                firstFolder.setName(getString(R.string.Album));
                // The synthetic folder's cover comes from the first image, so with no images it is
                // left unset.
                if (bundle.imageMedias.size() != 0) {
                    AlbumMedia file = bundle.imageMedias.get(0);
                    firstFolder.setFirstImagePath(file.getPath());
                    firstFolder.setFirstImageUri(file.getUri());
                }
                // Counts are summed over every loader folder; for example, folders with 10 and 5
                // images give imageNum 15.
                int extraMediaCount = 0;
                int imageNum = 0;
                for (MediaFolder folder : bundle.allMediaFolders) {
                    extraMediaCount += folder.getExtraMediaCount();
                    imageNum += folder.getImages().size();
                }
                firstFolder.setExtraMediaCount(extraMediaCount);
                firstFolder.setImageNum(imageNum);
                folders.add(firstFolder);
                folders.addAll(bundle.allMediaFolders);
                ((FolderFragment) fragment).setFolders(folders);
            }
        }

    }

    public void showLoadingDialog(boolean show) {

    }

    /**
     * With loadFromDisk false, the query is skipped and an empty MediasBundle is used, which lets
     * the UI build before storage permission is granted.
     */
    public void loadData(boolean loadFromDisk) {
        // Created once per activity and reused by later reloads, such as the one after a camera
        // capture.
        if (mediaLoader == null) {
            mediaLoader = new AlbumMediaLoader();
            mediaLoader.setAllFolderName(getString(R.string.album_all));
            mediaLoader.setAllVideoFolderName(getString(R.string.album_all_videos));
            mediaLoader.setAllImageFolderName(getString(R.string.album_all_images));
        }

        // Snapshot taken before loading, because onMediasLoaded overwrites mediaFileCount and
        // resumeState needs the old values.
        AlbumState restoreState = curAlbumState.copyInstance();
        // The mask stays visible until resumeState has finished restoring the scroll position.
        showLayoutMask(true);
        loaderRunOn(() -> {

            MediasBundle bundle;
            if (loadFromDisk) {
                bundle = mediaLoader.loadSyn(getApplicationContext(), albumConfig.mediaType);
            } else {
                bundle = new MediasBundle();
            }

            // The query can outlast the activity, so results are dropped once it is finishing or
            // destroyed. The check runs again on the UI thread for the same reason.
            if (isDestroyed() || isFinishing()) return;
            onFoldersLoaded(bundle);

            runOnUiThread(() -> {
                if (isDestroyed() || isFinishing()) return;
                // a freshly captured camera media finishes the selection directly
                if (checkCameraResult(bundle.allMedias)) return;
                onMediasLoaded(bundle);
                resumeState(restoreState, bundle.allMedias.size());
                showLoadingDialog(false);
            });

        });
    }

    /**
     * Each call starts a fresh plain thread; a null runnable is ignored.
     */
    public void loaderRunOn(Runnable runnable) {
        if (runnable == null) return;
        new Thread(runnable).start();
    }

    /**
     * Returns true only after a successful camera return with a path set, and only when a loaded
     * media has exactly that path. In that case it finishes single selection, and the caller skips
     * filling the fragments.
     */
    private boolean checkCameraResult(List<AlbumMedia> allMedias) {
        if (cameraResult && cameraMediaPath != null) {
            if (allMedias != null) {
                for (AlbumMedia mediaFile : allMedias) {
                    if (cameraMediaPath.equals(mediaFile.getPath())) {
                        singleSelectFinish(mediaFile);
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private void showLayoutMask(boolean show) {
        if (show) maskView.setVisibility(View.VISIBLE);
        else maskView.setVisibility(View.INVISIBLE);
    }

    /**
     * Drops every saved state, so the next launch for any stateId starts from defaults.
     */
    public static void clearAlbumState() {
        STATE_MAP.clear();
    }

    public static void clearAlbumState(int stateId) {
        STATE_MAP.remove(stateId);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.album_activity_media);
        getWindow().setBackgroundDrawable(null);

        // A missing config falls back to the default instance, so albumConfig is non-null from
        // here on.
        albumConfig = getIntent().getParcelableExtra("albumConfig");
        if (albumConfig == null) {
            albumConfig = AlbumConfig.getDefaultInstance();
        }
        curAlbumState = STATE_MAP.get(albumConfig.stateId);
        if (curAlbumState == null) {
            curAlbumState = new AlbumState();
            STATE_MAP.put(albumConfig.stateId, curAlbumState);
        }

        if (!checkRestoreInstanceState(savedInstanceState)) return;

        initViews();
        initListener();

        // If permission is still missing, an empty load first builds the UI, and then the
        // dispatcher requests permission and loads from disk only once it is granted. If
        // permission is already held, or the device is below Android M, it loads from disk
        // directly.
        if (albumConfig.requestPermission) {
            if (checkToRequestPermission()) {
                loadData(false);
                MediaActivityPermissionsDispatcher.loadDataWithPermissionCheck(this, true);
            } else {
                loadData(true);
            }
        } else {
            loadData(true);
        }

    }

    /**
     * True when a runtime request is needed, meaning API 23 or higher with read-storage permission
     * not granted.
     */
    private boolean checkToRequestPermission() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return false;
        }
        return ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public void onDestroy() {
        release();
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // After a capture, the file is scanned into the media store first, so the reload that
        // follows can find it and checkCameraResult can finish with it.
        if (resultCode == RESULT_OK) {
            if (requestCode == REQ_CODE_CAMERA) {
                usedCamera = true;
                cameraResult = true;

                AlbumFileUtil.scanPath(this, cameraMediaPath, () -> {
                    if (isDestroyed() || isFinishing()) return;
                    runOnUiThread(() -> MediaActivityPermissionsDispatcher.loadDataWithPermissionCheck(this, true));
                });

            }
        }

    }

    public RelativeLayout getRootView() {
        return rootView;
    }

    public void onShowToast(String tip) {
        Toast toast = Toast.makeText(this, tip, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    /**
     * Debounce: for example, a selection at 5000 ms followed by one at 5600 ms drops the second.
     * lastSelectTime is updated only for accepted selections.
     */
    private void singleSelectFinish(AlbumMedia mediaFile) {
        if (System.currentTimeMillis() - lastSelectTime < 1000) {
            return;
        }
        lastSelectTime = System.currentTimeMillis();
        if (albumConfig.forResult) {
            onSingleResult(mediaFile);
        } else {
            onSingleSelectFinish(mediaFile);
        }
    }

    private void initViews() {
        rootView = findViewById(R.id.rootView);
        ivBack = findViewById(R.id.ivBack);
        vpMedia = findViewById(R.id.vpMedia);
        tvFolderName = findViewById(R.id.tvFolderName);
        ivFolder = findViewById(R.id.ivFolder);
        adLayout = findViewById(R.id.ad_layout);
        maskView = findViewById(R.id.maskView);

        showLoadingDialog(true);

        // Picks the start page from the config's mediaPage. updateAlbumStatePager replaces the
        // saved id only when it is not the folder page and no fragment currently holds it.
        if (albumConfig.mediaPage == MediaType.ALL) {
            updateAlbumStatePager(ID_MENU_ALL);
        } else if (albumConfig.mediaPage == MediaType.VIDEO) {
            updateAlbumStatePager(ID_MENU_VIDEO);
        } else if (albumConfig.mediaPage == MediaType.IMAGE) {
            updateAlbumStatePager(ID_MENU_IMAGE);
        }

        // The pager ends up holding only the folder fragment, so page index 0 is the folder page.
        fragments.clear();
        updateAlbumStatePager(ID_MENU_FOLDER);
        folderFragment = FolderFragment.newInstance(ID_MENU_FOLDER, albumConfig, folderOperateListener);
        fragments.add(folderFragment);

        MediaFragmentPagerAdapter pagerAdapter = new MediaFragmentPagerAdapter(getSupportFragmentManager(), fragments);
        vpMedia.setAdapter(pagerAdapter);
        // The system does not save the pager's state; its position comes from the shared
        // AlbumState instead, and unknown ids map to position 0.
        vpMedia.setSaveEnabled(false);
        vpMedia.setCurrentItem(getMenuPositionById(curAlbumState.lastPagerId));

        initVp();
        initMultiSelect();
        onSelectMedia();
    }

    private void initMultiSelect() {
        // Single-select mode has no bottom bar, and multiSelectView stays null.
        if (albumConfig.singleSelect) return;

        multiSelectView = new AlbumMultiSelectView(this,
                albumConfig.minSelectPhoto,
                albumConfig.maxSelectPhoto,
                albumConfig.useAndroidQ);
        multiSelectView.setSelectListener(new AlbumMultiSelectView.MultiSelectListener() {
            @Override
            public void onStart(ArrayList<AlbumMedia> list) {
                if (albumConfig.forResult) {
                    onMultiSelectResult(list);
                } else {
                    onMultiSelectFinish(list);
                }
            }

            @Override
            public void onShowToast(String tip) {
                MediaActivity.this.onShowToast(tip);
            }
        });
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Aligns the bar with the pager's bottom edge so that it overlays the list.
        layoutParams.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.vpMedia);
        multiSelectView.setLayoutParams(layoutParams);
        rootView.addView(multiSelectView);

        if (multiSelectMediasRestored != null && !multiSelectMediasRestored.isEmpty()) {
            multiSelectView.addSelectMedias(multiSelectMediasRestored);
        }

        // The bar's height is known only after layout, so the padding is applied in a posted task.
        // Each fragment then pads its list by that height so the last rows are not hidden.
        multiSelectView.post(() -> {
            for (BaseFragment fragment : fragments) {
                fragment.setPaddingBottom(multiSelectView.getHeight());
            }
        });
    }


    /**
     * Shared by every fragment through onSelectMedia. It records the scroll position into the
     * shared state and routes taps to single or multi selection.
     */
    private final BaseFragment.MediaListListener mediaListListener = new BaseFragment.MediaListListener() {

        @Override
        public void onScroll(int visibilityPosition, int positionOffset) {
            curAlbumState.visibilityPosition = visibilityPosition;
            curAlbumState.positionOffset = positionOffset;
        }

        @Override
        public void onSelected(int position, AlbumMedia mediaFile, View view) {
            if (albumConfig.singleSelect) {
                singleSelectFinish(mediaFile);
                return;
            }
            if (multiSelectView != null) {
                multiSelectView.addSelectMedia(mediaFile);
            }
        }

        @Override
        public void onPreview(int position, AlbumMedia mediaFile, View view) {
        }

    };

    private void onSelectMedia() {
        for (BaseFragment fragment : fragments) {
            fragment.setMediaListListener(mediaListListener);
        }
    }

    private final FolderFragment.FolderPagerListener folderOperateListener = new FolderFragment.FolderPagerListener() {
        @Override
        public void onFolderSelect(MediaFolder folder, boolean byClick) {
            tvFolderName.setText(folder.getName());
            curAlbumState.lastFolderName = folder.getName();
            // Selecting a folder by click resets the saved scroll, so the new folder opens at the
            // top.
            if (byClick) {
                curAlbumState.visibilityPosition = 0;
                curAlbumState.positionOffset = 0;
            }
        }

        @Override
        public void onFoldersVisibilityChanged(boolean visible) {
            if (visible) {
                curAlbumState.lastFolderName = folderFragment.getCurFolderName();
            }
            ivFolder.setSelected(visible);
        }
    };


    private void initListener() {
        ivBack.setOnClickListener(view -> onBackPressed());
        ivFolder.setOnClickListener(view -> onClickFolderBtn());
    }

    private void onClickFolderBtn() {
        ivFolder.setSelected(!ivFolder.isSelected());
        onSelectedTabMenu(ID_MENU_FOLDER);
    }

    /**
     * position is the index of the first fragment with the given id, or fragments.size() if none
     * matches. scroll tells the folder fragment whether the page actually changed.
     */
    private void onSelectedTabMenu(int id) {
        int position = 0;
        for (BaseFragment fragment : fragments) {
            if (id == fragment.getFragmentId()) {
                break;
            } else {
                position++;
            }
        }
        boolean scroll = position != vpMedia.getCurrentItem();
        vpMedia.setCurrentItem(position);

        if (id == ID_MENU_FOLDER && folderFragment != null) {
            folderFragment.onPagerSelect(scroll);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    private void release() {
        showLoadingDialog(false);

        for (BaseFragment fragment : fragments) {
            fragment.release();
        }
    }

    private void initVp() {
        vpMedia.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // Looks up fragments by pager position, so the list and the adapter must stay in
                // the same order.
                BaseFragment curFragment = fragments.get(position);
                if (curFragment == folderFragment) {
                    folderFragment.setScrollingHide();
                }
            }

            @Override
            public void onPageSelected(int position) {
                BaseFragment curFragment = fragments.get(position);

                // Switching pages discards the saved scroll position and folder name, then records
                // the new page id.
                curAlbumState.clear();
                curAlbumState.lastPagerId = curFragment.getFragmentId();

                curFragment.checkUpdateMediasThumbnail();
                if (curFragment == folderFragment) {
                    folderFragment.onScrollSelect();
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                if (state != ViewPager.SCROLL_STATE_IDLE) {
                    if (folderFragment != null) folderFragment.onPagerScrolling();
                }
            }
        });
    }

    /**
     * Does nothing when there is no state, when the saved page is the folder page, or when the
     * saved id already names a fragment. Otherwise it stores id, clearing the saved scroll when id
     * differs from the old value.
     */
    private void updateAlbumStatePager(int id) {
        if (curAlbumState != null) {
            if (curAlbumState.lastPagerId != ID_MENU_FOLDER
                    && getFragmentById(curAlbumState.lastPagerId) == null) {
                if (curAlbumState.lastPagerId != id) curAlbumState.clear();
                curAlbumState.lastPagerId = id;
            }
        }
    }

    /**
     * Linear search that returns 0 when no fragment has the id.
     */
    private int getMenuPositionById(int id) {
        for (int i = 0; i < fragments.size(); i++) {
            if (id == fragments.get(i).getFragmentId()) {
                return i;
            }
        }
        return 0;
    }

    private BaseFragment getFragmentById(int id) {
        for (int i = 0; i < fragments.size(); i++) {
            if (id == fragments.get(i).getFragmentId()) {
                return fragments.get(i);
            }
        }
        return null;
    }

    @SuppressLint("NeedOnRequestPermissionsResult")
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        MediaActivityPermissionsDispatcher.onRequestPermissionsResult(this, requestCode, grantResults);
    }

    public boolean isUsedCamera() {
        return usedCamera;
    }

    /**
     * Restores only when a page was saved (lastPagerId >= 0) and the media count is unchanged. For
     * example, 120 medias before and 120 now restores; 121 after a new photo skips the restore and
     * just hides the mask. Every path ends by hiding the mask, and the 20 ms delays let the pager
     * and list lay out first.
     */
    public void resumeState(AlbumState albumState, int prevMediaCount) {
        if (albumState.lastPagerId >= 0 && albumState.mediaFileCount == prevMediaCount) {
            vpMedia.postDelayed(() -> {
                if (isDestroyed() || isFinishing()) return;
                BaseFragment fragment = getFragmentById(albumState.lastPagerId);
                if (fragment != null) {
                    fragment.resumeState(albumState, () -> rootView.postDelayed(() -> {
                        if (isDestroyed() || isFinishing()) return;
                        showLayoutMask(false);
                    }, 20));
                } else {
                    showLayoutMask(false);
                }
            }, 20);
        } else {
            showLayoutMask(false);
        }
    }
}
