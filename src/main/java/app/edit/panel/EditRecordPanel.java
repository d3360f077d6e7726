/*
 * Manages a panel of saved edit records on the image editing screen: saving the current edit,
 * listing saved records in a horizontal list, applying, deleting and reordering them, and showing
 * guide overlays. Subclasses supply storage and editing through the abstract hooks, and this class
 * calls them in a fixed order from its click, dialog and list callbacks. bindViews or
 * bindViewsWithContainer must run first, because nearly every method touches recyclerView,
 * recordAdapter or tvEmptyTip. The edit button is created in onBeforeShow and removed in onHide.
 * Records load on a background thread and reach the adapter on the UI thread.
 */
package app.edit.panel;

import android.annotation.SuppressLint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Log;
import android.util.Size;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import androidx.core.util.Consumer;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.cherisher.face.beauty.editor.R;
import com.weltetec.xt.activity.image.ImageEditActivity;
import com.weltetec.xt.detect.DetectData;
import com.weltetec.xt.model.EditStatus;
import com.weltetec.xt.model.image.RoundBaseInfo;
import com.weltetec.xt.model.record.BaseEditRecord;
import com.weltetec.xt.view.HighlightView;
import com.weltetec.xt.view.RepeatToastView;
import com.prilaren.album.view.SmartRecyclerView;
import com.prilaren.album.view.SmoothLinearLayoutManager;

import app.billing.EditRecordStore;
import app.edit.export.ExportModule;
import app.image.ImageLoader;
import app.ui.adapter.ListenerHelper;
import app.ui.adapter.RecordAdapter;
import app.dialog.InteractDialog;
import app.util.ClickThrottle;
import app.util.DateUtils;
import app.util.FaceRectUtils;
import app.util.GeometryUtil;
import app.util.LanguageUtils;
import app.util.ScreenUtils;
import app.util.ThreadUtils;
import app.util.VibrationHelper;
import app.toast.ToastUtils;
import app.view.EmptyHolder;

import java.util.ArrayList;
import java.util.List;

public abstract class EditRecordPanel<T extends RoundBaseInfo, E extends BaseEditRecord> extends RoundEditBase<T> {
    // Maximum number of saved records.
    private static final int MAX_RECORD_COUNT = 10;
    public SmartRecyclerView recyclerView;
    public TextView tvEmptyTip;
    public TextView hintView;
    public FrameLayout hintContainer;
    public ImageView myEditBtn;
    public RecordAdapter<E> recordAdapter;
    public View lastRecordView;
    public HighlightView doneGuideView;
    /**
     * Snapshot of the adapter items taken on long press; resetSavedRecords compares it with the
     * current list by identity and then sets it back to null.
     */
    public List<E> savedRecords;
    /**
     * Set when the floating last-record card is tapped; setPanelVisible(false) clears it when the
     * adapter has no selected item.
     */
    public boolean recordUsed;
    /**
     * Copy of recordUsed taken each time the adapter reports a selection.
     */
    public boolean recordPicked;
    /**
     * Once true it stays true until onHide resets it, so onFaceDetectResult stops calling
     * isRecordReady.
     */
    public boolean guideShown;

    public EmptyHolder helper;

    public EditRecordPanel(ImageEditActivity activity, DetectData.InfoType type) {
        super(activity,type);
    }

    /**
     * Shared listener for the edit button, created once so every new button from addEditButton
     * gets the same handler.
     */
    public final View.OnClickListener clickListener = this::onSaveClicked;

    /**
     * Checks run cheapest first: a one-second click throttle, the cap of MAX_RECORD_COUNT records,
     * then the subclass check. Only then are the edit state saved, the edit prepared and the
     * delayed commit scheduled. The empty hint and list are refreshed last so they show the new
     * count.
     */
    private void onSaveClicked(View v) {
        if (!ClickThrottle.isIntervalElapsed(1000)) {
            return;
        }
        if (getRecordCount() >= MAX_RECORD_COUNT) {
            ToastUtils.showText(getString(R.string.myedit_save_full));
            return;
        }
        if (!canSaveRecord()) {
            return;
        }
        saveEditState();
        prepareEdit();
        onRecordsSaved();
        updateEmptyHint();
        recordAdapter.notifyDataSetChanged();
    }

    public abstract boolean canSaveRecord();

