// Stand-in for FlycoDialog's BaseDialog (com.flyco.dialog.widget.base), which no registry here
// serves: written from the app's dialogs, which give their view in onCreateView, fill it in
// setUiBeforShow and may set an enter and an exit animation.
package com.flyco.dialog.widget.base;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import com.flyco.animation.BaseAnimatorSet;

public abstract class BaseDialog<T extends BaseDialog<T>> extends Dialog {
    public View contentView;
    public BaseAnimatorSet enterAnimator;
    public BaseAnimatorSet exitAnimator;
    public boolean exiting;

    public BaseDialog(Context context) {
        super(context);
    }

    public abstract View onCreateView();

    public abstract void setUiBeforShow();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        contentView = onCreateView();
        setContentView(contentView);
        setUiBeforShow();
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (enterAnimator != null) {
            enterAnimator.playOn(contentView, null);
        }
    }

    @SuppressWarnings("unchecked")
    public T setEnterAnimator(BaseAnimatorSet animator) {
        enterAnimator = animator;
        return (T) this;
    }

    @SuppressWarnings("unchecked")
    public T setExitAnimator(BaseAnimatorSet animator) {
        exitAnimator = animator;
        return (T) this;
    }

    /**
     * With an exit animation the dialog closes when it ends; taps during it change nothing.
     */
    @Override
    public void dismiss() {
        if (exitAnimator == null || contentView == null) {
            superDismiss();
            return;
        }
        if (exiting) return;
        exiting = true;
        exitAnimator.playOn(contentView, new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                exiting = false;
                superDismiss();
            }
        });
    }

    public void superDismiss() {
        super.dismiss();
    }
}
