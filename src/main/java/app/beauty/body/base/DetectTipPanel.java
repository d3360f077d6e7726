/*
 * Adds shared behaviour for panels where the user picks a detected face or body: a highlight
 * overlay with a tip over the picker, a zoom animation onto a chosen rectangle, a reused toast
 * bubble, a loading dialog and delayed hiding of views. Showing the panel enables touch on the
 * zoom controller and hiding disables it, while show and exit clear the edit log's model entries.
 * Capture on the drawer is turned on before the zoom animation and turned off once it reports a
 * selection.
 */
package app.beauty.body.base;

import android.graphics.RectF;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.cherisher.face.beauty.editor.R;
import com.weltetec.xt.activity.video.VideoEditActivity;
import com.weltetec.xt.detect.DetectData;
import com.weltetec.xt.view.HighlightView;

import app.beauty.menu.ZoomController;
import app.util.ScreenUtils;
import app.util.ThreadUtils;
import app.toast.ToastUtils;
import app.view.ToastBubble;
import app.dialog.LoadingDialog;

import java.util.List;

public abstract class DetectTipPanel extends BasePanel {

    /**
     * Created only when loading is first shown, and set to null on dismiss, so each show after a
     * hide builds a new dialog.
     */
    public LoadingDialog loadingDialog;
    /**
     * Set when a highlight overlay opens; reset only by that overlay's dismiss listener.
     */
    public boolean highlightShowing = false;
    /**
     * Built and styled on the first showToastAt call, then reused.
     */
    public ToastBubble toast;
    /**
     * Lets only one delayed hide be queued; it stays true after the hide runs, until
     * clearActionPending resets it.
     */
    public boolean actionPending;
    public boolean tipShown = false;

    public DetectTipPanel(VideoEditActivity activity) {
        super(activity);
    }

    @Override
    public void onShow() {
        super.onShow();
        setSegmentEditing(true);
        if (activity.editLog.modelEditLog != null) {
            activity.editLog.modelEditLog = null;
        }
    }

    /**
     * The engine's viewport is handed to the zoom controller as its four ints in order, so the
     * animation starts from what is on screen.
     */
    public void selectRange(RectF rect) {
        ZoomController controller = activity.zoomController;
        int[] area = activity.editEngine.getTransformFilter().getViewport();
        controller.setupImage(area[0], area[1], area[2], area[3]);
        unlockEditing();
        ZoomController.AnimationCallback callback = selected -> {
            onSegmentSelected(controller, selected);
        };
        controller.animateToRect(rect, 5f, callback);
    }

    /**
     * Runs when the animation ends, so it first checks that the activity still exists and the
     * panel is still shown. The displayed points are sent as vertices in both cases; only a
     * selection turns capture off.
     */
    private void onSegmentSelected(ZoomController controller, boolean selected) {
        if (isUnavailable()) return;
        activity.editEngine.getTransformFilter().setVerticesAsync(controller.getDisplayedPoints());
        if (selected) {
            lockEditing();
        }
    }

    @Override
    public void onHide() {
        // Touch on the zoom controller is disabled before the base hook runs.
        setSegmentEditing(false);
        super.onHide();
    }

    @Override
    public void onClose() {
        super.onClose();
        activity.showToastDefault(false, null);
    }

    /**
     * Nothing is shown when the face or body picker view is missing. Touches reach the screen
     * beneath the overlay where the person mark view's hit test accepts them. The tip is posted
     * with zero delay, so it is built on a later turn of the main loop, after the overlay is
     * shown.
     */
    public void createDetectHighlight(DetectData.InfoType type, String toastText, boolean blockInput) {
        int viewId = type == DetectData.InfoType.FACE ? R.id.iv_multi_face : R.id.iv_multi_body;
        View targetView = activity.findViewById(viewId);
        if (targetView == null) return;

        highlightShowing = true;
        HighlightView highlightView = new HighlightView(activity)
                .setTouchFilter((x, y) -> hitTest(x, y))
                .show();

        highlightView.setDismissListener(this::resetHighlight);

        Runnable showTip = () -> showTipBubble(highlightView, type, targetView, blockInput);
        activity.getPersonMarkView().postDelayed(showTip, 0L);
    }

