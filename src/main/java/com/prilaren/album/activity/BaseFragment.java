/*
 * Shows a list of AlbumMedia in a three-column grid and can scroll it back to a saved position.
 * Media may arrive before or after the view exists: setMedias stores the list and pushes it to the
 * adapter if one is present, while onCreateView hands the stored list to a new adapter. When
 * scrolling stops, the first laid-out item and its top offset go to MediaListListener. resumeState
 * keeps an AlbumState pending until the adapter has items, and setMedias retries it. The listener
 * should be set before onCreateView, because the adapter takes it only when it is created.
 */
package com.prilaren.album.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.prilaren.album.adapter.MediaAdapter;
import com.prilaren.album.bean.AlbumConfig;
import com.prilaren.album.bean.AlbumMedia;
import com.prilaren.album.bean.AlbumState;
import com.prilaren.album.util.AlbumPxUtil;
import com.prilaren.album.util.AlbumSystemUtil;
import com.prilaren.album.view.SmartRecyclerView;
import com.prilaren.album.view.SpaceItemDecoration;

import java.util.List;

/**
 * 相册页面列表的基础Fragment<br>
 */
public class BaseFragment extends Fragment {

    /**
     * Used both as the grid's column count and by the spacing decoration, so the two stay in step.
     */
    public static final int SPAN_COUNT = 3;

    public AlbumConfig albumConfig;

    public int fragmentId;
    public RecyclerView rvMedia;
    /**
     * True at start and again after onDetach, so checkUpdateMediasThumbnail rebinds the grid at
     * most once per attach.
     */
    private boolean needUpdateThumbnail = true;
    public AlbumState albumState;
    /**
     * Kept so padding set before the view exists is applied when the view is created.
     */
    public int paddingBottom = 0;

    public List<AlbumMedia> medias;
    public MediaAdapter mediaAdapter;
    public MediaListListener mediaListListener;

    public static BaseFragment newInstance(int id, AlbumConfig config) {
        BaseFragment fragment = new BaseFragment();
        fragment.setAlbumConfig(config);
        fragment.setFragmentId(id);

        return fragment;
    }

    public BaseFragment() {
    }

    public void addOnScrollListener() {
        rvMedia.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                // Reported only once scrolling comes to rest. Example: position 9 with top -40
                // means the row holding items 9 to 11 sits 40 px above the list's top edge.
                if (rvMedia.getLayoutManager() != null && newState == RecyclerView.SCROLL_STATE_IDLE) {
                    GridLayoutManager layoutManager = (GridLayoutManager) rvMedia.getLayoutManager();
                    View view = layoutManager.getChildAt(0);
                    if (view != null && mediaListListener != null) {
                        mediaListListener.onScroll(layoutManager.getPosition(view), view.getTop());
                    }
                }
            }
        });
    }

    public void checkUpdateMediasThumbnail() {
        if (mediaAdapter != null && needUpdateThumbnail) {
            mediaAdapter.notifyDataSetChanged();
            needUpdateThumbnail = false;
        }
    }

    public void doResumeState(AlbumState state, final Runnable callback) {
        // With no state or no items there is nothing to scroll to: the callback runs at once and
        // albumState stays pending.
        if (state != null && mediaAdapter != null && mediaAdapter.getItemCount() > 0) {
            // Cleared before posting, so a second setMedias does not queue another restore.
            albumState = null;
            // Posted so the scroll runs after the new data is laid out. If the fragment has been
            // detached by then, neither the scroll nor the callback happens.
            rvMedia.post(() -> {
                if (!isDetached() && rvMedia != null) {
                    GridLayoutManager layoutManager = (GridLayoutManager) rvMedia.getLayoutManager();
                    if (layoutManager != null) {
                        layoutManager.scrollToPositionWithOffset(state.visibilityPosition, state.positionOffset);
                    }
                    albumState = null;
                    if (callback != null) {
                        callback.run();
                    }
                }
            });
        } else if (callback != null) {
            callback.run();
        }
    }

    public int getFragmentId() {
        return fragmentId;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Built once and reused, so a later setMediaListListener changes the scroll reports but
        // not the adapter's select listener.
        if (rvMedia == null) {
            mediaAdapter = new MediaAdapter();
            mediaAdapter.setHighSize(AlbumSystemUtil.getMaxRAM(getContext()) >= 4);
            mediaAdapter.setSelectListener(mediaListListener);
            if (medias != null) {
                mediaAdapter.setData(medias);
            }
            rvMedia = new SmartRecyclerView(getContext());
            GridLayoutManager layoutManager = new GridLayoutManager(getContext(), SPAN_COUNT);
            rvMedia.setLayoutManager(layoutManager);
            rvMedia.addItemDecoration(new SpaceItemDecoration(AlbumPxUtil.dp2px(getContext(), 3), SPAN_COUNT));
            rvMedia.setPadding(0, 0, 0, paddingBottom);
            rvMedia.setHasFixedSize(true);
            // Without change animations, updated items redraw in place instead of cross-fading.
            if (rvMedia.getItemAnimator() instanceof SimpleItemAnimator) {
                ((SimpleItemAnimator) rvMedia.getItemAnimator()).setSupportsChangeAnimations(false);
            }
            rvMedia.setAdapter(mediaAdapter);
            addOnScrollListener();
        }

        return rvMedia;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Forces a one-time thumbnail rebind after the next attach.
        needUpdateThumbnail = true;
    }

    public void release() {
        if (mediaAdapter != null) {
            // Stops pending video thumbnail work held by the adapter.
            mediaAdapter.releaseVideoThumbnailTasks();
        }
    }

    public void resumeState(AlbumState state, final Runnable callback) {
        // Stored before the attempt, so a state that cannot yet be applied survives until
        // setMedias.
        this.albumState = state;
        doResumeState(albumState, callback);
    }

    public void setAlbumConfig(AlbumConfig albumConfig) {
        this.albumConfig = albumConfig;
    }

    public void setFragmentId(int fragmentId) {
        this.fragmentId = fragmentId;
    }

    public void setMediaListListener(MediaListListener l) {
        this.mediaListListener = l;
    }

    public void setMedias(final List<AlbumMedia> medias) {
        this.medias = medias;
        if (mediaAdapter != null) {
            mediaAdapter.setData(this.medias);
        }

        // Retries a pending restore now that data exists.
        doResumeState(albumState, null);
    }

    /**
     * Same as setMedias but makes no restore attempt, so a folder switch does not replay a saved
     * position.
     */
    public void setMediasInner(final List<AlbumMedia> medias) {
        this.medias = medias;
        if (mediaAdapter != null) {
            mediaAdapter.setData(this.medias);
        }
    }

    public void setPaddingBottom(int bottom) {
        paddingBottom = bottom;
        if (rvMedia != null) {
            rvMedia.setPadding(0, 0, 0, paddingBottom);
        }
    }

    public interface MediaListListener extends MediaAdapter.MediaAdapterCallback {
        void onScroll(int position, int y);
    }

}
