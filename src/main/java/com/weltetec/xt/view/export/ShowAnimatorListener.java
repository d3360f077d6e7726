package com.weltetec.xt.view.export;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

/**
 * The slide-in of VideoExportView's panel: marks the view animating while it runs, so clicks wait
 * for it (hide's listener is the slide-out counterpart).
 */
public class ShowAnimatorListener extends AnimatorListenerAdapter {
    public final VideoExportView view;

    public ShowAnimatorListener(VideoExportView view) {
        this.view = view;
    }

    @Override
    public void onAnimationStart(Animator animation) {
        view.animating = true;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        view.animating = false;
    }
}
