/*
 * Holds the HSV layout's root ConstraintLayout with its layer and seek-bar children, found once by
 * id. inflate creates the layout and passes its root to bind. bind checks hsvLayer, then
 * hsvSeekBar, and builds the binding only when both exist. Otherwise it throws a
 * NullPointerException that names the first absent id.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.cherisher.face.beauty.editor.R;
import com.weltetec.xt.view.hsv.HSVLayer;
import com.weltetec.xt.view.hsv.HSVSeekBar;

public final class HsvPanelBinding {
    public final ConstraintLayout rootView;

    public final HSVLayer hsvLayer;

    public final HSVSeekBar hsvSeekBar;

    public HsvPanelBinding(@NonNull ConstraintLayout rootView, @NonNull HSVLayer hsvLayer,
                           @NonNull HSVSeekBar hsvSeekBar) {
        this.rootView = rootView;
        this.hsvLayer = hsvLayer;
        this.hsvSeekBar = hsvSeekBar;
    }

    @NonNull
    public static HsvPanelBinding inflate(@NonNull LayoutInflater inflater,
                                          @Nullable ViewGroup parent, boolean attachToParent) {
        // parent is passed so the XML layout params are resolved against it, but attach stays
        // false. The addView below does the attaching, so the method still returns this layout's
        // root rather than the parent.
        View root = inflater.inflate(R.layout.view_makeup_brush_color_palette, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static HsvPanelBinding bind(@NonNull View rootView) {
        // Each lookup records its id so a missing view can be reported by name.
        int id;
        // Lookup order decides which id is reported. If both views are missing, the message names
        // hsvLayer.
        missingId: {
            id = R.id.hsvLayer;
            HSVLayer hsvLayer = rootView.findViewById(id);
            if (hsvLayer == null) {
                break missingId;
            }

            id = R.id.hsvSeekBar;
            HSVSeekBar hsvSeekBar = rootView.findViewById(id);
            if (hsvSeekBar == null) {
                break missingId;
            }

            // The ConstraintLayout cast fails with ClassCastException if bind is given a root of
            // another layout type.
            return new HsvPanelBinding((ConstraintLayout) rootView, hsvLayer, hsvSeekBar);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
