package d.j.b.w.dialogs;

import android.animation.ObjectAnimator;
import android.view.View;

import d.h.a.a_2;

public class EnterOffsetAnimator extends a_2 {
    public final float startX;
    public final float startY;

    /**
     * startX and startY are the translation offsets, in pixels, the view starts from.
     */
    public EnterOffsetAnimator(float startX, float startY) {
        a = 800;
        this.startX = startX;
        this.startY = startY;
    }

    @Override
    public void e(View view) {
        // All four properties run together through three keyframes, from the start offset at 1%
        // size, via 0.42, to no offset at full size.
        b.playTogether(
                ObjectAnimator.ofFloat(view, "translationX", startX, 0.42f, 0.0f),
                ObjectAnimator.ofFloat(view, "translationY", startY, 0.42f, 0.0f),
                ObjectAnimator.ofFloat(view, "scaleX", 0.01f, 0.42f, 1.0f),
                ObjectAnimator.ofFloat(view, "scaleY", 0.01f, 0.42f, 1.0f)
        );
    }
}
