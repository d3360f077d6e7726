/*
 * Listener with pre-draw and post-draw hooks, each given the Canvas and the AnimationTextView
 * being drawn.
 */
package app.ui.template;

import android.graphics.Canvas;

import com.weltetec.xt.view.template.AnimationTextView;

public interface AnimationTextListener {

    void onPreDraw(Canvas canvas, AnimationTextView animationTextView);

    void onPostDraw(Canvas canvas, AnimationTextView animationTextView);
}
