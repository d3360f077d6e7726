/*
 * A guide overlay built on HighlightView from a layout holds two finger images and a tip text, all
 * of which start invisible. startFingerAnimation shows them and repeatedly slides the left finger
 * 50dp down-left and the right finger 50dp up-right, so the fingers move apart. clearAnimations
 * stops that motion but leaves the views visible, and setTipVisible controls the tip on its own.
 */
package com.weltetec.xt.view.guide;

import android.app.Activity;
import app.util.ScreenUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.cherisher.face.beauty.editor.R;
import com.weltetec.xt.view.HighlightView;


public class ReshapeGuideView extends HighlightView {

    public ImageView leftFingerView;    // 左手指
    public ImageView rightFingerView;  // 右手指
    public TextView tipView;    // 提示语言

    public ReshapeGuideView(Activity activity) {
        super(activity, R.layout.view_guide_reshape);
        initViews();
    }

    /**
     * Hides all three views, so nothing shows until startFingerAnimation runs.
     */
    public final void initViews() {
        leftFingerView = findViewById(R.id.iv_left_finger);
        rightFingerView = findViewById(R.id.iv_right_finger);
        tipView = findViewById(R.id.tv_tip);

        hideFingerView();
    }

    private void hideFingerView() {
        rightFingerView.setVisibility(View.INVISIBLE);
        leftFingerView.setVisibility(View.INVISIBLE);
        tipView.setVisibility(View.INVISIBLE);
    }

    /**
     * Stops only the finger motion; visibility is unchanged.
     */
    public void clearAnimations() {
        clearViewAnimation(leftFingerView);
        clearViewAnimation(rightFingerView);
    }

    public final void clearViewAnimation(View view) {
        if (view != null) {
            view.clearAnimation();
        }
    }

    public void setTipVisible(boolean visible) {
        // Hiding uses GONE, which frees the tip's layout space, whereas the initial hide uses
        // INVISIBLE.
        tipView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void startFingerAnimation() {
        rightFingerView.setVisibility(View.VISIBLE);
        leftFingerView.setVisibility(View.VISIBLE);
        tipView.setVisibility(View.VISIBLE);

        float offset = ScreenUtils.dpToPx(50);

        // 左手指向左下移动
        Animation leftFingAnimation = new TranslateAnimation(
                0, -offset,
                0, offset
        );
        // Repeats 1000 times at 1000ms each, restarting from the origin each time; the
        // DecelerateInterpolator slows each pass toward its end.
        leftFingAnimation.setRepeatCount(1000);
        leftFingAnimation.setDuration(1000);
        leftFingAnimation.setStartOffset(50);
        leftFingAnimation.setInterpolator(new DecelerateInterpolator());
        leftFingerView.startAnimation(leftFingAnimation);

        // 右手指向右上移动
        Animation rightFingAnimation = new TranslateAnimation(
                0, offset,
                0, -offset
        );
        rightFingAnimation.setRepeatCount(1000);
        rightFingAnimation.setDuration(1000);
        rightFingAnimation.setStartOffset(50);
        rightFingAnimation.setInterpolator(new DecelerateInterpolator());
        rightFingerView.startAnimation(rightFingAnimation);
    }
}
