/*
 * Runs a panel that shows a horizontal list of saved edit records and lets the user save, select,
 * reorder-check and delete them, while subclasses supply storage and the effect applied on
 * selection. bindViewsAndSetup must run first: it stores the views, builds a fresh adapter and
 * loads records on a background thread, posting them to the UI thread. onShow adds a save button
 * that captures the current edit (capped at 10 records), and captureRecordPreview writes a
 * renderer snapshot to disk off the UI thread. A long press enters edit mode and snapshots the
 * list; leaving edit mode compares that snapshot by identity and calls onRecordsChanged if
 * anything moved or vanished.
 */
package app.beauty.body.base;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Log;
import android.util.Size;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.util.Consumer;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.cherisher.face.beauty.editor.R;
import com.weltetec.xt.activity.video.VideoEditActivity;
import com.weltetec.xt.model.EditStatus;
import com.weltetec.xt.model.record.BaseEditRecord;
import com.weltetec.xt.util.BitmapUtil;
import com.weltetec.xt.view.HighlightView;
import com.weltetec.xt.view.RepeatToastView;
import com.prilaren.album.view.SmartRecyclerView;
import com.prilaren.album.view.SmoothLinearLayoutManager;

import app.util.ThreadUtils;
import app.util.LanguageUtils;
import app.util.VibrationHelper;
import app.util.ScreenUtils;
import app.util.ClickThrottle;
import app.toast.ToastUtils;
import app.view.EmptyHolder;
import app.ui.adapter.ListenerHelper;
import app.ui.adapter.RecordAdapter;
import app.dialog.InteractDialog;
import app.render.effect.EditBgFilter;

import java.util.ArrayList;
import java.util.List;

/**
 * Generic over the record type so the adapter, snapshot and subclass callbacks all share one
 * element type.
 */
public abstract class RecordPanel<E extends BaseEditRecord> extends DetectTipPanel {

    public SmartRecyclerView recyclerView;
    public TextView emptyView;
    public TextView tipView;
    public FrameLayout footerContainer;

    public ImageView myEditEntry;
    public HighlightView guideHighlight;
    public EmptyHolder stateHolder;
    public View floatingGuideView;

    public RecordAdapter<E> recordAdapter;
    /**
     * Copy of the adapter list taken on long press; checkRecordsChanged compares against it and
     * then resets it to null.
     */
    public List<E> savedRecords;
    /**
     * Cleared in setPanelVisible(false) when the adapter has no selected item.
     */
    public boolean hasPendingSelect;
    /**
     * Set from hasPendingSelect each time the adapter asks before a selection.
     */
    public boolean selectionPending;
    /**
     * Cleared in onClose.
     */
    public boolean isActive;

    public final View.OnClickListener myEditClickListener = this::onMyEditClicked;

    public final RecordAdapter.RecordSelectionListener<E> adapterListener = new RecordAdapter.RecordSelectionListener<E>() {
        @Override
        public void onRecordChanged(int i, E e, boolean isSelected) {
            // The default click throttle stops rapid taps from stacking several delete dialogs.
            if (!ClickThrottle.isIntervalElapsedDefault()) {
                return;
            }
            showDeleteConfirm(i, e);
        }

        @Override
        public void onRecordLongPress(int i, E e, boolean isAnimating) {
            // Entering edit mode shows the done guide and snapshots the items into a new list, so
            // removals made through the adapter do not alter the snapshot.
            recordAdapter.setEditMode(true);
            showDoneGuide();
            List<E> list = recordAdapter.getItems();
            if (list != null) {
                savedRecords = new ArrayList<>(list);
            }
        }

        @Override
        public boolean onBeforeSelect(int i, E e, boolean isSelected) {
            // Passes the record's current selection state to the subclass and always answers false
            // to the adapter.
            onRecordSelected(e, recordAdapter.isSelected(e));
            selectionPending = hasPendingSelect;
            return false;
        }

        @Override
        public void onDisabledClick() {
            ListenerHelper.ignoreListener(this);
        }
    };

    public RecordPanel(VideoEditActivity video2) {
        super(video2);
    }

    public abstract boolean isGuideBlocked();

    public abstract boolean isAutoRefreshDisabled();

    public abstract void captureEditState();

    public abstract void prepareSaveRecord();

    public abstract boolean canSaveRecord();

    public abstract void reloadRecords();

    public abstract int getRecordCount();

