/*
 * Adds a folder chooser over the media grid: the inflated layout holds a vertical folder list
 * inside a panel, plus the grid. Choosing a folder, whether by the user or through the adapter's
 * callSelectPosition/callSelectItem, runs one callback. That callback loads the folder's images,
 * records curFolder, hides the panel for user picks, informs FolderPagerListener and scrolls to
 * the top. The first folder shown is chosen in priority order: a pending saved folder name, then
 * the current folder again after a reload, then the first phone folder. Panel changes are reported
 * as shown only while the panel is on screen and the fragment is visible.
 */
package com.prilaren.album.activity;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.prilaren.album.R;
import com.prilaren.album.adapter.FolderAdapter;
import com.prilaren.album.adapter.MediaAdapter;
import com.prilaren.album.bean.AlbumConfig;
import com.prilaren.album.bean.AlbumState;
import com.prilaren.album.bean.MediaFolder;
import com.prilaren.album.util.AlbumAnimUtil;
import com.prilaren.album.util.AlbumPxUtil;
import com.prilaren.album.util.AlbumSystemUtil;
import com.prilaren.album.view.SmartRecyclerView;
import com.prilaren.album.view.SpaceItemDecoration;

import java.util.List;

/**
 * 相册页面的列表Fragment<br>
 */

public class FolderFragment extends BaseFragment {

    /**
     * Inflated once; later onCreateView calls return this same tree.
     */
    private View contentView;
    private SmartRecyclerView rvFolders;
    private LinearLayout foldersPanel;

    private FolderAdapter folderAdapter;
    private FolderPagerListener folderPagerListener;

    private List<MediaFolder> folders;
    /**
     * Null until the first selection; onFirstShow treats non-null as already chosen.
     */
    private MediaFolder curFolder;
    /**
     * 页面滑动时隐藏文件夹面板
     */
    private boolean scrollingHide = false;

    /**
     * The listener setter is private, so this factory is the only way to supply one.
     */
    public static FolderFragment newInstance(int id, AlbumConfig config, FolderPagerListener listener) {
        FolderFragment fragment = new FolderFragment();
        fragment.setAlbumConfig(config);
        fragment.setFragmentId(id);
        fragment.setFolderPagerListener(listener);

        return fragment;
    }

    @Deprecated
    public FolderFragment() {
    }

    private void notifyFoldersVisibility() {
        if (folderPagerListener != null && foldersPanel != null) {
            // isShown is true only if the panel and all its ancestors are visible.
            folderPagerListener.onFoldersVisibilityChanged(foldersPanel.isShown() && isVisible());
        }
    }

    /**
     * 首次显示时选中手机相册文件夹
     */
    private void onFirstShow() {
        if (folders == null || folderAdapter == null) {
            return;
        }
        if (curFolder != null) {
            return;
        }
        // If no folder is a phone folder, nothing is selected and the grid keeps its current
        // media.
        for (int pos = 0; pos < folders.size(); pos++) {
            if (folders.get(pos).isPhoneFolder()) {
                folderAdapter.callSelectPosition(pos);
                break;
            }
        }
    }

    private void onSelectFolder() {
        // setMediasInner is used so a folder switch never triggers the base class's position
        // restore.
        folderAdapter.setCallback((position, folder, fromUser) -> {
            if (fromUser) {
                updateFolderPanelVisibility(false, true);
            }

            setMediasInner(folder.getImages());
            curFolder = folder;
            if (folderPagerListener != null) {
                folderPagerListener.onFolderSelect(folder, fromUser);
            }

            // Each newly chosen folder starts at its first item.
            GridLayoutManager layoutManager = (GridLayoutManager) rvMedia.getLayoutManager();
            if (layoutManager != null) {
                layoutManager.scrollToPosition(0);
            }
            return true;
        });
        // Tapping the panel outside the list closes it with animation.
        foldersPanel.setOnClickListener(v -> updateFolderPanelVisibility(false, true));
    }

    private void setFolderPagerListener(FolderPagerListener listener) {
        this.folderPagerListener = listener;
    }

    private void updateFolderPanelVisibility(final boolean show, boolean anim) {
        // Before the view exists there is no panel to change.
        if (foldersPanel == null) {
            return;
        }

        if (show) {
            foldersPanel.setVisibility(View.VISIBLE);
            // Slides the list down from one list-height above into place.
            AlbumAnimUtil.move(rvFolders, -rvFolders.getHeight(), 0);
            notifyFoldersVisibility();
        } else {
            if (anim) {
                // The panel goes INVISIBLE and the change is reported only after the slide-up
                // animation ends.
                AlbumAnimUtil.move(rvFolders, 0, -rvFolders.getHeight(), () -> {
                    rvFolders.clearAnimation();
                    foldersPanel.setVisibility(View.INVISIBLE);
                    notifyFoldersVisibility();
                });
            } else {
                foldersPanel.setVisibility(View.INVISIBLE);
                notifyFoldersVisibility();
            }
        }
    }

