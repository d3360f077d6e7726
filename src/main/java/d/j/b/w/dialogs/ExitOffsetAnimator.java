/*
 * Moves a view over 800 ms from zero translation to (endX, endY) while shrinking it from full size
 * to scale 0.01, so it seems to collapse into that point. All four property animators run
 * together.
 */
package d.j.b.w.dialogs;

import android.animation.ObjectAnimator;
import android.view.View;

import com.flyco.animation.BaseAnimatorSet;

public class ExitOffsetAnimator extends BaseAnimatorSet {
    public final float endX;
    public final float endY;

    public ExitOffsetAnimator(float endX, float endY) {
        duration = 800;
        this.endX = endX;
        this.endY = endY;
    }

    @Override
    public void setAnimation(View view) {
        animatorSet.playTogether(
                ObjectAnimator.ofFloat(view, "translationX", 0.0f, 0.42f, endX),
                ObjectAnimator.ofFloat(view, "translationY", 0.0f, 0.42f, endY),
                ObjectAnimator.ofFloat(view, "scaleX", 1.0f, 0.42f, 0.01f),
                ObjectAnimator.ofFloat(view, "scaleY", 1.0f, 0.42f, 0.01f)
        );
    }
}
