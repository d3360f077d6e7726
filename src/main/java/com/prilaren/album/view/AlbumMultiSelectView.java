/*
 * A bottom tray for choosing several album media. It inflates its layout and builds a horizontal
 * strip of chosen items held by MultiMediasSelectAdapter. The host adds items one at a time or in
 * batches, capped at maxSelectNum. After each add or delete, updateSelectUIState rewrites the
 * remaining-count tip, the count badge and the start button's selected state from the adapter's
 * count. A long-press drag reorders the adapter's list through an ItemTouchHelper, and the start
 * button passes that list to the listener once at least minSelectNum items are chosen.
 */
package com.prilaren.album.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.prilaren.album.R;
import com.prilaren.album.adapter.MultiMediasSelectAdapter;
import com.prilaren.album.bean.AlbumMedia;
import com.prilaren.album.bean.SelectAlbumMedia;
import com.prilaren.album.util.AlbumClickUtil;
import com.prilaren.album.util.AlbumPxUtil;
import com.prilaren.album.util.AlbumSystemUtil;
import com.prilaren.album.util.AlbumVibratorUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * The only constructor takes the selection limits, so the view is built in code rather than
 * inflated from XML.
 */
@SuppressLint("ViewConstructor")
public class AlbumMultiSelectView extends FrameLayout {

    private final int minSelectNum;
    private final int maxSelectNum;
    private final boolean useAndroidQ;

    private TextView tvMultiSelectTip;
    private TextView tvMultiSelectNum;
    private TextView tvMultiSelectStart;
    private RecyclerView rvMultiSelect;
    private MultiMediasSelectAdapter selectAdapter;

    private MultiSelectListener selectListener;

    /**
     * init runs last so the limits are already stored when initViews reads maxSelectNum. The
     * itemTouchHelper field initializer has run by then too, because field initializers run right
     * after super(context).
     */
    public AlbumMultiSelectView(@NonNull Context context, int minSelectNum, int maxSelectNum, boolean useAndroidQ) {
        super(context);
        this.minSelectNum = minSelectNum;
        this.maxSelectNum = maxSelectNum;
        this.useAndroidQ = useAndroidQ;
        init();
    }

    private void findViews() {
        tvMultiSelectTip = findViewById(R.id.tv_multi_select_tip);
        tvMultiSelectNum = findViewById(R.id.tv_multi_select_num);
        tvMultiSelectStart = findViewById(R.id.tv_multi_select_start);
        rvMultiSelect = findViewById(R.id.rv_multi_select);
    }

    private void init() {
        // The layout is attached to this view, so findViews must come after it.
        inflate(getContext(), R.layout.album_multi_select_view, this);
        findViews();
        initViews();
    }

    private void initMultiSelectStart() {
        tvMultiSelectStart.setOnClickListener(v -> {
            // A tap is dropped whenever AlbumClickUtil.singleClick(1000) returns false.
            if (!AlbumClickUtil.singleClick(1000)) {
                return;
            }
            int selectMediasNum = selectAdapter.getSelectMediasNum();
            // Below the minimum the tap is silently ignored; no toast is shown.
            if (selectMediasNum < minSelectNum) {
                return;
            }
            if (selectListener != null) {
                selectListener.onStart(selectAdapter.getSelectMedias());
            }
        });
    }

