/*
 * Binds the views of a layout whose root is a FrameLayout into one holder with final fields. bind
 * looks up ten required children by id in declaration order and exits the labeled block at the
 * first null result. Otherwise it builds the holder with the root cast to FrameLayout. getRoot
 * returns that same root for callers that need to attach or show the layout.
 */
package app.ui.binding;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.cherisher.face.beauty.editor.R;
import com.weltetec.xt.view.GradientTextView;
import com.weltetec.xt.view.RalewayMediumTextView;
import com.weltetec.xt.view.billing.AutoPollRecyclerView;
import com.prilaren.album.view.SmartRecyclerView;

public final class BeautyEffectBinding {
  public final FrameLayout rootView;

  public final View placeholderView;

  public final AutoPollRecyclerView rvBanner;

  public final SmartRecyclerView rvEffect;

  public final SmartRecyclerView rvMakeup;

  public final View splitView;

  public final RalewayMediumTextView tvContent;

  public final TextView tvEffect;

  public final TextView tvMakeup;

  public final TextView tvOk;

  public final GradientTextView tvTitle;

  public BeautyEffectBinding(FrameLayout rootView, View placeholderView,
      AutoPollRecyclerView rvBanner, SmartRecyclerView rvEffect, SmartRecyclerView rvMakeup,
      View splitView, RalewayMediumTextView tvContent, TextView tvEffect, TextView tvMakeup,
      TextView tvOk, GradientTextView tvTitle) {
    this.rootView = rootView;
    this.placeholderView = placeholderView;
    this.rvBanner = rvBanner;
    this.rvEffect = rvEffect;
    this.rvMakeup = rvMakeup;
    this.splitView = splitView;
    this.tvContent = tvContent;
    this.tvEffect = tvEffect;
    this.tvMakeup = tvMakeup;
    this.tvOk = tvOk;
    this.tvTitle = tvTitle;
  }

  /**
   * findViewById also tests the root itself before its descendants. A view found under an id but
   * of another class causes ClassCastException at the assignment rather than taking the missing-id
   * path.
   */
  public static BeautyEffectBinding bind(View rootView) {
    int id;
    missingId: {
      id = R.id.placeholderView;
      View placeholderView = rootView.findViewById(id);
      if (placeholderView == null) {
        break missingId;
      }

      id = R.id.rvBanner;
      AutoPollRecyclerView rvBanner = rootView.findViewById(id);
      if (rvBanner == null) {
        break missingId;
      }

      id = R.id.rvEffect;
      SmartRecyclerView rvEffect = rootView.findViewById(id);
      if (rvEffect == null) {
        break missingId;
      }

      id = R.id.rvMakeup;
      SmartRecyclerView rvMakeup = rootView.findViewById(id);
      if (rvMakeup == null) {
        break missingId;
      }

      id = R.id.splitView;
      View splitView = rootView.findViewById(id);
      if (splitView == null) {
        break missingId;
      }

      id = R.id.tvContent;
      RalewayMediumTextView tvContent = rootView.findViewById(id);
      if (tvContent == null) {
        break missingId;
      }

      id = R.id.tvEffect;
      TextView tvEffect = rootView.findViewById(id);
      if (tvEffect == null) {
        break missingId;
      }

      id = R.id.tvMakeup;
      TextView tvMakeup = rootView.findViewById(id);
      if (tvMakeup == null) {
        break missingId;
      }

      id = R.id.tvOk;
      TextView tvOk = rootView.findViewById(id);
      if (tvOk == null) {
        break missingId;
      }

      id = R.id.tvTitle;
      GradientTextView tvTitle = rootView.findViewById(id);
      if (tvTitle == null) {
        break missingId;
      }

      // The FrameLayout cast happens only after all ten lookups succeed, so a root of the wrong
      // type shows up as ClassCastException only when no child is missing.
      return new BeautyEffectBinding((FrameLayout) rootView, placeholderView, rvBanner, rvEffect,
          rvMakeup, splitView, tvContent, tvEffect, tvMakeup, tvOk, tvTitle);
    }
    // getResourceName turns the numeric id into its package:type/entry form, so a missing tvOk is
    // reported by that entry's full name rather than a number; an id unknown to the resources
    // throws Resources.NotFoundException instead.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }

  public FrameLayout getRoot() {
    return rootView;
  }
}
