/*
 * Shrinks a view over 800 ms from full size to 0.01 scale while translating it from its resting
 * place toward a point derived from anchorX and dialogHeight.
 */
package d.j.b.w.dialogs;

import android.animation.ObjectAnimator;
import android.view.View;

import com.flyco.animation.BaseAnimatorSet;
import app.util.ScreenUtils;

public class AnchoredEnterAnimator extends BaseAnimatorSet {

    public float anchorX;
    public float dialogHeight;

    public AnchoredEnterAnimator(float anchorX, float dialogHeight) {
        duration = 800;
        this.anchorX = anchorX;
        this.dialogHeight = dialogHeight;
    }

    @Override
    public void setAnimation(View view) {
        // With anchorX 540 px and 320 dp equal to 960 px, endX = 540 - 480 = 60; a 2000 px screen
        // and dialogHeight 600 give endY = -(1000 - 300) = -700, moving the view up.
        float startX = 0,
                startY = 0,
                endX = anchorX - ScreenUtils.dpToPx(320.f) / 2.f,
                endY = -(ScreenUtils.getScreenHeight() / 2.f - dialogHeight / 2.f);
        animatorSet.playTogether(
                ObjectAnimator.ofFloat(view, "translationX", startX, 0.42f, endX),
                ObjectAnimator.ofFloat(view, "translationY", startY, 0.42f, endY),
                ObjectAnimator.ofFloat(view, "scaleX", 1.0f, 0.42f, 0.01f),
                ObjectAnimator.ofFloat(view, "scaleY", 1.0f, 0.42f, 0.01f)
        );

    }

}
