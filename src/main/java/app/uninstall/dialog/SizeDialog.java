/*
 * Shows the cache and resource sizes with a clean button for each and forwards clean requests to a
 * SizeListener. A cache click hides the cache size and starts a spinning icon before calling the
 * listener. The new size comes back through UninstallState.setCacheSize or setResourceSize, which
 * call setCacheSizeAnimated or setResourceSizeAnimated while this dialog is held in
 * UninstallState.sizeDialogRef. Those defer the update by 200L, then show the new size, stop the
 * spinner and optionally toast success. A size near zero marks its button selected, and a click on
 * a selected button only toasts that nothing is left to clean.
 */
package app.uninstall.dialog;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;

import app.uninstall.AnimIds;
import app.uninstall.LayoutIds;
import app.uninstall.StringIds;
import app.uninstall.UninstallState;
import app.uninstall.ViewIds;
import uninstall.util.ThreadUtil;
import uninstall.util.ThrottleUtil;
import uninstall.util.ToastUtil;

public class SizeDialog extends BaseDialog {

    public SizeListener listener;

    public final Activity activity;

    /**
     * The sizes are stored now and shown by findViews during onCreate, once the text views exist.
     */
    public SizeDialog(@NonNull Activity activity, float cacheSize, float resourceSize) {
        super(activity);
        this.activity = activity;
        this.cacheSize = cacheSize;
        this.resourceSize = resourceSize;
    }

    public void setListener(SizeListener listener) {
        this.listener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(LayoutIds.sizeDialog);

        findViews();
        bindClicks();
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // Stops the animations and drops the static reference, so later size updates no longer
        // reach a detached dialog.
        cacheContainer.clearAnimation();

        if (UninstallState.sizeDialogRef != null) {
            UninstallState.sizeDialogRef.clear();
            UninstallState.sizeDialogRef = null;
        }

        cacheIcon.clearAnimation();
        resourceIcon.clearAnimation();
    }

    public View overlay;
    public ConstraintLayout cacheContainer;
    public TextView cacheSizeText;
    public TextView resourceSizeText;
    public ConstraintLayout cacheButton;
    public ConstraintLayout resourceButton;
    public ImageView closeButton;

    public ImageView cacheIcon;
    public ImageView resourceIcon;

    public final void findViews() {
        overlay = findViewById(ViewIds.overlay);
        cacheContainer = findViewById(ViewIds.cacheContainer);
        cacheSizeText = findViewById(ViewIds.cacheSizeText);
        resourceSizeText = findViewById(ViewIds.resourceSizeText);
        cacheButton = findViewById(ViewIds.cacheButton);
        resourceButton = findViewById(ViewIds.resourceButton);
        closeButton = findViewById(ViewIds.closeButton);

        cacheIcon = findViewById(ViewIds.cacheIcon);
        resourceIcon = findViewById(ViewIds.resourceIcon);

        // Must follow the lookups above, because showCacheSize writes into cacheSizeText and sets
        // cacheButton.
        showCacheSize(cacheSize);
        showResourceSize(resourceSize);
    }

    public final void bindClicks() {
        // swallow clicks on the overlay
        overlay.setOnClickListener(v -> {
        });

        closeButton.setOnClickListener(this::onCloseClick);

        cacheButton.setOnClickListener(this::onCacheClick);
        resourceButton.setOnClickListener(this::onResourceClick);
    }

    public float cacheSize;
    public float resourceSize;

    private void onCloseClick(View v) {
        dismiss();
    }

    private void onCacheClick(View v) {

        if (!ThrottleUtil.isIntervalElapsed(300L)) {
            return;
        }

        // Selected means the last shown cache size was within 1e-5 of zero.
        if (cacheButton.isSelected()) {
            ToastUtil.show2(getContext().getString(StringIds.nothingToClean));
            return;
        }

        // The spinner keeps turning until updateCache hides it.
        cacheSizeText.setVisibility(View.INVISIBLE);
        animateIcon(cacheIcon, true);

        if (listener != null) {
            listener.onCacheClick();
        }
    }

    private void onResourceClick(View v) {

        if (!ThrottleUtil.isIntervalElapsed(300L)) {
            return;
        }

        if (resourceButton.isSelected()) {
            ToastUtil.show2(getContext().getString(StringIds.nothingToClean));
            return;
        }

        if (listener != null) {
            listener.onResourceClick();
        }
    }

    public final void showCacheSize(float size) {

        this.cacheSize = size;
        // The size fills the sizeFormat string, so that format must take one float argument.
        cacheSizeText.setText(String.format(getContext().getString(StringIds.sizeFormat), size));

        // a size of (about) zero marks the button as already cleaned
        cacheButton.setSelected(Math.abs(size) < 1e-5);
    }

    public final void showResourceSize(float size) {
        this.resourceSize = size;
        resourceSizeText.setText(String.format(getContext().getString(StringIds.sizeFormat), size));

        resourceButton.setSelected(Math.abs(size) < 1e-5);
    }

    public void animateIcon(ImageView imageView, boolean visible) {

        // Clearing first means a second call restarts the spin from the beginning instead of
        // keeping the old animation.
        imageView.clearAnimation();

        if (visible) {
            imageView.setVisibility(View.VISIBLE);

            Animation animation = AnimationUtils.loadAnimation(activity, AnimIds.rotate);
            // A linear interpolator makes the rotation turn at constant speed, replacing any
            // interpolator set in the animation resource.
            animation.setInterpolator(new LinearInterpolator());
            imageView.startAnimation(animation);
        } else {
            imageView.setVisibility(View.INVISIBLE);
        }
    }

    public void setCacheSizeAnimated(float size, boolean animated) {

        // Defers updateCache by 200L through ThreadUtil; the animated flag becomes showToast
        // there.
        ThreadUtil.runOnMainDelayed(() -> updateCache(animated, size), 200L);
    }

    private void updateCache(boolean showToast, float size) {
        // The deferred call can land after the activity closed or the dialog was dismissed, so
        // both are checked before any view is touched.
        if (isActivityGone()) {
            return;
        }

        if (!isShowing()) {
            return;
        }

        if (showToast) {
            ToastUtil.show2(getContext().getString(StringIds.cleanSuccess));
        }

        showCacheSize(size);

        cacheSizeText.setVisibility(View.VISIBLE);
        animateIcon(cacheIcon, false);
    }

    /**
     * Same deferred path as setCacheSizeAnimated, for the resource size.
     */
    public void setResourceSizeAnimated(float size, boolean animated) {

        ThreadUtil.runOnMainDelayed(() -> updateResource(animated, size), 200L);
    }

    private void updateResource(boolean showToast, float cleanedSize) {

        if (isActivityGone()) {
            return;
        }

        if (!isShowing()) {
            return;
        }

        if (showToast) {
            ToastUtil.show2(getContext().getString(StringIds.cleanSuccess));
        }

        showResourceSize(cleanedSize);

        resourceSizeText.setVisibility(View.VISIBLE);
        animateIcon(resourceIcon, false);
    }

    /**
     * A finishing activity counts as gone too, so updates stop as soon as it starts closing.
     */
    public final boolean isActivityGone() {
        return activity == null || activity.isFinishing() || activity.isDestroyed();
    }

    public interface SizeListener {
        void onCacheClick();
        void onResourceClick();
    }
}