    private void initRvMultiSelect() {
        // Four and a half items fill the screen width after 54dp is taken off. For example, a 1080
        // px screen at density 3 gives (1080 - 162) / 4.5 = 204 px per item.
        int itemWidth = (int) ((AlbumPxUtil.screenWidth(getContext()) - AlbumPxUtil.dp2px(getContext(), 54f)) / 4.5f);
        selectAdapter = new MultiMediasSelectAdapter(maxSelectNum, itemWidth);
        selectAdapter.setUseAndroidQ(useAndroidQ);
        // The adapter's high-size flag is set when AlbumSystemUtil.getMaxRAM reports 4 or more.
        selectAdapter.setHighSize(AlbumSystemUtil.getMaxRAM(getContext()) >= 4);
        selectAdapter.setSelectListener(new MultiMediasSelectAdapter.MultiSelectListener() {
            @Override
            public void onDelete(SelectAlbumMedia selectMedia) {
                selectAdapter.deleteSelectMedias(selectMedia);
                // The UI refresh must follow the delete so the tip and badge match the new count.
                updateSelectUIState();
            }

            @Override
            public void onLongClick() {
                AlbumVibratorUtil.startVibrator(getContext(), 80);
            }
        });

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext(), RecyclerView.HORIZONTAL, false);
        rvMultiSelect.setLayoutManager(linearLayoutManager);
        rvMultiSelect.setAdapter(selectAdapter);
        // The cast throws ClassCastException unless the strip's parent in the layout is a
        // ConstraintLayout. The strip's height is then set to one item width.
        ViewGroup.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) rvMultiSelect.getLayoutParams();
        layoutParams.height = itemWidth;
        rvMultiSelect.setLayoutParams(layoutParams);
        itemTouchHelper.attachToRecyclerView(rvMultiSelect);
    }

    private final ItemTouchHelper itemTouchHelper = new ItemTouchHelper(new ItemTouchHelper.Callback() {

        @Override
        public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder source, @NonNull RecyclerView.ViewHolder target) {
            // Adapter positions of both holders are swapped in the adapter's list, and returning
            // true reports that the move took place.
            selectAdapter.swapSelectMedias(source.getAdapterPosition(), target.getAdapterPosition());
            return true;
        }

        @Override
        public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {

        }

        @Override
        public boolean isLongPressDragEnabled() {
            return true;
        }

        @Override
        public boolean isItemViewSwipeEnabled() {
            return false;
        }

        @Override
        public int getMovementFlags(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
            // drag along the start and end directions
            int dragFLag = 48;
            return makeMovementFlags(dragFLag, 0);
        }

        @Override
        public void onSelectedChanged(@Nullable RecyclerView.ViewHolder viewHolder, int actionState) {
            super.onSelectedChanged(viewHolder, actionState);
        }

        @Override
        public void clearView(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
            super.clearView(recyclerView, viewHolder);
        }
    });

    private void initViews() {
        // initRvMultiSelect must run before updateSelectUIState, because selectAdapter is created
        // there.
        tvMultiSelectTip.setText(getContext().getString(R.string.album_collage_select_guide, maxSelectNum));
        initRvMultiSelect();
        initMultiSelectStart();
        updateSelectUIState();
    }

    private void showSupportMaxPicturesToast() {
        if (selectListener != null) {
            // The toast text is formatted with the current selected count.
            selectListener.onShowToast(getContext().getString(R.string.album_collage_select_toast, selectAdapter.getSelectMediasNum()));
        }
    }

    private void updateSelectUIState() {
        int selectMediasNum = selectAdapter.getSelectMediasNum();
        // With nothing chosen, the tip shows the full maximum and the badge goes INVISIBLE, so it
        // keeps its layout space.
        if (selectMediasNum <= 0) {
            tvMultiSelectTip.setText(getContext().getString(R.string.album_collage_select_guide, maxSelectNum));
            tvMultiSelectNum.setVisibility(View.INVISIBLE);
            tvMultiSelectStart.setSelected(false);
        } else {
            // The tip shows how many slots are left. For example, with a maximum of 9 and 3 chosen
            // it shows 6.
            tvMultiSelectTip.setText(getContext().getString(R.string.album_collage_select_guide, maxSelectNum - selectAdapter.getSelectMediasNum()));
            tvMultiSelectNum.setText(String.valueOf(selectAdapter.getSelectMediasNum()));
            tvMultiSelectStart.setSelected(true);
            tvMultiSelectNum.setVisibility(View.VISIBLE);
        }
    }

    public void addSelectMedia(AlbumMedia media) {
        // At the cap, the toast is shown and the media is not added.
        if (selectAdapter.getSelectMediasNum() >= maxSelectNum) {
            showSupportMaxPicturesToast();
            return;
        }
        selectAdapter.addSelectMedias(media);
        // The strip smooth-scrolls to the last position, the end of the list after the add.
        rvMultiSelect.smoothScrollToPosition(selectAdapter.getSelectMediasNum() - 1);
        updateSelectUIState();
    }

    public void addSelectMedias(List<AlbumMedia> medias) {
        if (selectAdapter.getSelectMediasNum() >= maxSelectNum) {
            showSupportMaxPicturesToast();
            return;
        }
        // The trimming works on a copy, so the caller's list is left unchanged.
        List<AlbumMedia> list = new ArrayList<>(medias);
        // Overflow is cut from the end of the incoming batch. For example, with a maximum of 9, 7
        // chosen and 4 incoming, deleteNum is 2, so only the first 2 are added and the toast is
        // shown.
        int deleteNum = selectAdapter.getSelectMediasNum() + list.size() - maxSelectNum;
        if (deleteNum > 0) {
            showSupportMaxPicturesToast();
            for (int i = 0; i < deleteNum; i++) {
                list.remove(list.size() - 1);
            }
        }
        selectAdapter.addSelectMedias(list);
        // A batch jumps to the last position without animation.
        rvMultiSelect.scrollToPosition(selectAdapter.getSelectMediasNum() - 1);
        updateSelectUIState();
    }

    public ArrayList<AlbumMedia> getSelectMedias() {
        // The adapter's own list is returned.
        return selectAdapter.getSelectMedias();
    }

    public void release() {
        selectAdapter.releaseVideoThumbnailTasks();
    }

    public void setSelectListener(MultiSelectListener listener) {
        this.selectListener = listener;
    }

    /**
     * Host callbacks: toast text when the cap is hit, and the chosen media when start is pressed.
     */
    public interface MultiSelectListener {
        void onShowToast(String text);

        void onStart(ArrayList<AlbumMedia> medias);
    }
}
