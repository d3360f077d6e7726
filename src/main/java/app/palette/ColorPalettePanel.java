/*
 * Inflates a colour picker into the parent and slides it in and out with a translationY animation.
 * A hue seek bar plus a saturation/value layer are turned into a colour through HSV. Every user
 * move reports the live colour through onColorChanged. When a drag ends, the colour is pushed onto
 * the CursorList history and the listener learns whether back or forward steps exist. onShow has
 * to run before check or cancel, because it seeds the history with the start colour they read.
 */
package app.palette;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.cherisher.face.beauty.editor.R;
import com.weltetec.xt.view.palette.PMHSVLayer;
import com.weltetec.xt.view.palette.PMHSVSeekBar;

@SuppressLint("ViewConstructor")
public class ColorPalettePanel implements PaletteView {
    public View root;
    public ImageView checkButton;
    public ImageView cancelButton;
    public PMHSVSeekBar hsvSeekBar;
    public PMHSVLayer hsvLayer;

    /**
     * Committed colours: entry 0 is the start colour set by onShow, and later entries come from
     * finished drags.
     */
    public final CursorList<ColorSnapshot> history = new CursorList<>();
    public ObjectAnimator slideAnimator;
    /**
     * The panel's Y offset when hidden, taken from the parent's height at construction.
     */
    public final int hiddenOffset;
    /**
     * Target of the running slide: 0 while sliding in, hiddenOffset while sliding out, and -1 once
     * an animation finishes or before any has run.
     */
    public float panelOffset = -1f;

    public PaletteListener listener;

    public boolean changePending;

    public static class ColorSnapshot extends ListItem {
        public int color;
        public int source;

        public ColorSnapshot(int color, int source) {
            super(-1);
            this.color = color;
            this.source = source;
        }
    }

    private void onCheckClicked(View view) {
        // Confirms the newest committed entry; a move whose finger lift or seek end has not yet
        // arrived is not in the history.
        listener.onConfirm(history.last().color, history.last().source);
    }

    private void onCancelClicked(View view) {
        // Index 0 stays the start colour from onShow, since every push here happens with the
        // cursor on the last item and so drops nothing.
        ColorSnapshot snapshot = history.toList().get(0);
        listener.onCancel(snapshot.color, snapshot.source);
    }

    private void onHsvSeekChanged(PMHSVSeekBar seekBar, float progress, boolean fromUser) {
        endEditIfPending();
        if (fromUser) {
            hsvLayer.setHue(progress);
            applyColor(currentColor(), 1);
        }
    }

    public ColorPalettePanel(Context context, ViewGroup parent, PaletteListener listener) {
        root = LayoutInflater.from(context).inflate(R.layout.view_color_palette, parent, false);
        parent.addView(root);
        // Must be set before initViews, which parks the panel at this offset.
        hiddenOffset = parent.getHeight();

        initViews();

        this.listener = listener;
    }

    @Override
    public void onShow(int srcStartColor, int srcStartColorType) {
        slideIn();
        hsvLayer.setShowThumb(false);
        // Clearing then pushing leaves one entry, so refresh reports neither back nor forward, and
        // false avoids echoing the start colour to the listener.
        history.clear();
        history.push(new ColorSnapshot(srcStartColor, srcStartColorType));
        refresh(false);
    }

    @Override
    public void onHide() {
        slideOut();
    }

    public final int currentColor() {
        // Seek progress from 0 to 1 maps to hue degrees, so 0.5 gives 180, combined with the
        // layer's saturation and value.
        return Color.HSVToColor(new float[]{hsvSeekBar.getProgress() * 360f, hsvLayer.getSaturation(), hsvLayer.getValue()});
    }

