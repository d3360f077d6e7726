/*
 * Binds twelve view fields of EditSaveActivity from the source view and clears them on unbind. It
 * sets up no click handlers, so binding and unbinding only assign and clear fields. Each lookup is
 * required, so a layout missing any of these ids fails in the constructor rather than leaving a
 * null field.
 */
package com.weltetec.xt.activity;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.constraintlayout.widget.ConstraintLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.cherisher.face.beauty.editor.R;
import com.weltetec.xt.view.VideoTextureView;

public class EditSaveActivity_ViewBinding implements Unbinder {
  private EditSaveActivity target;

  public EditSaveActivity_ViewBinding(EditSaveActivity target, View source) {
    this.target = target;

    // rootView is fetched untyped, as a plain View. Every other field uses findRequiredViewAsType,
    // which also checks the view against the given class.
    target.rootView = Utils.findRequiredView(source, R.id.rootView, "field 'rootView'");
    target.clTopBar = Utils.findRequiredViewAsType(source, R.id.clTopBar, "field 'clTopBar'", ConstraintLayout.class);
    target.ivBack = Utils.findRequiredViewAsType(source, R.id.ivBack, "field 'ivBack'", ImageView.class);
    target.ivHome = Utils.findRequiredViewAsType(source, R.id.ivHome, "field 'ivHome'", ImageView.class);
    target.clRenderArea = Utils.findRequiredViewAsType(source, R.id.clRenderArea, "field 'clRenderArea'", ConstraintLayout.class);
    target.ivDisplay = Utils.findRequiredViewAsType(source, R.id.ivDisplay, "field 'ivDisplay'", ImageView.class);
    target.clSave = Utils.findRequiredViewAsType(source, R.id.clSave, "field 'clSave'", ConstraintLayout.class);
    target.llNext = Utils.findRequiredViewAsType(source, R.id.llNext, "field 'llNext'", LinearLayout.class);
    target.llShare = Utils.findRequiredViewAsType(source, R.id.llShare, "field 'llShare'", LinearLayout.class);
    target.llRate = Utils.findRequiredViewAsType(source, R.id.llRate, "field 'llRate'", LinearLayout.class);
    // videoView must be a VideoTextureView in the layout, or the typed lookup fails.
    target.videoView = Utils.findRequiredViewAsType(source, R.id.view_video, "field 'videoView'", VideoTextureView.class);
    target.playIv = Utils.findRequiredViewAsType(source, R.id.iv_play, "field 'playIv'", ImageView.class);
  }

  @Override
  public void unbind() {
    EditSaveActivity target = this.target;
    // unbind may be called only once; a second call throws, because target is already null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Clearing every field stops the activity from holding on to views after unbind.
    target.rootView = null;
    target.clTopBar = null;
    target.ivBack = null;
    target.ivHome = null;
    target.clRenderArea = null;
    target.ivDisplay = null;
    target.clSave = null;
    target.llNext = null;
    target.llShare = null;
    target.llRate = null;
    target.videoView = null;
    target.playIv = null;
  }
}