    private void resetHighlight() {
        highlightShowing = false;
        onHighlightCancel();
    }

    /**
     * Subclass hook, called after highlightShowing is cleared when the overlay is dismissed.
     */
    public void onHighlightCancel() {

    }

    private boolean hitTest(float x, float y) {
        return activity.getPersonMarkView().checkTouchOnScreen(x, y);
    }

    /**
     * The overlay may have been dismissed, or the panel hidden, before the posted tip runs.
     */
    private void showTipBubble(HighlightView highlightView, DetectData.InfoType type, View targetView, boolean blockInput) {
        if (isUnavailable() || !highlightView.isShowing()) return;

        TextView tipView = (TextView) LayoutInflater.from(activity).inflate(R.layout.view_edit_tip, null);
        int resId = type == DetectData.InfoType.FACE ? R.string.choose_face_tip : R.string.choose_body_tip;
        tipView.setText(getString(resId));

        int[] loc = ScreenUtils.getLocationOnScreen(targetView);
        // Width is WRAP_CONTENT, height 34dp, and gravity 1 is CENTER_HORIZONTAL.
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(-2, ScreenUtils.dpToPx(34f));
        lp.gravity = 1;
        highlightView.addView(tipView, lp);
        // Center the tip vertically on the target view
        tipView.setY(loc[1] + targetView.getHeight() / 2f - ScreenUtils.dpToPx(34f) / 2f);

        List<RectF> formatRects = activity.getPersonMarkView().getFormatRects();

        // The confirm and contrast buttons always get rectangular cutouts at 0.69 scale with 6dp
        // corners.
        HighlightView.HighlightBuilder btnHighlight = new HighlightView.HighlightBuilder();
        highlightView.addHighlight(btnHighlight
                .view(activity.confirmButton, HighlightView.HighlightType.Rectangle)
                .scale(0.69f).cornerRadius(ScreenUtils.dpToPx(6f)).build()
        ).addHighlight(new HighlightView.HighlightBuilder()
                .view(activity.contrastButton, HighlightView.HighlightType.Rectangle)
                .scale(0.69f).cornerRadius(ScreenUtils.dpToPx(6f)).build()
        );

        // Person rectangles, grown by 3dp, and a circle on the picker are cut out only while the
        // picker is visible.
        if (targetView.getVisibility() == View.VISIBLE) {
            highlightView.addHighlights(new HighlightView.HighlightListBuilder().rects(formatRects)
                    .expand(ScreenUtils.dpToPx(3f)).getHighlights())
                    .addHighlight(new HighlightView.HighlightBuilder()
                    .view(targetView, HighlightView.HighlightType.Circle).scale(0.68f).build()
            );
        }

        // blockInput also cuts out extraIcon3; showDetectTip sets it whenever the panel has a
        // tutorial.
        if (blockInput) {
            highlightView.addHighlight(new HighlightView.HighlightBuilder()
                    .view(activity.extraIcon3, HighlightView.HighlightType.Circle).scale(0.69f).build()
            ).invalidate();
        } else {
            highlightView.invalidate();
        }
        highlightView.invalidate();

    }

    @Override
    public void onExit() {
        super.onExit();
        clearEditState();
        if (activity.editLog.modelEditDoneLog != null) {
            activity.editLog.modelEditDoneLog = null;
        }
    }

    public final void clearEditState() {
    }

    /**
     * True when the person has no segments yet: a new segment then starts at the beginning of the
     * video, otherwise at the playhead.
     */
    public boolean isValidSelection(List bodyRects) {
        // A null list counts as empty: null or an empty list gives true, one rectangle gives
        // false.
        return bodyRects == null || bodyRects.isEmpty();
    }

    public final boolean shouldBlockBack() {
        return false;
    }

    /**
     * shouldBlockBack is final and returns false, so back handling always falls to the base, which
     * returns false unless a subclass overrides it.
     */
    @Override
    public boolean onBackPressed() {
        if (shouldBlockBack()) {
            return true;
        }
        return super.onBackPressed();
    }