    public abstract void refreshRecordList();

    public abstract List<E> loadRecords();

    public abstract void onRecordSelected(E item, boolean isSelected);

    public abstract void detachRecord(E item);

    public abstract void onRecordDeleted(E item);

    public abstract void onVisibilityChanged(boolean isVisible);

    public abstract void onGuideDismissed();

    public abstract void onRecordsChanged();

    /**
     * Runs one second after a save when auto refresh is allowed; skipped when the panel is no
     * longer available so a closed screen is not reloaded.
     */
    private void refreshAfterSave() {
        if (isUnavailable()) {
            return;
        }
        reloadRecords();
        refreshRecordList();
    }

    /**
     * Posted from showSavedTip so widths are measured. In RTL the content's right edge is placed
     * at the highlight's right edge and the arrow moves left; example at density 2 with a 60dp
     * guide: 120/2 - 48/2 = 36px offset.
     */
    private void alignArrowToTarget(View arrow, View targetView, RectF rect, Size guideDimensions, float tooltipLeft) {
        if (isActivityGone()) {
            return;
        }
        RelativeLayout.LayoutParams arrowParams = (RelativeLayout.LayoutParams) arrow.getLayoutParams();
        arrowParams.removeRule(RelativeLayout.ALIGN_END);
        arrow.setLayoutParams(arrowParams);

        boolean isRtl = LanguageUtils.isRtlLocale();
        if (isRtl) {
            targetView.setX(rect.right - targetView.getWidth());
            float arrowOffset = -(guideDimensions.getWidth() / 2.0f - ScreenUtils.dpToPx(24.0f) / 2.0f);
            arrow.setX((int) arrowOffset);
        } else {
            // Left-to-right: the content starts at the highlight's left edge
            // and the arrow shifts right by the same amount.
            targetView.setX(tooltipLeft);
            float arrowOffset = guideDimensions.getWidth() / 2.0f - ScreenUtils.dpToPx(24.0f) / 2.0f;
            arrow.setX((int) arrowOffset);
        }
    }

    public void updateEmptyTips() {
        // A hidden list never counts as empty, so the empty view only appears while the list is on
        // screen with zero records.
        boolean listShown = recyclerView.isShown();
        boolean isEmpty = listShown && getRecordCount() == 0;
        emptyView.setVisibility(isEmpty ? View.VISIBLE : View.GONE);
        // The tip is hidden when empty but is not re-shown here when records exist;
        // setPanelVisible handles that.
        if (tipView != null && isEmpty) {
            tipView.setVisibility(View.GONE);
        }
        if (footerContainer != null) {
            footerContainer.setVisibility(isEmpty ? View.VISIBLE : View.GONE);
        }
    }

    public final void onPanelUpdate() {}

    public final void onPanelShown() {}

    /**
     * Rebuilds the adapter rather than releasing anything: each call replaces the previous adapter
     * and listener and starts a new background load. The list starts hidden until
     * setPanelVisible(true).
     */
    public final void releaseRecordsView() {
        if (tipView != null) {
            tipView.setVisibility(View.GONE);
        }
        recordAdapter = new RecordAdapter<>();
        recyclerView.setLayoutManager(new SmoothLinearLayoutManager(activity, 0));

        // The cast assumes the item animator is a SimpleItemAnimator; disabling change animations
        // keeps notifyDataSetChanged from flashing thumbnails.
        SimpleItemAnimator animator = (SimpleItemAnimator) recyclerView.getItemAnimator();
        animator.setSupportsChangeAnimations(false);

        recyclerView.setAdapter(recordAdapter);
        recyclerView.setVisibility(View.GONE);
        recordAdapter.attachToRecyclerView(recyclerView);
        recordAdapter.setListener(adapterListener);
        ThreadUtils.runInBackground(this::loadRecordsAsync);
    }

    private void setRecordsOnUi(List<E> items) {
        recordAdapter.setData(items);
    }

    /**
     * loadRecords runs off the UI thread, so implementations must not touch views; the result is
     * dropped if the activity is gone.
     */
    private void loadRecordsAsync() {
        final List<E> loaded = loadRecords();
        if (isActivityGone()) {
            return;
        }
        activity.runOnUiThread(() -> setRecordsOnUi(loaded));
    }

