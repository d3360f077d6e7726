/*
 * Binds a MantleView to three child views found in source by id: the left, right and middle mantle
 * views. Each is cast, stored in a field of the target, and given a touch listener that forwards
 * to target.onTouch. unbind clears those target fields, detaches the listeners and can run only
 * once.
 */
package com.weltetec.xt.view.seekbar;

import android.annotation.SuppressLint;
import android.view.MotionEvent;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.cherisher.face.beauty.editor.R;

/**
 * Keeps the target and each bound view so unbind can detach the listeners later.
 */
public class MantleView_ViewBinding implements Unbinder {
    private MantleView target;
    private View view;
    private View view2;
    private View view3;

    @SuppressLint("ClickableViewAccessibility")
    public MantleView_ViewBinding(final MantleView target, View source) {
        this.target = target;
        // findRequiredView throws if the id is missing from source; the text describes the binding
        // in that error.
        View view3 = Utils.findRequiredView(source, R.id.mantleLeftView, "field 'mantleLeftView' and method 'onTouch'");
        target.mantleLeftView = Utils.castView(view3, R.id.mantleLeftView, "field 'mantleLeftView'", MantleLeftView.class);
        // The field named view holds the left view, view2 the right and view3 the middle one.
        this.view = view3;
        view3.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // All three listeners call the same target method, passing the touched view so it
                // can tell them apart; its return value decides whether the event is consumed.
                return target.onTouch(view, motionEvent);
            }
        });
        View view2 = Utils.findRequiredView(source, R.id.mantleRightView, "field 'mantleRightView' and method 'onTouch'");
        target.mantleRightView = Utils.castView(view2, R.id.mantleRightView, "field 'mantleRightView'", MantleRightView.class);
        this.view2 = view2;
        view2.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return target.onTouch(view, motionEvent);
            }
        });
        View view = Utils.findRequiredView(source, R.id.mantleMidView, "field 'mantleMidView' and method 'onTouch'");
        target.mantleMidView = Utils.castView(view, R.id.mantleMidView, "field 'mantleMidView'", MantleMidView.class);
        this.view3 = view;
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return target.onTouch(view, motionEvent);
            }
        });
    }

    /**
     * A second call throws. Clearing target first means that can happen only once, and removing
     * the listeners stops the views from calling back into the target.
     */
    @Override
    public void unbind() {
        MantleView target = this.target;
        if (target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        } else {
            this.target = null;
            target.mantleLeftView = null;
            target.mantleRightView = null;
            target.mantleMidView = null;
            this.view.setOnTouchListener(null);
            this.view = null;
            this.view2.setOnTouchListener(null);
            this.view2 = null;
            this.view3.setOnTouchListener(null);
            this.view3 = null;
        }
    }
}