    public abstract void prepareEdit();

    @Override
    public void onBeforeShow() {
        super.onBeforeShow();
        addEditButton();
    }

    /**
     * Builds a new button on each call, pinned above the panel container and 10dp from the
     * parent's end edge.
     */
    public final void addEditButton() {
        myEditBtn = new ImageView(activity);
        myEditBtn.setImageResource(R.drawable.xt_selector_myedit);
        ConstraintLayout.LayoutParams lp = new ConstraintLayout.LayoutParams(
                ConstraintLayout.LayoutParams.WRAP_CONTENT,
                ConstraintLayout.LayoutParams.WRAP_CONTENT);

        lp.bottomToTop = R.id.fl_above_panel_container;
        // 0 constrains to the parent
        lp.endToEnd = 0;
        lp.setMarginEnd(ScreenUtils.dpToPx(10));

        myEditBtn.setLayoutParams(lp);
        // Inserting at the bottom bar's index places the button before it in drawing order. If the
        // bottom bar is not a child, indexOfChild returns -1 and addView appends at the end.
        int index = activity.rootLayout.indexOfChild(activity.bottomBar);
        activity.rootLayout.addView(myEditBtn, index);
        myEditBtn.setOnClickListener(clickListener);
    }

    /**
     * The success toast always shows. Unless the subclass blocks it, the record is applied and the
     * edit finished one second later through commitPendingEdit.
     */
    public final void onRecordsSaved() {
        RepeatToastView.show(getString(R.string.preset_save_suc), 1000);
        if (isSaveBlocked()) {
            return;
        }
        ThreadUtils.runDelayed(this::commitPendingEdit, 1000);
    }

    public abstract boolean isSaveBlocked();

    /**
     * Runs after the one-second delay, so it re-checks isInactive in case the panel went away
     * meanwhile.
     */
    private void commitPendingEdit() {
        if (isInactive()) {
            return;
        }
        applyRecord();
        finishEdit();
    }

    /**
     * If the guide is shown, this returns true without asking the base class, so a true result may
     * come from the guide rather than from destruction.
     */
    @Override
    public boolean isDestroyed() {
        return showGuideIfReady() || super.isDestroyed();
    }

    /**
     * Shows the guide only when the edit button is enabled and no edit is in progress. It saves
     * the edit state first and reports true so isDestroyed stops there.
     */
    public final boolean showGuideIfReady() {
        if (!myEditBtn.isEnabled() || isEditing()) {
            return false;
        }
        saveEditState();
        showEditGuide();
        return true;
    }

    /**
     * Routes detection through onFaceDetectResult together with the face data stored for the
     * current round id.
     */
    @Override
    public void onDetectResult(boolean detectedFace) {
        onFaceDetectResult(detectedFace, DetectData.faceData.get(getCurrentRoundId()));
    }

    public abstract boolean isRecordReady();

    public abstract boolean isEditing();

    @Override
    public void onEditStart() {
        super.onEditStart();
    }

    /**
     * Removes the button, hides the list (which also runs setPanelVisible's hide branch), and
     * drops the last-record card without calling dismissLastRecord. It then re-arms the guide
     * check.
     */
    @Override
    public void onHide() {
        super.onHide();
        removeEditButton();
        setPanelVisible(false);
        removeLastRecordView(false);
        guideShown = false;
    }

    public abstract void saveEditState();

    public abstract void applyRecord();

    public abstract void finishEdit();

