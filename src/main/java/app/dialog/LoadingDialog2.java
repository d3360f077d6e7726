/*
 * Non-cancelable loading dialog that shows a fixed message, a spinning icon and a progress line.
 * Views are looked up in onCreate through bindViews, so startSpin, stopSpin and setProgress depend
 * on onCreate having run first. The spin starts in onStart and is cleared in onStop, which ties
 * the animation to the time the dialog is on screen. The public animating flag lets a caller show
 * the icon without spinning it.
 */
package app.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import com.cherisher.face.beauty.editor.R;

public class LoadingDialog2 extends SafeDialog {
    public final String message;

    public ImageView loadingIcon;
    public TextView progressText;
    public TextView contentText;

    public LoadingDialog2(Context context, String message) {
        super(context);
        this.message = message;
        // Back press and outside taps cannot close this dialog, so whoever shows it must call
        // dismiss.
        setCancelable(false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_progress_loading);
        bindViews();
    }

    public final void bindViews() {
        loadingIcon = findViewById(R.id.ivLoading);
        progressText = findViewById(R.id.tvProgress);
        contentText = findViewById(R.id.tvContent);

        // 初始化时就把要显示的提示语设好
        contentText.setText(message);
    }

    /**
     * 开始旋转动画
     */
    public final void startSpin() {
        // Guards a call made before onCreate has bound the views.
        if (loadingIcon == null) {
            return;
        }
        // With animating set to false before the dialog starts, the icon stays still.
        if (!animating) {
            return;
        }
        final Animation rotate = AnimationUtils.loadAnimation(getContext(), R.anim.xt_loading);
        rotate.setInterpolator(new LinearInterpolator());
        loadingIcon.startAnimation(rotate);
    }

    /**
     * 停止旋转动画
     */
    public final void stopSpin() {
        if (loadingIcon == null) {
            return;
        }
        loadingIcon.clearAnimation();
    }

    public boolean animating = true;

    @Override
    public void onStart() {
        super.onStart();
        startSpin();
    }

    @Override
    public void onStop() {
        super.onStop();
        stopSpin();
    }


    public void setProgress(int progress) {
        // Must run after onCreate, because progressText is null until bindViews. The resource
        // string is the format pattern and progress is its argument.
        String progressValue = String.format(getContext().getString(R.string.enhance_progress), progress);
        progressText.setText(progressValue);
    }
}