    /**
     * Only offers the guide while the save button is enabled and the subclass allows it.
     * myEditEntry is created in onShow and nulled in onClose, so calling this after close fails.
     */
    public final boolean tryShowMyEditGuide() {
        if (myEditEntry.isEnabled() && !isGuideBlocked()) {
            captureEditState();
            showMyEditGuide();
            return true;
        }
        return false;
    }

    /**
     * Reads the full renderer frame (0,0 to its width and height) as a bitmap. A null or recycled
     * bitmap is only logged.
     */
    public final void captureRecordPreview(final String str) {
        Size size = editHost.getRenderer().getSize();
        Rect rect = new Rect(0, 0, size.getWidth(), size.getHeight());
        editHost.getRenderer().readCropped(rect, new EditBgFilter.ReadCallback() {
            @Override
            public void onBitmap(Bitmap bitmap) {
                if (bitmap == null || bitmap.isRecycled()) {
                    Log.e("EditRecordImpl", "onCaptured: invalid bitmap");
                } else {
                    ThreadUtils.runInBackground(() -> saveAndRefresh(bitmap, str));
                }
            }

            private void saveAndRefresh(Bitmap bitmap, String savePath) {
                // The bitmap is recycled after the write whether or not it succeeded, so it must
                // not be used afterwards.
                boolean saved = BitmapUtil.saveBitmap(bitmap, savePath);
                if (!bitmap.isRecycled()) {
                    bitmap.recycle();
                }
                if (!saved) {
                    Log.e("EditRecordImpl", "onCaptured: failed");
                    return;
                }
                if (isUnavailable()) {
                    return;
                }
                // The adapter refresh runs on the UI thread so the new thumbnail at the path is
                // picked up.
                activity.runOnUiThread(this::refreshAdapter);
            }

            private void refreshAdapter() {
                // No refresh while the list is hidden; setPanelVisible(true) refreshes it later.
                if (!recyclerView.isShown()) {
                    return;
                }
                recordAdapter.notifyDataSetChanged();
            }
        });
    }

    public final void showMyEditGuide() {
        HighlightView highlightView = new HighlightView(activity);
        // Circular highlight on the save button scaled to 0.68; touches are not consumed, and a
        // touch passing through dismisses the guide.
        highlightView.setMaskColor2(-1726342630)
                .addHighlight(new HighlightView.HighlightBuilder()
                        .view(myEditEntry, HighlightView.HighlightType.Circle)
                        .cornerRadius(ScreenUtils.dpToPx(15.0f))
                        .scale(0.68f)
                        .build())
                .setConsumeTouch(false);

        highlightView.setPassThroughAction(() -> {
            if (highlightView.isShowing()) {
                highlightView.dismiss();
            }
        });
        View guideContent = LayoutInflater.from(activity).inflate(R.layout.view_guide_my_edit, null);
        TextView tvTip = (TextView) guideContent.findViewById(R.id.tvTip);
        tvTip.setText(getString(R.string.preset_guide_click));

        int[] locations = ScreenUtils.getLocationOnScreen(myEditEntry);

        int guideViewHeight = ScreenUtils.dpToPx(35.0f);
        FrameLayout.LayoutParams guideParams = new FrameLayout.LayoutParams(-2, guideViewHeight);
        guideParams.gravity = 8388661;
        // Places the tip relative to the button's screen top; example at density 2 with the button
        // at y=800: 800 - 70/2 + 44 = 809px.
        guideParams.topMargin = (int) ((locations[1] - (guideViewHeight / 2.0f))
                + ScreenUtils.dpToPx(22.0f));
        guideParams.setMarginEnd(ScreenUtils.dpToPx(54.0f));

        highlightView.addView(guideContent, guideParams);
        highlightView.show();
    }

