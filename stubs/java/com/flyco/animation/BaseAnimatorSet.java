// Stand-in for FlycoAnimation's BaseAnimatorSet (com.flyco.animation), which no registry here
// serves: written from the app's subclasses, which fill animatorSet for a view in setAnimation.
package com.flyco.animation;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.view.View;

public abstract class BaseAnimatorSet {
    public long duration = 500;
    public AnimatorSet animatorSet = new AnimatorSet();

    public abstract void setAnimation(View view);

    public void playOn(View view, Animator.AnimatorListener listener) {
        animatorSet = new AnimatorSet();
        setAnimation(view);
        animatorSet.setDuration(duration);
        if (listener != null) {
            animatorSet.addListener(listener);
        }
        animatorSet.start();
    }
}
