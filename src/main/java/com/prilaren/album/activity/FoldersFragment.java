/*
 * Shows the media grid of one chosen folder, with a drop-down panel that lists every folder above
 * it. The folder list can arrive through setFolders before or after onCreateView. Whichever of the
 * two runs last either restores a saved folder by name through doResumeState or picks the first
 * phone folder through onFirstShow. A folder selection loads its images into the grid, records
 * curFolder, reports it to FolderPagerListener and scrolls the grid to the top. Every panel show
 * or hide goes through updateFolderPanelVisibility, which then reports whether the panel is really
 * on screen.
 */
package com.prilaren.album.activity;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.prilaren.album.R;
import com.prilaren.album.adapter.FoldersAdapter;
import com.prilaren.album.adapter.MediasAdapter;
import com.prilaren.album.bean.AlbumConfig;
import com.prilaren.album.bean.AlbumState;
import com.prilaren.album.bean.MediaFolder;
import com.prilaren.album.dialog.ExplainDialog;
import com.prilaren.album.util.AlbumAnimUtil;
import com.prilaren.album.util.AlbumPxUtil;
import com.prilaren.album.util.AlbumSystemUtil;
import com.prilaren.album.view.SmartRecyclerView;
import com.prilaren.album.view.SpaceItemDecoration;

import java.util.List;

public class FoldersFragment extends BaseFragment {
    private static final String TAG = "FoldersFragment";

    private View contentView;
    private LinearLayout foldersPanel;
    private SmartRecyclerView foldersRv;
    private TextView questionTv;

    private List<MediaFolder> folders;
    /**
     * Stays null until the first selection, and onFirstShow uses that null as its "nothing picked
     * yet" guard.
     */
    private MediaFolder curFolder;
    private FoldersAdapter foldersAdapter;
    /**
     * Put into the tip text and coloured red there; it is empty until setUseAndroidQVersion is
     * called.
     */
    protected String useAndroidQVersion = "";
    /**
     * Holds -1 until setAndroidQTipResId is called; the question click reads it as a format string
     * that takes the version, so it must be set before the question row is tapped.
     */
    @StringRes
    protected int androidQTipResId = -1;

    private FolderPagerListener folderPagerListener;
    private QuestionListener questionListener;
    /**
     * Only setScrollingHide turns this on; while it is false, pager scrolling leaves the panel as
     * it is.
     */
    private boolean scrollingHide = false; // pager滑动时隐藏

    /**
     * The platform still needs a public no-argument constructor to recreate the fragment; code
     * should build it through newInstance so config, id and listener get set.
     */
    @Deprecated
    public FoldersFragment() {
    }

    public static FoldersFragment newInstance(int fragmentId, AlbumConfig config, FolderPagerListener listener) {
        FoldersFragment foldersFragment = new FoldersFragment();
        foldersFragment.setAlbumConfig(config);
        foldersFragment.setFragmentId(fragmentId);
        foldersFragment.setFolderPagerListener(listener);
        return foldersFragment;
    }

    /**
     * The panel counts as visible only when isShown() is true for it and its parents and the
     * fragment itself is visible; before the view exists nothing is reported.
     */
    private void notifyFoldersVisibility() {
        if (folderPagerListener != null && foldersPanel != null) {
            folderPagerListener.onFoldersVisibilityChanged(foldersPanel.isShown() && isVisible());
        }
    }

