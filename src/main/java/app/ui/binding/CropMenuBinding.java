/*
 * Binds the crop menu layout: its root must be a LinearLayout, and two required children are
 * looked up by id.
 */
package app.ui.binding;

import android.view.View;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.cherisher.face.beauty.editor.R;

public final class CropMenuBinding {
    public final LinearLayout rootView;

    public final LinearLayout cropLayout;

    public final LinearLayout cropContainer;

    public final RecyclerView subMenuList;

    public CropMenuBinding(LinearLayout rootView, LinearLayout cropLayout,
        LinearLayout cropContainer, RecyclerView subMenuList) {
        this.rootView = rootView;
        this.cropLayout = cropLayout;
        this.cropContainer = cropContainer;
        this.subMenuList = subMenuList;
    }

    public static CropMenuBinding bind(View rootView) {
        int id;
        // Each failed lookup leaves id on the view it was searching for, so the exception names
        // the first missing view.
        missingId: {
            id = R.id.ll_crop;
            LinearLayout cropLayout = rootView.findViewById(id);
            if (cropLayout != null) {
                // The container is the root itself, cast a second time.
                LinearLayout cropContainer = (LinearLayout) rootView;
                id = R.id.rv_crop_sub_menu;
                RecyclerView subMenuList = rootView.findViewById(id);
                if (subMenuList != null) {
                    return new CropMenuBinding((LinearLayout) rootView, cropLayout, cropContainer,
                        subMenuList);
                }
            }
            break missingId;
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
