/*
 * Holds the views of one cover item whose root is a RelativeLayout, checked and collected by bind.
 * The fields use different names from the constructor parameters: selectView, coverImage,
 * errorView and nameText receive ivBtnSelect, ivCover, ivDefault and tvTitle. The root fills both
 * rootView and rootLayout.
 */
package app.ui.binding;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.cherisher.face.beauty.editor.R;

public final class CoverItemBinding {
  public final RelativeLayout rootView;

  public final CardView cvCoverContainer;

  public final ImageView selectView;

  public final ImageView coverImage;

  public final ImageView errorView;

  public final RelativeLayout rootLayout;

  public final TextView nameText;

  public CoverItemBinding(RelativeLayout rootView, CardView cvCoverContainer,
      ImageView ivBtnSelect, ImageView ivCover, ImageView ivDefault, RelativeLayout rootLayout,
      TextView tvTitle) {
    this.rootView = rootView;
    this.cvCoverContainer = cvCoverContainer;
    this.selectView = ivBtnSelect;
    this.coverImage = ivCover;
    this.errorView = ivDefault;
    this.rootLayout = rootLayout;
    this.nameText = tvTitle;
  }

  public static CoverItemBinding bind(View rootView) {
    int id;
    missingId: {
      id = R.id.cv_cover_container;
      CardView cvCoverContainer = rootView.findViewById(id);
      if (cvCoverContainer == null) {
        break missingId;
      }

      id = R.id.iv_btn_select;
      ImageView ivBtnSelect = rootView.findViewById(id);
      if (ivBtnSelect == null) {
        break missingId;
      }

      id = R.id.iv_cover;
      ImageView ivCover = rootView.findViewById(id);
      if (ivCover == null) {
        break missingId;
      }

      id = R.id.ivDefault;
      ImageView ivDefault = rootView.findViewById(id);
      if (ivDefault == null) {
        break missingId;
      }

      // This cast runs after four lookups, so a root that is not a RelativeLayout throws
      // ClassCastException only if those four views were found.
      RelativeLayout rootLayout = (RelativeLayout) rootView;

      // The title id comes from an id class in another package than the others; on a miss,
      // getResourceName still reports it by its own package-qualified name.
      id = com.weltetec.moledetect.R.id.tv_title;
      TextView tvTitle = rootView.findViewById(id);
      if (tvTitle == null) {
        break missingId;
      }

      return new CoverItemBinding(rootLayout, cvCoverContainer, ivBtnSelect, ivCover, ivDefault, rootLayout, tvTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