    /**
     * Dims the screen except for a circle around the edit button. Touches are not consumed, and a
     * touch that passes through dismisses the overlay.
     */
    public final void showEditGuide() {
        HighlightView highlightView = new HighlightView(activity);
        highlightView.setMaskColor2(0x991A1A1A)
                .addHighlight(new HighlightView.HighlightBuilder()
                        .view(myEditBtn, HighlightView.HighlightType.Circle)
                        .cornerRadius(ScreenUtils.dpToPx(15))
                        .scale(0.68f)
                        .build())
                .setConsumeTouch(false);

        highlightView.setPassThroughAction(() -> {
            if (highlightView.isShowing()) highlightView.dismiss();
        });

        // 创建文本提示
        View tipView = LayoutInflater.from(activity).inflate(R.layout.view_guide_my_edit, null);
        TextView tvTip = tipView.findViewById(R.id.tvTip);
        tvTip.setText(getString(R.string.preset_guide_click));
        int[] itemPosition = ScreenUtils.getLocationOnScreen(myEditBtn);
        int margin = ScreenUtils.dpToPx(35);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, margin);
        lp.gravity = Gravity.TOP | Gravity.END;
        // Centres the 35dp-high tip on the button's top edge, then shifts it down 22dp. For
        // example, with the button's top at y=1000 and 3x density, the top margin is 1000 - 52.5 +
        // 66 = 1013.
        lp.topMargin = (int) (itemPosition[1] - margin / 2f + ScreenUtils.dpToPx(22));
        lp.setMarginEnd(ScreenUtils.dpToPx(54));
        highlightView.addView(tipView, lp);
        highlightView.show();
    }

    /**
     * Adds a floating card for the given record with its date, cover, tap-to-apply and close
     * actions, then sets its visibility from the current panel state.
     */
    public void showLastRecordView(E record) {
        View root = LayoutInflater.from(activity).inflate(R.layout.view_last_record, null);
        lastRecordView = root;
        TextView tvName = root.findViewById(R.id.tv_name);
        ImageView ivCover = root.findViewById(R.id.iv_cover);
        ImageView ivClose = root.findViewById(R.id.iv_close);
        root.setClickable(true);

        int[] location = new int[2];
        activity.bottomPanel.getLocationOnScreen(location);
        int dpToPx = ScreenUtils.dpToPx(100);
        // The bottom margin puts the card 100dp above the top of the bottom panel. For example,
        // with a root height of 2000, the panel at y=1500 and 3x density, h = 2000 - 1500 + 300 =
        // 800.
        int h = activity.rootLayout.getHeight() - location[1] + dpToPx;

        ConstraintLayout.LayoutParams lp = new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.WRAP_CONTENT, ConstraintLayout.LayoutParams.WRAP_CONTENT);
        lp.bottomToBottom = 0;
        lp.startToStart = 0;
        lp.endToEnd = 0;
        lp.bottomMargin = h;
        tvName.setText(DateUtils.formatTimestamp(record.createTime, "MM/dd"));
        // Skipping the memory cache makes the cover load again from its path instead of reusing a
        // cached bitmap.
        ImageLoader.ofUrl(EditRecordStore.getCoverPath(record.cover))
                .setSkipMemoryCache(true)
                .into(ivCover);
        root.setOnClickListener(v -> onRecordClicked(record, v));
        ivClose.setOnClickListener(this::onCloseClicked);
        activity.rootLayout.addView(root, lp);
        updateLastRecordVisibility();
    }

    public abstract void dismissLastRecord();

    /**
     * A 200ms throttle stops double taps. The flag is set before onRecordUsed so the subclass sees
     * it set, and the card is removed from the root before dismissLastRecord runs.
     */
    private void onRecordClicked(E record, View view) {
        if (!ClickThrottle.isIntervalElapsed(200)) {
            return;
        }
        recordUsed = true;
        onRecordUsed(record);
        activity.rootLayout.removeView(lastRecordView);
        dismissLastRecord();
    }

    public abstract void onRecordUsed(E record);

    public abstract void onRecordSelected(E record, boolean selected);

    public abstract void onRecordDeleted(E deleted);

    public void notifyRecordAdded(E added) {
        if (recordAdapter != null) {
            recordAdapter.selectItem(added);
        }
    }

    public void refreshRecordAt(int index) {
        if (recordAdapter != null) {
            recordAdapter.selectItem(index);
        }
    }

    private void onCloseClicked(View view) {
        activity.rootLayout.removeView(lastRecordView);
        dismissLastRecord();
    }

    public int getArrowOffset() {
        return ScreenUtils.dpToPx(10);
    }

    /**
     * On confirm, onRecordDeleted runs before the item leaves the adapter. When the list becomes
     * empty, edit mode ends and the long-press snapshot is compared and cleared before
     * onRecordRemoved. Cancelling does nothing.
     */
    public void confirmDeleteRecord(final int position, final E record) {
        int width = ScreenUtils.dpToPx(300);
        InteractDialog dialog = new InteractDialog(activity);
        dialog.setPanelSize(width, ConstraintLayout.LayoutParams.WRAP_CONTENT)
                .setTitleLabel(getString(R.string.preset_delete_title))
                .setContentText(getString(R.string.preset_delete_content))
                .setInactiveLabel(getString(R.string.preset_delete_negative))
                .setActiveLabel(getString(R.string.preset_delete_positive))
                .setListener(new InteractDialog.EmptyInteractListener() {
                    @Override
                    public void onConfirm() {
                        onRecordDeleted(record);
                        recordAdapter.removeItem(position);
                        if (getRecordCount() <= 0) {
                            hideHighlight();
                            resetSavedRecords();
                        }
                        onRecordRemoved(record);
                    }

                    @Override
                    public void onInactive() {
                    }
                })
                .show();
    }

    public abstract int getRecordCount();

    public abstract void onRecordRemoved(E record);

    public Size getTipSize() {
        return new Size(ScreenUtils.dpToPx(60), ScreenUtils.dpToPx(70));
    }

    public abstract void onPanelToggled(boolean visible);

    public final void hideHighlight() {
        if (doneGuideView != null) {
            doneGuideView.dismiss();
        }
        recordAdapter.setEditMode(false);
    }

    /**
     * Reports a change when a snapshot exists and the current list differs in size, differs at any
     * position by reference, or is null. For example, the snapshot [a, b, c] against [a, c]
     * differs in size. With no snapshot, nothing is reported. The snapshot is always cleared.
     */
    public final void resetSavedRecords() {
        List<E> current = recordAdapter.getItems();
        boolean changed = current != null && savedRecords != null && savedRecords.size() != current.size();
        if (!changed && current != null && savedRecords != null) {
            for (int i = 0; i < current.size(); i++) {
                if (current.get(i) != savedRecords.get(i)) {
                    changed = true;
                    break;
                }
            }
        }
        if (current == null && savedRecords != null) {
            changed = true;
        }
        if (changed) {
            onRecordListChanged();
        }
        savedRecords = null;
    }

    public abstract void onRecordListChanged();

    public final void releaseHelper() {
        if (helper != null) {
            throw null;
        }
    }

    /**
     * Calls the base onDetectResult directly, not this class's override, which would loop back
     * here.
     */
    public void onFaceDetectResult(boolean detected, float[] info) {
        super.onDetectResult(detected);
        if (guideShown) {
            return;
        }

        // The readiness check runs only when face data exists and its first element equals 1.0,
        // and only until it first returns true.
        if (info != null && info[0] == 1.0f) {
            guideShown = isRecordReady();
        }
    }

    /**
     * Exports a crop around the selected face to coverPath and refreshes the list when the file is
     * written.
     */
    public void captureCover(String coverPath) {
        float[] info = DetectData.faceData.get(getCurrentRoundId());
        RectF[] rects = info != null ? FaceRectUtils.parseFaceBounds(info) : null;
        // The full frame (0,0)-(1,1) is the fallback when there is no face data or the selected
        // index is beyond the parsed faces; scaled by the image size, it covers the whole image.
        RectF faceRect = rects != null && rects.length > EditStatus.selectedFace
                ? rects[EditStatus.selectedFace]
                : new RectF(0.0f, 0.0f, 1.0f, 1.0f);

        Size imageSize = imageEditor.getImageSize();

        // The face rect is scaled to image pixels, then passed with a factor of 1.4 and the full
        // image bounds to clampCenteredRect.
        Rect cropRect = GeometryUtil.clampCenteredRect(
                GeometryUtil.scaleToRect(faceRect, imageSize.getWidth(), imageSize.getHeight()),
                1.4f,
                new Rect(0, 0, imageSize.getWidth(), imageSize.getHeight()));

        activity.getExportModule().exportRegion(cropRect, coverPath, new ExportModule.ExportPathCallback() {
            @Override
            public void onPath(String p) {
                if (isInactive()) {
                    return;
                }
                // The adapter is touched only on the UI thread, and only while the list is shown.
                activity.runOnUiThread(this::refreshCover);
            }

            private void refreshCover() {
                if (recyclerView.isShown()) {
                    recordAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onFailure() {
                Log.e("EditRecordImpl", "capture cover failed");
            }
        });
    }

    private void onDoneClicked(View view) {
        hideHighlight();
        resetSavedRecords();
    }

    /**
     * Puts a rounded highlight the size of getTipSize over the centre of the view and a text
     * bubble above it. The arrow is aligned after layout, and a touch outside dismisses it.
     */
    @SuppressLint("ClickableViewAccessibility")
    public void showSavedTip(View view) {
        if (view == null) return;
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        String hint = getString(R.string.preset_saved_tip);

        Size tipSize = getTipSize();
        // Centres the tip on the view. For example, a view at x=100 that is 80 wide with a
        // 180-wide tip gives x = 100 + 40 - 90 = 50.
        float x = location[0] + view.getWidth() / 2f - tipSize.getWidth() / 2f;
        float y = location[1] + view.getHeight() / 2f - tipSize.getHeight() / 2f;
        RectF rect = new RectF(x, y, x + tipSize.getWidth(), y + tipSize.getHeight());

        HighlightView.HighlightItem item = new HighlightView.HighlightBuilder()
                .rect(rect)
                .cornerRadius(getArrowOffset())
                .build();
        item.view = view;
        HighlightView highlightView = new HighlightView(activity)
                .addHighlight(item)
                .show();

        // 创建文本提示
        View parent = LayoutInflater.from(activity).inflate(R.layout.view_free_stretch_guide, null);
        View arrowView = parent.findViewById(R.id.iv_triangle);
        TextView tvProtect = parent.findViewById(R.id.tv_protect);
        tvProtect.setText(hint);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                ConstraintLayout.LayoutParams.WRAP_CONTENT, ConstraintLayout.LayoutParams.WRAP_CONTENT
        );
        layoutParams.gravity = Gravity.BOTTOM;
        // The margin is measured from the real screen height, so the bubble's bottom edge sits 8dp
        // below the view's top.
        layoutParams.bottomMargin = ScreenUtils.getRealScreenHeight() - location[1] - ScreenUtils.dpToPx(8);
        highlightView.addView(parent, layoutParams);

        // Posted so the bubble has been laid out and parent.getWidth() is measured before the RTL
        // branch uses it.
        highlightView.post(() -> alignGuideArrow(arrowView, parent, rect, tipSize, x));
        highlightView.setOutsideTouchListener(() -> highlightView.dismiss());
    }

    private void alignGuideArrow(View arrowView, View parent, RectF rect, Size tipSize, float x) {
        if (isInactive()) {
            return;
        }

        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) arrowView.getLayoutParams();
        // Removing the end-alignment rule from the layout lets the arrow's position come only from
        // the setX offsets below.
        lp.removeRule(RelativeLayout.ALIGN_END);
        arrowView.setLayoutParams(lp);

        if (LanguageUtils.isRtlLocale()) {
            // Right-to-left: the bubble's right edge meets the tip's right edge. Otherwise its
            // left edge starts at the tip's left.
            parent.setX(rect.right - parent.getWidth());
            // Offsets the arrow by half the tip width minus half of 24dp. For example, a 60dp tip
            // gives 30 - 12 = 18dp, negated for right-to-left.
            arrowView.setX((int) -(tipSize.getWidth() / 2f - ScreenUtils.dpToPx(24) / 2f));
        } else {
            parent.setX(x);
            arrowView.setX((int) (tipSize.getWidth() / 2f - ScreenUtils.dpToPx(24) / 2f));
        }
    }

    public boolean shouldShowMargin() {
        return true;
    }

    /**
     * The list counts as empty only while it is shown and holds no records. The hint view is
     * hidden in that case but not shown again otherwise, since setPanelVisible controls it.
     */
    public void updateEmptyHint() {
        boolean empty = recyclerView.isShown() && getRecordCount() == 0;
        tvEmptyTip.setVisibility(empty ? View.VISIBLE : View.GONE);
        if (hintView != null && empty) {
            hintView.setVisibility(View.GONE);
        }
        if (hintContainer != null) {
            hintContainer.setVisibility(empty ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * The list scrolls horizontally and starts hidden. Change animations are turned off so
     * notifyDataSetChanged redraws items without the cross-fade. The cast expects the recycler
     * view's item animator to be a SimpleItemAnimator.
     */
    public final void initRecyclerView() {
        if (hintView != null) {
            hintView.setVisibility(View.GONE);
        }
        recordAdapter = new RecordAdapter<>();
        // 0 = horizontal orientation
        recyclerView.setLayoutManager(new SmoothLinearLayoutManager(activity, 0));
        SimpleItemAnimator itemAnimator = (SimpleItemAnimator) recyclerView.getItemAnimator();
        itemAnimator.setSupportsChangeAnimations(false);
        recyclerView.setAdapter(recordAdapter);
        recyclerView.setVisibility(View.GONE);
        recordAdapter.attachToRecyclerView(recyclerView);
        recordAdapter.setListener(adapterListener);
        // Load the saved records off the main thread.
        ThreadUtils.runBackground(this::loadRecordsAsync);
    }

    /**
     * loadRecords runs off the main thread. The result is dropped if the activity is no longer
     * valid, otherwise it is handed to the adapter on the UI thread.
     */
    private void loadRecordsAsync() {
        List<E> records = loadRecords();
        if (isActivityInvalid()) {
            return;
        }
        activity.runOnUiThread(() -> applyRecords(records));
    }

    private void applyRecords(List<E> records) {
        recordAdapter.setData(records);
    }

    public abstract List<E> loadRecords();

    /**
     * Maps adapter events to panel actions: a change event asks to delete, a selection reports its
     * state, a long press enters edit mode and takes the snapshot, and a disabled click is
     * ignored.
     */
    public final RecordAdapter.RecordSelectionListener<E> adapterListener = new RecordAdapter.RecordSelectionListener<E>() {
        @Override
        public void onRecordChanged(int pos, E item, boolean consumed) {
            if (!ClickThrottle.isIntervalElapsedDefault()) {
                return;
            }
            confirmDeleteRecord(pos, item);
        }

        @Override
        public boolean onBeforeSelect(int pos, E item, boolean consumed) {
            onRecordSelected(item, recordAdapter.isSelected(item));
            // Returning false after the subclass hook leaves the selection to the adapter.
            recordPicked = recordUsed;
            return false;
        }

        @Override
        public void onRecordLongPress(int pos, E item, boolean consumed) {
            recordAdapter.setEditMode(true);
            showCustomDoneGuide();
            List<E> items = recordAdapter.getItems();
            if (items != null) {
                // A copy is taken so later removals in the adapter do not change the snapshot used
                // by resetSavedRecords.
                savedRecords = new ArrayList<>(items);
            }
        }

        @Override
        public void onDisabledClick() {
            ListenerHelper.ignoreListener(this);
        }
    };

    /**
     * Highlights the list area, extended 4dp above and 4dp below, and adds a 90x35dp Done button
     * 12.5dp above the navigation bar. It also vibrates and records that the delete tip was shown.
     */
    public final void showCustomDoneGuide() {
        int[] location = new int[2];
        recyclerView.getLocationOnScreen(location);
        int startX = location[0];
        int startY = location[1] - ScreenUtils.dpToPx(4);
        int endX = startX + recyclerView.getWidth();
        int endY = startY + recyclerView.getHeight() + ScreenUtils.dpToPx(8);
        RectF rect = new RectF(startX, startY, endX, endY);

        int radius = shouldShowMargin() ? ScreenUtils.dpToPx(6) : 0;
        doneGuideView = new HighlightView(activity)
                .addHighlight(new HighlightView.HighlightBuilder()
                        .rect(rect)
                        .cornerRadii(radius, 0, radius, 0)
                        .clickable(false)
                        .dismissOnTap(false)
                        .build())
                .show();

        TextView doneView = new TextView(activity);
        doneView.setText(getString(R.string.myedit_custom_done));
        doneView.setTextColor(0xFF615347);
        doneView.setBackgroundResource(R.drawable.xt_shape_bg_ffbe83_8dp);
        doneView.setTextSize(16);
        doneView.setGravity(Gravity.CENTER);

        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ScreenUtils.dpToPx(90), ScreenUtils.dpToPx(35));
        lp.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
        lp.bottomMargin = ScreenUtils.dpToPx(12.5f) + ScreenUtils.getNavigationBarHeight(activity);
        doneView.setLayoutParams(lp);
        doneGuideView.addView(doneView);
        doneView.setOnClickListener(this::onDoneClicked);
        VibrationHelper.vibrateDefault();
        EditStatus.setShowedEditRecordDeleteTip();
        releaseHelper();
    }

    /**
     * Showing refreshes the list and removes the last-record card with the dismiss hook. Hiding
     * clears recordUsed when nothing is selected. updateEmptyHint runs last because it reads the
     * list's new shown state.
     */
    public void setPanelVisible(boolean visible) {
        recyclerView.setVisibility(visible ? View.VISIBLE : View.GONE);
        if (hintView != null) {
            hintView.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
        if (visible) {
            recordAdapter.notifyDataSetChanged();
            refreshPanel();
            removeLastRecordView(true);
        } else {
            releaseHelper();
            if (recordUsed && recordAdapter.getSelectedItem() == null) {
                recordUsed = false;
            }
        }
        onPanelToggled(visible);
        updateEmptyHint();
    }

    public final void refreshPanel() {
    }

    public boolean isPanelVisible() {
        // INVISIBLE counts as hidden, too, and so does a panel not inflated yet.
        return recyclerView != null && recyclerView.getVisibility() == View.VISIBLE;
    }

    @Override
    public void restoreVisibility() {
        super.restoreVisibility();
    }

    /**
     * Hides the list, hints and empty tip, and makes the edit button INVISIBLE, not GONE, so it
     * keeps its place in the layout.
     */
    public void hidePanel() {
        recyclerView.setVisibility(View.GONE);
        tvEmptyTip.setVisibility(View.GONE);
        if (hintView != null) {
            hintView.setVisibility(View.GONE);
        }
        if (hintContainer != null) {
            hintContainer.setVisibility(View.GONE);
        }
        hideEditButton();
    }

    /**
     * INVISIBLE rather than GONE keeps the card's space; it shows only while the panel view is
     * visible and busy is false.
     */
    public final void updateLastRecordVisibility() {
        if (lastRecordView != null) {
            boolean show = isViewVisible() && !(busy);
            lastRecordView.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
        }
    }

    /**
     * Nulling the field makes showEditButton and hideEditButton do nothing until addEditButton
     * builds a new button.
     */
    public final void removeEditButton() {
        if (myEditBtn != null) {
            activity.rootLayout.removeView(myEditBtn);
            myEditBtn = null;
        }
    }

    public void showEditButton() {
        if (myEditBtn != null) {
            myEditBtn.setVisibility(View.VISIBLE);
        }
    }

    public void hideEditButton() {
        if (myEditBtn != null) {
            myEditBtn.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * The field keeps pointing at the removed view. Only a true flag notifies the subclass through
     * dismissLastRecord.
     */
    public final void removeLastRecordView(boolean notifyDismiss) {
        if (lastRecordView == null) {
            return;
        }
        activity.rootLayout.removeView(lastRecordView);
        if (notifyDismiss) {
            dismissLastRecord();
        }
    }

    public void bindViews(SmartRecyclerView recyclerView, TextView emptyView, TextView hintView) {
        bindViewsWithContainer(recyclerView, emptyView, hintView, null);
    }

    /**
     * All list and hint fields are assigned before initRecyclerView, which uses them;
     * hintContainer may be null.
     */
    public void bindViewsWithContainer(SmartRecyclerView recyclerView, TextView emptyView, TextView hintView, FrameLayout hintContainer) {
        this.recyclerView = recyclerView;
        this.tvEmptyTip = emptyView;
        this.hintView = hintView;
        this.hintContainer = hintContainer;
        initRecyclerView();
    }

    // Asks before using an edit; the callback receives true when the user confirms.
    public void confirmUseEdit(Consumer<Boolean> callback) {
        int width = ScreenUtils.dpToPx(300);
        InteractDialog dialog = new InteractDialog(activity);
        dialog.setPanelSize(width, ConstraintLayout.LayoutParams.WRAP_CONTENT)
                .setTitleLabel(getString(R.string.preset_use_edit_title))
                .setContentText(getString(R.string.preset_use_edit_content))
                .setInactiveLabel(getString(R.string.preset_delete_negative))
                .setActiveLabel(getString(R.string.preset_delete_positive))
                .setListener(new InteractDialog.EmptyInteractListener() {
                    @Override
                    public void onConfirm() {
                        // Cancelling leaves the callback uncalled, so it never receives false.
                        callback.accept(true);
                    }

                    @Override
                    public void onInactive() {
                    }
                })
                .show();
    }
}
