/*
 * Brings a view in over 800 ms: it starts at scale 0.01, offset by (startX, startY), and ends at
 * full size with zero translation, so it appears to grow out of that offset point. The translation
 * and scale animators start together.
 */
package d.j.b.w.dialogs;

import android.animation.ObjectAnimator;
import android.view.View;

import com.flyco.animation.BaseAnimatorSet;

public class EnterOffsetAnimator extends BaseAnimatorSet {
    public final float startX;
    public final float startY;

    public EnterOffsetAnimator(float startX, float startY) {
        duration = 800;
        this.startX = startX;
        this.startY = startY;
    }

    @Override
    public void setAnimation(View view) {
        animatorSet.playTogether(
                ObjectAnimator.ofFloat(view, "translationX", startX, 0.42f, 0.0f),
                ObjectAnimator.ofFloat(view, "translationY", startY, 0.42f, 0.0f),
                ObjectAnimator.ofFloat(view, "scaleX", 0.01f, 0.42f, 1.0f),
                ObjectAnimator.ofFloat(view, "scaleY", 0.01f, 0.42f, 1.0f)
        );
    }
}
