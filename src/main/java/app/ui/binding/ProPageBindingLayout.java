package app.ui.binding;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.cherisher.face.beauty.editor.R;
import com.weltetec.xt.view.GradientTextView;
import com.weltetec.xt.view.billing.AutoPollRecyclerView;

/**
 * Holds the views of the pro pass page (activity_pro_pass). It shares the back, banner, share,
 * content and remaining views with ShareVipBinding. bind guarantees every field is non-null.
 */
public final class ProPageBindingLayout {
  public final View rootView;
  public final ConstraintLayout clGetPro;
  public final ImageView ivBack;
  public final ImageView ivBanner;
  public final ImageView ivShare;
  public final AutoPollRecyclerView rvBanner;
  public final TextView tvContent;
  public final GradientTextView tvLimited;
  public final TextView tvRamadanCountDown;
  public final TextView tvRemaining;
  public final TextView tvRule1;
  public final GradientTextView tvTitle;

  public ProPageBindingLayout(View rootView, ConstraintLayout clGetPro, ImageView ivBack,
      ImageView ivBanner, ImageView ivShare, AutoPollRecyclerView rvBanner, TextView tvContent,
      GradientTextView tvLimited, TextView tvRamadanCountDown, TextView tvRemaining,
      TextView tvRule1, GradientTextView tvTitle) {
    this.rootView = rootView;
    this.clGetPro = clGetPro;
    this.ivBack = ivBack;
    this.ivBanner = ivBanner;
    this.ivShare = ivShare;
    this.rvBanner = rvBanner;
    this.tvContent = tvContent;
    this.tvLimited = tvLimited;
    this.tvRamadanCountDown = tvRamadanCountDown;
    this.tvRemaining = tvRemaining;
    this.tvRule1 = tvRule1;
    this.tvTitle = tvTitle;
  }

  /**
   * Looks the views up in the order below and stops at the first that findViewById cannot find,
   * naming it in the exception.
   */
  public static ProPageBindingLayout bind(View rootView) {
    int[] ids = {R.id.clGetPro, R.id.ivBack, R.id.ivBanner, R.id.ivShare, R.id.rvBanner,
        R.id.tvContent, R.id.tvLimited, R.id.tvRamadanCountDown, R.id.tvRemaining, R.id.tvRule1,
        R.id.tvTitle};
    View[] views = new View[ids.length];
    for (int i = 0; i < ids.length; i++) {
      views[i] = rootView.findViewById(ids[i]);
      if (views[i] == null) {
        String missingId = rootView.getResources().getResourceName(ids[i]);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
      }
    }
    return new ProPageBindingLayout(rootView, (ConstraintLayout) views[0], (ImageView) views[1],
        (ImageView) views[2], (ImageView) views[3], (AutoPollRecyclerView) views[4],
        (TextView) views[5], (GradientTextView) views[6], (TextView) views[7], (TextView) views[8],
        (TextView) views[9], (GradientTextView) views[10]);
  }
}
