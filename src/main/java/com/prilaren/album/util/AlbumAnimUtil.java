package com.prilaren.album.util;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

public class AlbumAnimUtil {

    private static final long DURATION = 200;

    /**
     * Slides the view vertically from fromY to toY pixels.
     */
    public static void move(View view, float fromY, float toY) {
        move(view, fromY, toY, null);
    }

    /**
     * Same, then runs onEnd once the slide has ended.
     */
    public static void move(View view, float fromY, float toY, Runnable onEnd) {
        TranslateAnimation animation = new TranslateAnimation(0, 0, fromY, toY);
        animation.setDuration(DURATION);
        animation.setFillAfter(true);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation a) {
            }

            @Override
            public void onAnimationEnd(Animation a) {
                if (onEnd != null) onEnd.run();
            }

            @Override
            public void onAnimationRepeat(Animation a) {
            }
        });
        view.startAnimation(animation);
    }
}