    private void onClickQuestion() {
        questionTv.setOnClickListener(v -> {
            if (getActivity() == null) return;

            // STATE_SHOW is sent before the dialog opens and STATE_OK when it is dismissed, so the
            // listener sees the two as a pair.
            if (questionListener != null) {
                questionListener.onState(QuestionListener.STATE_SHOW);
            }

            // Worked example: a tip "Needs Android %s" with version "10" gives "Needs Android 10",
            // start 14 and end 16, so only "10" turns red.
            String full = String.format(getString(androidQTipResId), useAndroidQVersion);
            int start = full.indexOf(useAndroidQVersion);
            int end = start + useAndroidQVersion.length();
            SpannableString spannableString = new SpannableString(full);
            spannableString.setSpan(new ForegroundColorSpan(Color.RED), start, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            new ExplainDialog(getActivity())
                    .setTitleText(getString(R.string.album_media_not_found_title))
                    .setContentText(spannableString)
                    .setConfirmText(getString(R.string.album_media_not_found_confirm))
                    .setDismissListener(dialog -> {
                        if (questionListener != null) {
                            questionListener.onState(QuestionListener.STATE_OK);
                        }
                    })
                    .show();
        });
    }

    /**
     * 第一次显示，在onCreateView()方法和setFolders()方法中被调用，但不能同时已经调用过
     */
    private void onFirstShow() {
        // Returns until both the folder list and the adapter exist, so the selection happens in
        // whichever of onCreateView or setFolders runs second.
        if (folders == null || foldersAdapter == null) return;
        // Keeps an existing selection, for example when setFolders is called again with a new
        // list.
        if (curFolder != null) return;

        // 选择手机相册
        for (int i = 0; i < folders.size(); i++) {
            MediaFolder folder = folders.get(i);
            if (folder.isPhoneFolder()) {
                foldersAdapter.callSelectPosition(i);
                break;
            }
        }
    }

    private void onSelectFolder() {
        foldersAdapter.setSelectListener((position, folder, fromUser) -> {
            // Only a tap by the user closes the panel, with animation; selections made in code
            // leave the panel as it is.
            if (fromUser) {
                updateFolderPanelVisibility(false, true);
            }

            setMediasInner(folder.getImages());
            curFolder = folder;
            if (folderPagerListener != null) {
                folderPagerListener.onFolderSelect(curFolder);
            }

            // Goes back to the top because the grid now holds a different folder's images.
            LinearLayoutManager lm = (GridLayoutManager) mediasRv.getLayoutManager();
            if (lm != null) lm.scrollToPosition(0);
        });
        // Taps on the panel that the folder list does not consume close the panel.
        foldersPanel.setOnClickListener(v -> updateFolderPanelVisibility(false, true));
    }

    private void setFolderPagerListener(FolderPagerListener listener) {
        this.folderPagerListener = listener;
    }

    private void updateFolderPanelVisibility(boolean visible, boolean hasAnim) {
        if (foldersPanel == null) return;

        // Showing the panel slides the list down from one list-height above its place to 0; hiding
        // slides it back up.
        if (visible) {
            foldersPanel.setVisibility(View.VISIBLE);
            AlbumAnimUtil.move(foldersRv, -foldersRv.getHeight(), 0);
            notifyFoldersVisibility();
        } else {
            if (hasAnim) {
                // The panel becomes INVISIBLE, and the listener is told, only when the slide ends,
                // so during the animation the panel still counts as shown.
                AlbumAnimUtil.move(foldersRv, 0, -foldersRv.getHeight(), () -> {
                    foldersRv.clearAnimation();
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
    protected void doResumeState(AlbumState state, Runnable completeRunnable) {
        // A restore is tried only when a saved folder name exists and the adapter is built.
        // callSelectItem returning true means the name matched; albumState is then cleared so
        // later setFolders calls don't restore again, and the panel is hidden without animation.
        // completeRunnable runs whether or not the restore worked.
        if (state != null && !TextUtils.isEmpty(albumState.lastFolderName) && foldersAdapter != null) {
            if (foldersAdapter.callSelectItem(state.lastFolderName)) {
                albumState = null;
                updateFolderPanelVisibility(false, false); // 在setFolders时也有可能恢复选中的文件夹，也要隐藏
                super.doResumeState(state, null);
            }
            if (completeRunnable != null) completeRunnable.run();
        } else {
            if (completeRunnable != null) completeRunnable.run();
        }
    }

    /**
     * Returns null before any folder has been selected.
     */
    public String getCurFolderName() {
        return curFolder != null ? curFolder.getName() : null;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // A cached view is returned when the view is created again, so the adapters and the
        // current selection are kept.
        if (contentView != null) return contentView;

        contentView = inflater.inflate(R.layout.album_fragment_folder, null);
        foldersPanel = contentView.findViewById(R.id.ll_folders_panel);
        foldersRv = contentView.findViewById(R.id.rv_folders);
        questionTv = contentView.findViewById(R.id.tv_question);

        foldersAdapter = new FoldersAdapter();
        foldersAdapter.setUseAndroidQ(albumConfig != null && albumConfig.useAndroidQ);
        // The list may still be null here; setFolders passes it to the adapter later.
        foldersAdapter.setData(folders);
        foldersRv.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        foldersRv.setHasFixedSize(true);
        ((SimpleItemAnimator) foldersRv.getItemAnimator()).setSupportsChangeAnimations(false);
        foldersRv.setAdapter(foldersAdapter);

        mediasAdapter = new MediasAdapter();
        // The larger size is used when getMaxRAM reports 4 or more.
        mediasAdapter.setHighSize(AlbumSystemUtil.getMaxRAM(getContext()) >= 4);
        mediasAdapter.setCanPreview(albumConfig != null && albumConfig.canPreview);
        mediasAdapter.setUseAndroidQ(albumConfig != null && albumConfig.useAndroidQ);
        mediasAdapter.setSelectListener(mediaListListener);
        mediasAdapter.setData(medias);  // 因为不能保证先setMedias()，所以在onCreateView()再setData()一次
        mediasRv = contentView.findViewById(R.id.rv_medias);
        // Three columns; the spacing decoration gets the same column count and a 3dp gap.
        mediasRv.setLayoutManager(new GridLayoutManager(getContext(), 3));
        mediasRv.addItemDecoration(new SpaceItemDecoration(AlbumPxUtil.dp2px(getContext(), 3), 3));
        mediasRv.setHasFixedSize(true);
        ((SimpleItemAnimator) mediasRv.getItemAnimator()).setSupportsChangeAnimations(false);
        mediasRv.setAdapter(mediasAdapter);

        ViewGroup questionLayout = contentView.findViewById(R.id.rl_question_layout);
        // The question row appears only when the config enables useAndroidQ.
        questionLayout.setVisibility(albumConfig != null && albumConfig.useAndroidQ ? View.VISIBLE : View.GONE);

        // The listeners are set before the restore or first-show step below, so any selection it
        // makes already has them in place.
        onSelectFolder();
        onScrollList();
        if (albumState != null && !TextUtils.isEmpty(albumState.lastFolderName)) {
            doResumeState(albumState, null);
        } else {
            onFirstShow();
        }
        onClickQuestion();

        return contentView;
    }

    /**
     * Hides the panel at once, without animation, and only after setScrollingHide has been called.
     */
    public void onPagerScrolling() {
        if (contentView != null && scrollingHide) {
            updateFolderPanelVisibility(false, false);
        }
    }

    /**
     * When this page is selected, its current panel visibility is reported again; when it is
     * deselected, the panel's shown state is flipped with animation.
     */
    public void onPagerSelect(boolean isSelect) {
        if (isSelect) {
            notifyFoldersVisibility();
        } else {
            if (foldersPanel != null) {
                updateFolderPanelVisibility(!foldersPanel.isShown(), true);
            }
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
    public void resumeState(AlbumState state, Runnable completeRunnable) {
        this.albumState = state;
        doResumeState(albumState, completeRunnable);
    }

    public void setAndroidQTipResId(int androidQTipResId) {
        this.androidQTipResId = androidQTipResId;
    }

    /**
     * Can be called before the view exists; the adapter is only updated once it has been built.
     */
    public void setFolders(List<MediaFolder> folders) {
        this.folders = folders;
        if (foldersAdapter != null) {
            foldersAdapter.setData(folders);
        }
        if (albumState != null && !TextUtils.isEmpty(albumState.lastFolderName)) {
            // 如果执行这个，恢复成功后albumState是null
            doResumeState(albumState, null);
        } else {
            onFirstShow();
        }
    }

    public void setQuestionListener(QuestionListener listener) {
        this.questionListener = listener;
    }

    /**
     * Works one way only: nothing in this class turns the flag off again.
     */
    public void setScrollingHide() {
        scrollingHide = true;
    }

    public void setUseAndroidQVersion(String version) {
        this.useAndroidQVersion = version;
    }

    /**
     * onFolderSelect fires for every selection, made by the user or in code;
     * onFoldersVisibilityChanged fires after panel changes and after a page or scroll selection.
     */
    public interface FolderPagerListener {
        void onFolderSelect(MediaFolder folder);

        void onFoldersVisibilityChanged(boolean visible);
    }

    public interface QuestionListener {
        int STATE_SHOW = 0;
        int STATE_OK = 1;

        void onState(int state);
    }

}
