/*
 * Binds views of a save screen layout to fields of a SaveActivity and wires seven of them to its
 * click handlers, then reverses both in unbind(). The constructor looks each id up under source
 * and throws if one is missing or of the wrong type. A view that is both a field and a click
 * target is found once and then cast. Every clicked view is also kept in a private field so
 * unbind() can detach its listener. unbind() nulls the activity's 14 view fields and may run only
 * once.
 */
package com.weltetec.xt.activity;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.constraintlayout.widget.ConstraintLayout;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.cherisher.face.beauty.editor.R;
import com.weltetec.xt.view.HScrollView;
import com.weltetec.xt.view.VideoTextureView;

public class SaveActivity_ViewBinding implements Unbinder {
    /**
     * Activity that receives the views; it is nulled by unbind() so a repeated call can be
     * detected and rejected.
     */
    private SaveActivity target;

    private View homeView;

    private View saveView;

    private View backView;

    private View editView;

    private View shareView;

    /**
     * Holds view_video, the same view bound to videoView, because a tap on the video itself is
     * what calls onClickPlayBtn.
     */
    private View playBtnView;

    private View proBarView;

    public SaveActivity_ViewBinding(final SaveActivity target, View source) {
        this.target = target;

        View view;
        target.rootView = Utils.findRequiredViewAsType(source, R.id.cl_root, "field 'rootView'", ConstraintLayout.class);
        target.videoLayout = Utils.findRequiredViewAsType(source, R.id.fl_video, "field 'videoLayout'", FrameLayout.class);
        // One lookup serves both the videoView field and the play handler; castView then checks
        // that it is a VideoTextureView.
        view = Utils.findRequiredView(source, R.id.view_video, "field 'videoView' and method 'onClickPlayBtn'");
        target.videoView = Utils.castView(view, R.id.view_video, "field 'videoView'", VideoTextureView.class);
        playBtnView = view;
        // The listener captures target, so the video view references the activity until unbind()
        // clears it. The debouncing parent drops a tap that arrives while an earlier one is still
        // pending.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            
            public void doClick(View v) {
                target.onClickPlayBtn();
            }
        });
        target.videoScrollView = Utils.findRequiredViewAsType(source, R.id.sv_video_frames, "field 'videoScrollView'", HScrollView.class);
        target.videoFrameLayout = Utils.findRequiredViewAsType(source, R.id.ll_video_frames, "field 'videoFrameLayout'", LinearLayout.class);
        target.playIv = Utils.findRequiredViewAsType(source, R.id.iv_play, "field 'playIv'", ImageView.class);
        target.sliderIv = Utils.findRequiredViewAsType(source, R.id.iv_slider, "field 'sliderIv'", ImageView.class);
        // clBack, clEdit, clShare and clHome follow one pattern: the whole ConstraintLayout is
        // both the tap area and an activity field. For example, a tap anywhere in clShare calls
        // onClickShare.
        view = Utils.findRequiredView(source, R.id.clBack, "field 'clBack' and method 'clickBack'");
        target.clBack = Utils.castView(view, R.id.clBack, "field 'clBack'", ConstraintLayout.class);
        backView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            
            public void doClick(View v) {
                target.clickBack();
            }
        });
        view = Utils.findRequiredView(source, R.id.clEdit, "field 'clEdit' and method 'clickEdit'");
        target.clEdit = Utils.castView(view, R.id.clEdit, "field 'clEdit'", ConstraintLayout.class);
        editView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            
            public void doClick(View v) {
                target.clickEdit();
            }
        });
        view = Utils.findRequiredView(source, R.id.clShare, "field 'clShare' and method 'onClickShare'");
        target.clShare = Utils.castView(view, R.id.clShare, "field 'clShare'", ConstraintLayout.class);
        shareView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            
            public void doClick(View v) {
                target.onClickShare();
            }
        });
        view = Utils.findRequiredView(source, R.id.clHome, "field 'clHome' and method 'clickHome'");
        target.clHome = Utils.castView(view, R.id.clHome, "field 'clHome'", ConstraintLayout.class);
        homeView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            
            public void doClick(View v) {
                target.clickHome();
            }
        });
        target.flImageContainer = Utils.findRequiredViewAsType(source, R.id.flImageContainer, "field 'flImageContainer'", FrameLayout.class);
        // The progress bar container is likewise both a field and a tap target that calls
        // onClickProBar.
        view = Utils.findRequiredView(source, R.id.rl_pro_bar, "field 'rlProBar' and method 'onClickProBar'");
        target.rlProBar = Utils.castView(view, R.id.rl_pro_bar, "field 'rlProBar'", RelativeLayout.class);
        proBarView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            
            public void doClick(View v) {
                target.onClickProBar();
            }
        });
        target.clBottomBar = Utils.findRequiredViewAsType(source, R.id.clBottomBar, "field 'clBottomBar'", ConstraintLayout.class);
        // ivSave is a click target only; the activity has no field for it, so unbind() just
        // removes its listener.
        view = Utils.findRequiredView(source, R.id.ivSave, "method 'onClickSave'");
        saveView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            
            public void doClick(View v) {
                target.onClickSave();
            }
        });
    }

    @Override
    public void unbind() {
        SaveActivity target = this.target;
        // Nulling target before clearing means a second unbind() throws IllegalStateException
        // rather than running the steps again.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.rootView = null;
        target.videoLayout = null;
        target.videoView = null;
        target.videoScrollView = null;
        target.videoFrameLayout = null;
        target.playIv = null;
        target.sliderIv = null;
        target.clBack = null;
        target.clEdit = null;
        target.clShare = null;
        target.clHome = null;
        target.flImageContainer = null;
        target.rlProBar = null;
        target.clBottomBar = null;

        // Detaches all seven listeners, which drops the references to the activity held by the
        // anonymous classes, and then forgets the views.
        playBtnView.setOnClickListener(null);
        playBtnView = null;
        backView.setOnClickListener(null);
        backView = null;
        editView.setOnClickListener(null);
        editView = null;
        shareView.setOnClickListener(null);
        shareView = null;
        homeView.setOnClickListener(null);
        homeView = null;
        proBarView.setOnClickListener(null);
        proBarView = null;
        saveView.setOnClickListener(null);
        saveView = null;
    }
}
