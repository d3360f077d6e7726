/*
 * Collects the views of a layout rooted in a LinearLayout: a list, a title container and text, a
 * size text, a card button with its label and a background view. bind resolves six children by id
 * and casts the root once for both rootView and rootLayout. It builds the holder only when every
 * lookup succeeds; otherwise it throws NullPointerException naming the first missing id. getRoot
 * hands back the root view.
 */
package app.ui.binding;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.cherisher.face.beauty.editor.R;

public final class DownloadUseBinding {
  public final LinearLayout rootView;

  public final CardView downloadUseButton;

  public final LinearLayout rootLayout;

  public final LinearLayout llTitleContainer;

  public final RecyclerView configList;

  public final TextView configTitleText;

  public final TextView downloadUseText;

  public final TextView memorySizeText;

  public final View useBackground;

  /**
   * Parameters map to renamed fields: flBtnDownloadUse to downloadUseButton, rvConfigList to
   * configList, tvConfigTitle to configTitleText, tvDownloadUseBtn to downloadUseText,
   * tvMemorySize to memorySizeText and vBgUse to useBackground.
   */
  public DownloadUseBinding(LinearLayout rootView, CardView flBtnDownloadUse,
      LinearLayout rootLayout, LinearLayout llTitleContainer, RecyclerView rvConfigList,
      TextView tvConfigTitle, TextView tvDownloadUseBtn, TextView tvMemorySize, View vBgUse) {
    this.rootView = rootView;
    this.downloadUseButton = flBtnDownloadUse;
    this.rootLayout = rootLayout;
    this.llTitleContainer = llTitleContainer;
    this.configList = rvConfigList;
    this.configTitleText = tvConfigTitle;
    this.downloadUseText = tvDownloadUseBtn;
    this.memorySizeText = tvMemorySize;
    this.useBackground = vBgUse;
  }

  public static DownloadUseBinding bind(View rootView) {
    int id;
    missingId: {
      id = R.id.fl_btn_download_use;
      CardView flBtnDownloadUse = rootView.findViewById(id);
      if (flBtnDownloadUse == null) {
        break missingId;
      }

      // The cast sits after the first lookup, so a wrong root type surfaces only once the card
      // view was found; the result fills both root fields.
      LinearLayout rootLayout = (LinearLayout) rootView;

      id = R.id.ll_title_container;
      LinearLayout llTitleContainer = rootView.findViewById(id);
      if (llTitleContainer == null) {
        break missingId;
      }

      id = R.id.rv_config_list;
      RecyclerView rvConfigList = rootView.findViewById(id);
      if (rvConfigList == null) {
        break missingId;
      }

      id = R.id.tv_config_title;
      TextView tvConfigTitle = rootView.findViewById(id);
      if (tvConfigTitle == null) {
        break missingId;
      }

      id = R.id.tv_download_use_btn;
      TextView tvDownloadUseBtn = rootView.findViewById(id);
      if (tvDownloadUseBtn == null) {
        break missingId;
      }

      id = R.id.tv_memory_size;
      TextView tvMemorySize = rootView.findViewById(id);
      if (tvMemorySize == null) {
        break missingId;
      }

      // vBgUse is kept as a plain View, so a view of any class with this id passes the implicit
      // cast.
      id = R.id.v_bg_use;
      View vBgUse = rootView.findViewById(id);
      if (vBgUse == null) {
        break missingId;
      }

      return new DownloadUseBinding(rootLayout, flBtnDownloadUse, rootLayout, llTitleContainer, rvConfigList, tvConfigTitle, tvDownloadUseBtn, tvMemorySize, vBgUse);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }

  public LinearLayout getRoot() {
    return rootView;
  }
}