    public final void showDoneGuide() {
        int[] locations = new int[2];
        recyclerView.getLocationOnScreen(locations);
        int left = locations[0];
        // The highlight box starts 4dp above the list and is 8dp taller, so it extends 4dp below
        // as well.
        int top = locations[1] - ScreenUtils.dpToPx(4.0f);
        int right = left + recyclerView.getWidth();
        int bottom = top + recyclerView.getHeight() + ScreenUtils.dpToPx(8.0f);
        RectF rect = new RectF(left, top, right, bottom);

        // Corner rounding is 6dp only when shouldPadHighlight allows it; subclasses can turn it
        // off.
        int neighbor = shouldPadHighlight() ? ScreenUtils.dpToPx(6.0f) : 0;
        HighlightView highlightView = new HighlightView(activity);
        HighlightView.HighlightBuilder builder = new HighlightView.HighlightBuilder()
                .rect(rect);
        float padding = neighbor;
        // The highlight neither reacts to taps nor closes on tap, so only the done button or
        // deleting the last record (both via dismissHighlight) ends edit mode.
        guideHighlight = highlightView.addHighlight(builder
                .cornerRadii(padding, 0.0f, padding, 0.0f)
                .clickable(false)
                .dismissOnTap(false)
                .build())
                .show();

        TextView doneView = new TextView(activity);
        doneView.setText(getString(R.string.myedit_custom_done));
        doneView.setText(getString(R.string.myedit_custom_done));
        doneView.setTextColor(-10398905);
        doneView.setBackgroundResource(R.drawable.xt_shape_bg_ffbe83_8dp);
        doneView.setTextSize(16.0f);
        doneView.setGravity(17);

        FrameLayout.LayoutParams donParams = new FrameLayout.LayoutParams(ScreenUtils.dpToPx(90.0f), ScreenUtils.dpToPx(35.0f));
        donParams.gravity = 81;
        // Adding the navigation bar height keeps the done button 12.5dp above the system bar.
        donParams.bottomMargin = ScreenUtils.dpToPx(12.5f)
                + (ScreenUtils.getNavigationBarHeight(activity));
        doneView.setLayoutParams(donParams);

        guideHighlight.addView(doneView);
        doneView.setOnClickListener(this::onDoneClicked);

        VibrationHelper.vibrateDefault();
        // Records that the delete tip has been shown, then calls releaseStateHolder.
        EditStatus.setShowedEditRecordDeleteTip();
        releaseStateHolder();
    }

    private void onDoneClicked(View view) {
        dismissHighlight();
        checkRecordsChanged();
    }

    /**
     * Compares by reference, so reordering or removing counts as a change. Example: snapshot
     * [A,B,C], current [A,C] gives different sizes and calls onRecordsChanged; a null snapshot
     * with a non-null list counts as unchanged.
     */
    public final void checkRecordsChanged() {
        List<E> currentItems = recordAdapter.getItems();
        boolean differ = false;
        if (currentItems == null) {
            differ = savedRecords != null;
        } else {
            List<E> saved = savedRecords;
            if (saved != null && saved.size() != currentItems.size()) {
                differ = true;
            }
            if (!differ && savedRecords != null) {
                int i = 0;
                while (true) {
                    if (i >= currentItems.size()) {
                        break;
                    }
                    // Sizes are equal here, so indexing the snapshot by the current list's
                    // positions stays in range.
                    if (currentItems.get(i) != savedRecords.get(i)) {
                        differ = true;
                        break;
                    }
                    i++;
                }
            }
        }
        if (differ) {
            onRecordsChanged();
        }
        // Always cleared so the next long press starts a fresh comparison.
        savedRecords = null;
    }

    @SuppressLint("ClickableViewAccessibility")
    public void showSavedTip(View targetView) {
        if (targetView == null) {
            return;
        }

        int[] locations = new int[2];
        targetView.getLocationOnScreen(locations);
        String message = getString(R.string.preset_saved_tip);
        Size size = getGuideSize();
        float startX = locations[0] + (targetView.getWidth() / 2.0f) - (size.getWidth() / 2.0f);
        float startY = locations[1] + (targetView.getHeight() / 2.0f) - (size.getHeight() / 2.0f);
        RectF rectF = new RectF(startX, startY, size.getWidth() + startX, size.getHeight() + startY);
        HighlightView.HighlightItem item = new HighlightView.HighlightBuilder().rect(rectF)
                .cornerRadius(getGuideMargin())
                .build();
        item.view = targetView;
        HighlightView highlightView = new HighlightView(activity).addHighlight(item).show();
        View contentView = LayoutInflater.from(activity).inflate(R.layout.view_free_stretch_guide, null);
        View arrow = contentView.findViewById(R.id.iv_triangle);
        TextView tvProtect = (TextView) contentView.findViewById(R.id.tv_protect);
        tvProtect.setText(message);

        FrameLayout.LayoutParams guideParams = new FrameLayout.LayoutParams(-2, -2);
        guideParams.gravity = Gravity.BOTTOM;
        // The margin is measured from the screen bottom, so the bubble's bottom edge lands 8dp
        // below the target's top; example: screen 2000, target top 1500, 8dp=16px gives margin 484
        // and bottom at 1516.
        guideParams.bottomMargin = ScreenUtils.getRealScreenHeight()
                - locations[1] - ScreenUtils.dpToPx(8.0f);

        highlightView.addView(contentView, guideParams);
        highlightView.post(() -> alignArrowToTarget(arrow, contentView, rectF, size, startX));
        // Any touch outside the highlight closes the tip.
        highlightView.setOutsideTouchListener(highlightView::dismiss);
    }

