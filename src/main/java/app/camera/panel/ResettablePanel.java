/*
 * Base for bottom-bar camera panels that have a hide button and use the activity's shared reset
 * label. Each show makes tipText visible when isTipEnabled allows and rebinds both the hide button
 * and tipText to this panel, so the panel shown last owns the reset click. Confirming the reset
 * dialog calls onReset2, and subclasses override it, together with isLocked, getPanelHeight and
 * isTipEnabled, to supply their own behaviour.
 */
package app.camera.panel;

import android.view.View;
import android.view.ViewGroup;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.cherisher.face.beauty.editor.R;
import com.weltetec.xt.activity.camera.CameraActivity;

import app.dialog.InteractDialog;
import app.prefs.CameraStatusStore;
import app.ui.toast.ToastHelper;
import app.util.ClickThrottle;
import app.util.ScreenUtils;

public abstract class ResettablePanel extends CameraPanel {
    public ToastHelper tipView;
    public String label;

    public ResettablePanel(CameraActivity activity, String label) {
        super(activity);
        this.label = label;
    }

    /**
     * Throttled at 200 ms and ignored while isLocked returns true; otherwise it hides the panel
     * through setPanelVisible.
     */
    private void onHideClick(View view) {
        if (ClickThrottle.isWithinInterval(200L)) {
            return;
        }

        if (isLocked()) {
            return;
        }

        setPanelVisible(false);
    }

    public void onReset2() {
        // Do nothing
    }

    /**
     * Does nothing while tipText is disabled, so setResetEnabled(false) blocks the dialog. The
     * confirm callback is throttled again before onReset2 runs, and cancelling does nothing.
     */
    private void onResetClick(View view) {
        if (ClickThrottle.isWithinInterval(200L)) {
            return;
        }

        if (activity == null) {
            return;
        }

        if (!activity.tipText.isEnabled()) {
            return;
        }

        InteractDialog dialog = new InteractDialog(activity);
        dialog.setPanelSize(ScreenUtils.dpToPx(290), ScreenUtils.dpToPx(179));
        dialog.setTitleLabel(getString(R.string.Restore));
        dialog.setContentText(getString(R.string.cam_reset));
        dialog.setActiveLabel(getString(R.string.back_yes));
        dialog.setInactiveLabel(getString(R.string.back_no));
        dialog.setInteractListener(new InteractDialog.EmptyInteractListener() {
            @Override
            public void onActive() {
                if (ClickThrottle.isWithinInterval(200L)) {
                    return;
                }

                onReset2();
            }

            @Override
            public void onInactive() {
            }
        });
        dialog.show();
    }

    public boolean isLocked() {
        return false;
    }

    @Override
    public void onShown() {
        // INVISIBLE rather than GONE keeps the label's space in the layout.
        activity.tipText.setVisibility(isTipEnabled() ? View.VISIBLE : View.INVISIBLE);
        bindClicks();
    }

    @Override
    public void createView() {
        // The panel goes into the activity's panel bar, above its separation point, at
        // getPanelHeight. That is wrap-content unless a subclass overrides it.
        ConstraintLayout.LayoutParams lps = new ConstraintLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getPanelHeight());
        lps.topToTop = 0;
        lps.bottomToTop = R.id.view_panel_separation_point;
        activity.bottomPanel.addView(view, lps);
    }

    /**
     * A pro preset makes the reset label invisible.
     */
    public boolean isTipEnabled() {
        return !CameraStatusStore.isProPreset();
    }

    public final void bindClicks() {
        findView(R.id.iv_panel_hide).setOnClickListener(hideClick);
        activity.tipText.setOnClickListener(resetClick);
    }

    public void showTip(String text) {
        showTipFor(text, 1000L);
    }

    /**
     * The toast helper is built on first use and then reused; its vertical offset, 0.45 of the
     * screen height, is set only at that point.
     */
    public void showTipFor(String text, long durationMs) {
        if (tipView == null) {
            tipView = new ToastHelper(activity);
            float halfScreenWidth = ScreenUtils.getScreenHeight() * 0.45f;
            tipView.setOffsetY((int) halfScreenWidth);
        }
        tipView.show(text, durationMs);
    }

    /**
     * Checks for a missing activity or label before changing tipText's enabled state.
     */
    public void setResetEnabled(boolean enabled) {
        if (activity != null && activity.tipText != null) {
            activity.tipText.setEnabled(enabled);
        }
    }

    public int getPanelHeight() {
        return ViewGroup.LayoutParams.WRAP_CONTENT;
    }

    public final View.OnClickListener hideClick = view -> onHideClick(view);
    public final View.OnClickListener resetClick = view -> onResetClick(view);
}