    public void showDetectTip(DetectData.InfoType type, String text) {
        createDetectHighlight(type, text, getTutorial() != null);
    }

    /**
     * The difference is compared as a float against 100000, and the tip is formatted with 0.1:
     * start 0 with end 99999 shows the toast and returns false, end 100000 passes.
     */
    public boolean checkSegmentLength(long start, long end) {
        if (end - start < 100000.0f) {
            ToastUtils.showText(String.format(getString(R.string.add_segment_short_tip), Float.valueOf(0.1f)));
            return false;
        }
        return true;
    }

    /**
     * Both capture toggles do nothing until attachDrawer or setEditHost has set a drawer.
     */
    public void lockEditing() {
        if (editHost != null) {
            editHost.requestCapture(false);
        }
    }

    public void unlockEditing() {
        if (editHost != null) {
            editHost.requestCapture(true);
        }
    }

    public final void setSegmentEditing(boolean enabled) {
        activity.zoomController.setTouchEnabled(enabled);
    }

    /**
     * Restores the interception window to 200 ms.
     */
    public void resetInterceptMoment() {
        activity.rootLayout.setInterceptMoment(200L);
    }

    public void setInterceptMoment(long ms) {
        activity.rootLayout.setInterceptMoment(ms);
    }

    public long getCurrentPosition() {
        return activity.getProgressBar().getCurrentTime();
    }

    public void clearActionPending() {
        actionPending = false;
    }

    /**
     * The hide runs 500 ms later; calls made while one is pending are ignored, so two calls within
     * 100 ms hide once and run only the first followUp.
     */
    public void hideViewThen(View hideTarget, Runnable followUp) {
        if (actionPending) return;
        actionPending = true;
        ThreadUtils.runDelayed(() -> {
            hideViewNow(hideTarget, followUp);
        }, 500L);
    }

    public void hideView(View hideTarget) {
        hideViewThen(hideTarget, null);
    }

    /**
     * Checked again when the delay ends: calling clearActionPending within the 500 ms cancels the
     * hide, and a null target skips followUp as well.
     */
    private void hideViewNow(View hideTarget, Runnable followUp) {
        if (isUnavailable()) return;

        if (actionPending && hideTarget != null) {
            hideTarget.setVisibility(View.INVISIBLE);
            if (followUp != null) followUp.run();
        }
    }

    public void showToast(boolean show, String text) {
        showToastAt(show, text, 0.0f);
    }

    /**
     * The bubble shows only when show is true and text is non-empty, otherwise it hides. Its
     * offset is the panel background top minus 10dp plus offsetY, cast to int: top 1500, 10dp as
     * 30px, offset 0 gives 1470.
     */
    public void showToastAt(boolean show, String text, float offsetY) {
        if (toast == null) {
            toast = new ToastBubble(activity);
            toast.setTextColor("#FF6B6B6B")
                    .setTextSize(14)
                    .setPadding(10, 8)
                    .setBackground(R.drawable.xt_bg_toast_light)
                    .setBold(false);
        }

        if (show && !TextUtils.isEmpty(text)) {
            int top = (int) (activity.panelBackground.getTop() - ScreenUtils.dpToPx(10f) + offsetY);
            toast.setOffsetY(top).show(text);
            return;
        }
        toast.hide();
    }

    public void showLoading(boolean show) {
        toggleLoading(show, 500);
    }

    /**
     * delayMs takes effect only when a dialog is created; a second show reuses the existing dialog
     * with its first delay.
     */
    public void toggleLoading(boolean show, int delayMs) {
        if (show && loadingDialog == null) {
            loadingDialog = new LoadingDialog(activity);
            loadingDialog.setDelayMs(delayMs);
            loadingDialog.setAutoDismiss(true);
        }

        if (show) {
            loadingDialog.show();
        } else if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }

    public void hideEditPanel() {
        setEditPanelVisible(false);
    }

    /**
     * Has no effect without a drawer; the flag goes straight to the drawer's renderFrame.
     */
    public void setEditPanelVisible(boolean visible) {
        if (editHost != null) {
            editHost.renderFrame(visible);
        }
    }

}