    public boolean isRecyclerShown() {
        return recyclerView != null && recyclerView.isShown();
    }

    @Override
    public void onShow() {
        super.onShow();
        // The save button is recreated on every show and removed again in onClose.
        addMyEditButton();
    }

    public final void addMyEditButton() {
        // Replaces any reference held from an earlier show, so onClose must have removed the
        // previous button first or it stays in the layout.
        myEditEntry = new ImageView(activity);
        myEditEntry.setImageResource(R.drawable.xt_selector_myedit);

        ConstraintLayout.LayoutParams layoutParams = new ConstraintLayout.LayoutParams(-2, -2);
        layoutParams.bottomToTop = R.id.iv_contrast;
        layoutParams.endToEnd = 0;
        layoutParams.setMarginEnd(ScreenUtils.dpToPx(10.0f));
        myEditEntry.setLayoutParams(layoutParams);

        VideoEditActivity videoEditActivity = activity;
        // Inserting at the side menu's index places the button before it in child order, so the
        // side menu draws on top.
        int indexOfChild = videoEditActivity.rootLayout.indexOfChild(videoEditActivity.sideMenuContainer);

        activity.rootLayout.addView(myEditEntry, indexOfChild);
        myEditEntry.setOnClickListener(myEditClickListener);
    }

    private void onMyEditClicked(View v) {
        // A one-second throttle guards against double saves.
        if (!ClickThrottle.isIntervalElapsed(1000L)) {
            return;
        }
        // At most 10 records can be saved; the tenth blocks further saves with a toast.
        if (getRecordCount() >= 10) {
            ToastUtils.showText(getString(R.string.myedit_save_full));
            return;
        }
        if (!canSaveRecord()) {
            return;
        }
        // The edit state is captured before the subclass prepares the record, so the save reflects
        // what is on screen.
        captureEditState();
        prepareSaveRecord();
        showSaveSuccess();
        updateEmptyTips();
        recordAdapter.notifyDataSetChanged();
    }

    public final void showSaveSuccess() {
        RepeatToastView.show(getString(R.string.preset_save_suc), 1000);
        if (isAutoRefreshDisabled()) {
            return;
        }
        // The delayed reload matches the one-second toast and runs refreshAfterSave unless the
        // subclass disables it.
        ThreadUtils.runDelayed(this::refreshAfterSave, 1000L);
    }

    /**
     * Index and record are fixed when the dialog opens; confirming detaches the record in the
     * subclass, then removes that position from the adapter.
     */
    public final void showDeleteConfirm(final int index, final E record) {
        int panelWidth = ScreenUtils.dpToPx(300.0f);
        new InteractDialog(activity)
                .setPanelSize(panelWidth, -2)
                .setTitleLabel(getString(R.string.preset_delete_title))
                .setContentText(getString(R.string.preset_delete_content))
                .setInactiveLabel(getString(R.string.preset_delete_negative))
                .setActiveLabel(getString(R.string.preset_delete_positive))
                .setInteractListener(new InteractDialog.EmptyInteractListener() {
                    @Override
                    public void onActive() {
                        detachRecord(record);
                        recordAdapter.removeItem(index);
                        // When the last record is gone, edit mode ends and the snapshot check
                        // runs, since no done button can be tapped on an empty list.
                        if (getRecordCount() <= 0) {
                            dismissHighlight();
                            checkRecordsChanged();
                        }
                        onRecordDeleted(record);
                    }

                    @Override
                    public void onInactive() {}
                }).show();
    }