    @Override
    public void doResumeState(AlbumState state, final Runnable callback) {
        // Applies only when the saved folder is found; otherwise albumState stays pending for a
        // later setFolders. The callback runs in both cases.
        if (state != null && !TextUtils.isEmpty(albumState.lastFolderName) && folderAdapter != null) {
            if (folderAdapter.callSelectItem(state.lastFolderName)) {
                albumState = null;
                updateFolderPanelVisibility(false, false);
                // Null callback because this method runs the callback itself below.
                super.doResumeState(state, null);
            }
            if (callback != null) {
                callback.run();
            }
        } else if (callback != null) {
            callback.run();
        }
    }

    public String getCurFolderName() {
        // Null before any folder has been selected.
        return curFolder != null ? curFolder.getName() : null;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (contentView != null) {
            return contentView;
        }
        contentView = inflater.inflate(R.layout.album_fragment_folder, null);
        foldersPanel = contentView.findViewById(R.id.ll_folders_panel);
        rvFolders = contentView.findViewById(R.id.rv_folders);
        folderAdapter = new FolderAdapter();
        folderAdapter.setData(folders);
        rvFolders.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false));
        rvFolders.setHasFixedSize(true);
        ((SimpleItemAnimator) rvFolders.getItemAnimator()).setSupportsChangeAnimations(false);
        rvFolders.setAdapter(folderAdapter);

        mediaAdapter = new MediaAdapter();
        mediaAdapter.setHighSize(AlbumSystemUtil.getMaxRAM(getContext()) >= 4);
        // Preview is enabled only when a config exists and allows it.
        mediaAdapter.setCanPreview(albumConfig != null && albumConfig.canPreview);
        mediaAdapter.setSelectListener(mediaListListener);
        mediaAdapter.setData(medias);
        rvMedia = contentView.findViewById(R.id.rv_medias);
        GridLayoutManager layoutManager = new GridLayoutManager(getContext(), SPAN_COUNT);
        rvMedia.setLayoutManager(layoutManager);
        rvMedia.addItemDecoration(new SpaceItemDecoration(AlbumPxUtil.dp2px(getContext(), 3), SPAN_COUNT));
        rvMedia.setHasFixedSize(true);
        if (rvMedia.getItemAnimator() instanceof SimpleItemAnimator) {
            ((SimpleItemAnimator) rvMedia.getItemAnimator()).setSupportsChangeAnimations(false);
        }
        rvMedia.setAdapter(mediaAdapter);
        onSelectFolder();
        addOnScrollListener();
        // Runs last, after onSelectFolder has installed the callback, so the restored or default
        // folder selection also loads its images. A pending saved folder takes priority.
        if (albumState != null && !TextUtils.isEmpty(albumState.lastFolderName)) {
            doResumeState(albumState, null);
        } else {
            onFirstShow();
        }

        return contentView;
    }

    /**
     * 页面滑动时，按需隐藏文件夹面板
     */
    public void onPagerScrolling() {
        // Hides only after the view exists and setScrollingHide has been called.
        if (contentView != null && scrollingHide) {
            updateFolderPanelVisibility(false, false);
        }
    }

    /**
     * 页面选中时通知文件夹面板的可见性，否则切换文件夹面板的可见性
     */
    public void onPagerSelect(boolean viewPager) {
        // true just reports the panel's state, for example when the page is reached by swiping;
        // false toggles the panel with animation.
        if (viewPager) {
            notifyFoldersVisibility();
        } else if (foldersPanel != null) {
            updateFolderPanelVisibility(!foldersPanel.isShown(), true);
        }
    }

    public void onScrollSelect() {
        notifyFoldersVisibility();
    }

    @Override
    public void release() {
        super.release();
    }

    @Override
    public void resumeState(AlbumState state, final Runnable callback) {
        // Stores the state first so an unresolved folder name stays pending for setFolders.
        this.albumState = state;
        doResumeState(albumState, callback);
    }

    public void setFolders(List<MediaFolder> folders) {
        this.folders = folders;
        if (folderAdapter != null) {
            folderAdapter.setData(this.folders);
        }

        // Same priority as onCreateView, with one extra step: a new list re-selects the folder in
        // view by name.
        if (albumState != null && !TextUtils.isEmpty(albumState.lastFolderName)) {
            doResumeState(albumState, null);
        } else if (curFolder != null && folderAdapter != null) {
            // A reload (e.g. once the permission is granted) brings new folder objects: the folder
            // in view is shown again from the new list.
            folderAdapter.callSelectItem(curFolder.getName());
        } else {
            onFirstShow();
        }
    }

    public void setScrollingHide() {
        // One-way switch; nothing resets it.
        scrollingHide = true;
    }

    public interface FolderPagerListener {
        void onFolderSelect(MediaFolder folder, boolean fromUser);

        void onFoldersVisibilityChanged(boolean shown);
    }

}
