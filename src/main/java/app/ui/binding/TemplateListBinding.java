/*
 * Binds a ConstraintLayout root that holds a button with its icon, a template list, a tab list and
 * an inner ConstraintLayout section. bind checks each child in turn and throws naming the first
 * missing id. The root is stored twice, as rootView and rootLayout.
 */
package app.ui.binding;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.cherisher.face.beauty.editor.R;
import com.prilaren.album.view.SmartRecyclerView;

public final class TemplateListBinding {
  public final ConstraintLayout rootView;

  public final RelativeLayout btnTemplateNone;

  public final ConstraintLayout clTemplate;

  public final ConstraintLayout rootLayout;

  public final ImageView ivTemplateNone;

  public final SmartRecyclerView rvTemplate;

  public final RecyclerView rvTemplateTab;

  public TemplateListBinding(ConstraintLayout rootView, RelativeLayout btnTemplateNone,
      ConstraintLayout clTemplate, ConstraintLayout rootLayout, ImageView ivTemplateNone,
      SmartRecyclerView rvTemplate, RecyclerView rvTemplateTab) {
    this.rootView = rootView;
    this.btnTemplateNone = btnTemplateNone;
    this.clTemplate = clTemplate;
    this.rootLayout = rootLayout;
    this.ivTemplateNone = ivTemplateNone;
    this.rvTemplate = rvTemplate;
    this.rvTemplateTab = rvTemplateTab;
  }

  public static TemplateListBinding bind(View rootView) {
    int id;
    missingId: {
      id = R.id.btn_template_none;
      RelativeLayout btnTemplateNone = rootView.findViewById(id);
      if (btnTemplateNone == null) {
        break missingId;
      }

      id = R.id.cl_template;
      ConstraintLayout clTemplate = rootView.findViewById(id);
      if (clTemplate == null) {
        break missingId;
      }

      // This cast comes after two lookups, so it only runs once the button and section were found;
      // a wrong root type then throws ClassCastException.
      ConstraintLayout rootLayout = (ConstraintLayout) rootView;

      id = R.id.iv_template_none;
      ImageView ivTemplateNone = rootView.findViewById(id);
      if (ivTemplateNone == null) {
        break missingId;
      }

      id = R.id.rv_template;
      SmartRecyclerView rvTemplate = rootView.findViewById(id);
      if (rvTemplate == null) {
        break missingId;
      }

      // rvTemplateTab is typed as RecyclerView rather than SmartRecyclerView, so a RecyclerView or
      // any subclass with this id is accepted.
      id = R.id.rv_template_tab;
      RecyclerView rvTemplateTab = rootView.findViewById(id);
      if (rvTemplateTab == null) {
        break missingId;
      }

      // The root is cast again here for rootView; it is the same object already held in
      // rootLayout.
      return new TemplateListBinding((ConstraintLayout) rootView, btnTemplateNone, clTemplate,
          rootLayout, ivTemplateNone, rvTemplate, rvTemplateTab);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