    public void endEditIfPending() {
        if (changePending) {
            listener.onEditEnd();
            changePending = false;
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    public final void initViews() {
        checkButton = root.findViewById(R.id.ivPaletteCheck);
        cancelButton = root.findViewById(R.id.ivPaletteCancel);

        hsvSeekBar = root.findViewById(R.id.pa_hsv_seek_bar);
        hsvLayer = root.findViewById(R.id.pa_hsv_layer);

        root.setVisibility(View.INVISIBLE);
        root.setY(hiddenOffset);

        checkButton.setOnClickListener(this::onCheckClicked);
        cancelButton.setOnClickListener(this::onCancelClicked);
        hsvSeekBar.setOnChangeListener(this::onHsvSeekChanged);
        hsvSeekBar.setOnOperationListener(new PMHSVSeekBar.SeekBarOperationListener() {
            @Override
            public void onOperationStart(PMHSVSeekBar seekBar, float progress) {
            }

            @Override
            public void onOperationEnd(PMHSVSeekBar seekBar, float progress) {
                pushCurrentColor();
            }
        });
        hsvLayer.setTouchable(true);
        hsvLayer.setOnChangeListener(new PMHSVLayer.LayerChangeListener() {
            @Override
            public void onMove(PMHSVLayer layer, float x, float y, boolean fromUser) {
                endEditIfPending();
                if (fromUser) {
                    int color = currentColor();
                    applyColor(color, 1);
                }
            }

            @Override
            public void onUp(PMHSVLayer layer, float x, float y, boolean fromUser) {
                pushCurrentColor();
            }

            @Override
            public void onDown(PMHSVLayer layer, float x, float y, boolean fromUser) {
                if (fromUser) {
                    int color = currentColor();
                    applyColor(color, 1);
                }
            }
        });
    }

    public final void applyColor(int color, int source) {
        // Source 0 hides the layer's thumb; moves from this panel pass 1 and so show it after
        // onShow hid it.
        hsvLayer.setShowThumb(source != 0);
        listener.onColorChanged(color, source);
    }

    public final void pushCurrentColor() {
        int color = currentColor();
        history.push(new ColorSnapshot(color, 1));
        updateHistoryButtons();
    }

    public final void refresh(boolean apply) {
        updateHistoryButtons();
        syncControlsFromColor();
        if (apply) {
            listener.onColorChanged(history.last().color, history.last().source);
        }
    }

    public final void slideOut() {
        // A slide-out that is already running is left alone.
        if (panelOffset == hiddenOffset) return;
        if (slideAnimator != null) {
            // Cancelling fires the old animator's end callback, which resets panelOffset, so the
            // new target is set only afterwards.
            slideAnimator.cancel();
        }
        panelOffset = hiddenOffset;
        slideAnimator = ObjectAnimator.ofFloat(root, "translationY", root.getTranslationY(), panelOffset);
        slideAnimator.setDuration(300);
        slideAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                panelOffset = -1f;
                root.setVisibility(View.GONE);
                slideAnimator = null;
            }
        });
        slideAnimator.start();
    }

    public final void slideIn() {
        // Cancelling a running slide-out fires its end callback, which sets the panel GONE, so
        // visibility is restored after the cancel.
        if (panelOffset != 0f && slideAnimator != null) {
            slideAnimator.cancel();
        }
        root.setVisibility(View.VISIBLE);
        if (panelOffset == 0f) return;
        panelOffset = 0;
        // Always starts from the hidden offset, so a slide-in that interrupts a slide-out first
        // jumps back down.
        slideAnimator = ObjectAnimator.ofFloat(root, "translationY", hiddenOffset, panelOffset);
        slideAnimator.setDuration(300);
        slideAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                panelOffset = -1f;
            }
        });
        slideAnimator.start();
    }

    public final void syncControlsFromColor() {
        float[] hsv = new float[3];
        int color = history.last().color;
        // RGBToHSV gives hue in degrees and saturation and value in 0..1; pure red gives 0, 1, 1,
        // which puts the seek bar at 0.
        Color.RGBToHSV(Color.red(color), Color.green(color), Color.blue(color), hsv);
        hsvSeekBar.setProgress(hsv[0] / 360f);
        hsvLayer.setHue(hsv[0] / 360f);
        hsvLayer.setSaturation(hsv[1]);
        hsvLayer.setValue(hsv[2]);
    }

    public final void updateHistoryButtons() {
        // After a push the cursor sits on the last item, so the forward flag is false at that
        // point.
        listener.onHistoryChanged(history.hasPrevious(), history.hasNext());
    }
}