    /**
     * The consumer only ever receives TRUE, on confirm; cancelling never calls it.
     */
    public void confirmUseEdit(final Consumer<Boolean> consumer) {
        int panelWidth = ScreenUtils.dpToPx(300.0f);
        new InteractDialog(activity)
                .setPanelSize(panelWidth, -2)
                .setTitleLabel(getString(R.string.preset_use_edit_title))
                .setContentText(getString(R.string.preset_use_edit_content))
                .setInactiveLabel(getString(R.string.preset_delete_negative))
                .setActiveLabel(getString(R.string.preset_delete_positive))
                .setInteractListener(new InteractDialog.EmptyInteractListener() {
                    @Override
                    public void onActive() {
                        consumer.accept(Boolean.TRUE);
                    }

                    @Override
                    public void onInactive() {}
                }).show();
    }

    @Override
    public void onProgress(long timeUs, int flag) {
        onPanelUpdate();
    }

    @Override
    public void onClose() {
        super.onClose();
        isActive = false;
        removeMyEditButton();
        setPanelVisible(false);
        // false skips onGuideDismissed, so closing the panel does not notify the subclass.
        removeFloatingGuide(false);
    }

    public final void removeMyEditButton() {
        ImageView entry = myEditEntry;
        if (entry != null) {
            activity.rootLayout.removeView(entry);
            myEditEntry = null;
        }
    }

    /**
     * Shows or hides the list and tip together, then tells the subclass and recomputes the empty
     * state last so it sees the new visibility.
     */
    public void setPanelVisible(boolean visible) {
        recyclerView.setVisibility(visible ? View.VISIBLE : View.GONE);
        if (tipView != null) {
            tipView.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
        if (visible) {
            recordAdapter.notifyDataSetChanged();
            onPanelShown();
            // Showing the list removes any floating guide and notifies the subclass.
            removeFloatingGuide(true);
        } else {
            releaseStateHolder();
            // A pending selection only survives hiding if the adapter still has something
            // selected.
            if (hasPendingSelect && recordAdapter.getSelectedItem() == null) {
                hasPendingSelect = false;
            }
        }
        onVisibilityChanged(visible);
        updateEmptyTips();
    }

    public final void removeFloatingGuide(boolean notify) {
        // Does nothing when no guide was set.
        View guideView = floatingGuideView;
        if (guideView == null) {
            return;
        }
        activity.rootLayout.removeView(guideView);
        if (notify) {
            onGuideDismissed();
        }
    }

    public void notifyRecordSelected(E item) {
        // Safe to call before bindViewsAndSetup, since a null adapter is skipped.
        if (recordAdapter != null) {
            recordAdapter.selectItem(item);
        }
    }

    public final void releaseStateHolder() {
        // Returns immediately when no holder is set.
        if (stateHolder == null) {
            return;
        }
        throw null;
    }

    /**
     * Corner radius of the saved-tip highlight; subclasses may override.
     */
    public int getGuideMargin() {
        return ScreenUtils.dpToPx(10.0f);
    }

    /**
     * Size of the rectangle centered on the target in showSavedTip, 60 by 70dp.
     */
    public Size getGuideSize() {
        return new Size(ScreenUtils.dpToPx(60.0f), ScreenUtils.dpToPx(70.0f));
    }

    public boolean shouldPadHighlight() {
        return true;
    }

    /**
     * Leaves edit mode even when no highlight exists, which lets the delete path call this
     * unconditionally.
     */
    public final void dismissHighlight() {
        if (guideHighlight != null) {
            guideHighlight.dismiss();
        }
        recordAdapter.setEditMode(false);
    }

    @Override
    public void onHighlightCancel() {
        super.onHighlightCancel();
        onPanelUpdate();
    }

    @Override
    public void onUpdate() {
        super.onUpdate();
        onPanelUpdate();
    }

    @Override
    public boolean hasPendingWork() {
        // Short-circuits: showing the save guide counts as pending work, and only otherwise is the
        // parent asked. Calling this therefore may show the guide.
        return tryShowMyEditGuide() || super.hasPendingWork();
    }

    public void bindViews(SmartRecyclerView recyclerView, TextView emptyView, TextView tipView) {
        // Without a footer; updateEmptyTips skips a null footer.
        bindViewsAndSetup(recyclerView, emptyView, tipView, null);
    }

    /**
     * Must run before the panel is shown or closed, since other methods use recyclerView and
     * recordAdapter without null checks.
     */
    public void bindViewsAndSetup(SmartRecyclerView recyclerView, TextView emptyView, TextView tipView, FrameLayout footerContainer) {
        this.recyclerView = recyclerView;
        this.emptyView = emptyView;
        this.tipView = tipView;
        this.footerContainer = footerContainer;
        releaseRecordsView();
    }
}
