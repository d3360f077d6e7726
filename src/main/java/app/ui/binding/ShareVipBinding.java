/*
 * Holds fourteen child views of a layout rooted in a ScrollView, from two ConstraintLayout
 * sections and several images to a banner list and text fields. bind looks each one up by id in
 * field order and leaves the labeled block at the first null. It then throws NullPointerException
 * carrying that id's resource name. When all are present, it casts the root to ScrollView and
 * builds the holder, whose constructor stores its fifteen arguments directly.
 */
package app.ui.binding;

import android.view.View;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.cherisher.face.beauty.editor.R;
import com.weltetec.xt.view.GradientTextView;
import com.weltetec.xt.view.billing.AutoPollRecyclerView;

public final class ShareVipBinding {
  public final ScrollView rootView;

  public final ConstraintLayout clShare;

  public final ConstraintLayout clTopArea;

  public final ImageView ivBack;

  public final ImageView ivBanner;

  public final ImageView ivShare;

  public final ImageView ivStarIcon;

  public final ImageView ivVipLoading;

  public final AutoPollRecyclerView rvBanner;

  public final TextView tvContent;

  public final TextView tvRemaining;

  public final TextView tvShareContent;

  public final TextView tvShareTitle;

  public final GradientTextView tvVipTitle;

  public final TextView tvVipType;

  public ShareVipBinding(ScrollView rootView, ConstraintLayout clShare,
      ConstraintLayout clTopArea, ImageView ivBack, ImageView ivBanner, ImageView ivShare,
      ImageView ivStarIcon, ImageView ivVipLoading, AutoPollRecyclerView rvBanner,
      TextView tvContent, TextView tvRemaining, TextView tvShareContent, TextView tvShareTitle,
      GradientTextView tvVipTitle, TextView tvVipType) {
    this.rootView = rootView;
    this.clShare = clShare;
    this.clTopArea = clTopArea;
    this.ivBack = ivBack;
    this.ivBanner = ivBanner;
    this.ivShare = ivShare;
    this.ivStarIcon = ivStarIcon;
    this.ivVipLoading = ivVipLoading;
    this.rvBanner = rvBanner;
    this.tvContent = tvContent;
    this.tvRemaining = tvRemaining;
    this.tvShareContent = tvShareContent;
    this.tvShareTitle = tvShareTitle;
    this.tvVipTitle = tvVipTitle;
    this.tvVipType = tvVipType;
  }

  /**
   * Lookup order matches field order, so with ivBack and tvVipType both absent the error names
   * ivBack, because the block exits before later ids are tried.
   */
  public static ShareVipBinding bind(View rootView) {
    int id;
    missingId: {
      id = R.id.clShare;
      // The inferred type of findViewById casts the result; a view with this id that is not a
      // ConstraintLayout throws ClassCastException here rather than reaching the missing-id
      // message.
      ConstraintLayout clShare = rootView.findViewById(id);
      if (clShare == null) {
        break missingId;
      }

      id = R.id.clTopArea;
      ConstraintLayout clTopArea = rootView.findViewById(id);
      if (clTopArea == null) {
        break missingId;
      }

      id = R.id.ivBack;
      ImageView ivBack = rootView.findViewById(id);
      if (ivBack == null) {
        break missingId;
      }

      id = R.id.ivBanner;
      ImageView ivBanner = rootView.findViewById(id);
      if (ivBanner == null) {
        break missingId;
      }

      id = R.id.ivShare;
      ImageView ivShare = rootView.findViewById(id);
      if (ivShare == null) {
        break missingId;
      }

      id = R.id.ivStarIcon;
      ImageView ivStarIcon = rootView.findViewById(id);
      if (ivStarIcon == null) {
        break missingId;
      }

      id = R.id.ivVipLoading;
      ImageView ivVipLoading = rootView.findViewById(id);
      if (ivVipLoading == null) {
        break missingId;
      }

      id = R.id.rvBanner;
      // rvBanner must be an AutoPollRecyclerView; a plain list under this id would fail the
      // implicit cast.
      AutoPollRecyclerView rvBanner = rootView.findViewById(id);
      if (rvBanner == null) {
        break missingId;
      }

      id = R.id.tvContent;
      TextView tvContent = rootView.findViewById(id);
      if (tvContent == null) {
        break missingId;
      }

      id = R.id.tvRemaining;
      TextView tvRemaining = rootView.findViewById(id);
      if (tvRemaining == null) {
        break missingId;
      }

      id = R.id.tvShareContent;
      TextView tvShareContent = rootView.findViewById(id);
      if (tvShareContent == null) {
        break missingId;
      }

      id = R.id.tvShareTitle;
      TextView tvShareTitle = rootView.findViewById(id);
      if (tvShareTitle == null) {
        break missingId;
      }

      id = R.id.tvVipTitle;
      GradientTextView tvVipTitle = rootView.findViewById(id);
      if (tvVipTitle == null) {
        break missingId;
      }

      id = R.id.tvVipType;
      TextView tvVipType = rootView.findViewById(id);
      if (tvVipType == null) {
        break missingId;
      }

      // The ScrollView cast happens only on success, so a root of another type fails after all
      // fourteen lookups pass.
      return new ShareVipBinding((ScrollView) rootView, clShare, clTopArea, ivBack, ivBanner, ivShare, ivStarIcon, ivVipLoading, rvBanner, tvContent, tvRemaining, tvShareContent, tvShareTitle, tvVipTitle, tvVipType);
    }
    // Reached only through a break, when id holds the failed lookup; getResourceName may itself
    // throw Resources.NotFoundException if id is not a known resource.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
