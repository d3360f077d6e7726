/*
 * Wraps the palette layout's root ConstraintLayout and four child views in public final fields, so
 * callers reach them without repeated findViewById calls. inflate builds the layout and hands its
 * root to bind. bind looks each child up by id in a fixed order and constructs the object only
 * once all four are found. The first absent id aborts with a NullPointerException naming that
 * resource.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.cherisher.face.beauty.editor.R;
import com.weltetec.xt.view.RingCircleView2;
import com.prilaren.album.view.SmartRecyclerView;

public final class ColorPaletteBinding {
    public final ConstraintLayout rootView;

    /**
     * Found under the ivColorPicker id. The field name differs from its id, as do the other three
     * child fields, so match them to the layout through the constructor parameter names.
     */
    public final ImageView colorPickerIcon;

    public final ImageView paletteIcon;

    public final RingCircleView2 presetRingView;

    public final SmartRecyclerView colorRecyclerView;

    public ColorPaletteBinding(@NonNull ConstraintLayout rootView,
                               @NonNull ImageView ivColorPicker,
                               @NonNull ImageView ivPalette,
                               @NonNull RingCircleView2 presetRingCircleView,
                               @NonNull SmartRecyclerView rvColor) {
        this.rootView = rootView;
        this.colorPickerIcon = ivColorPicker;
        this.paletteIcon = ivPalette;
        this.presetRingView = presetRingCircleView;
        this.colorRecyclerView = rvColor;
    }

    @NonNull
    public static ColorPaletteBinding inflate(@NonNull LayoutInflater inflater,
                                              @Nullable ViewGroup parent, boolean attachToParent) {
        // Inflating with attach set to false and then calling addView keeps this layout's root,
        // not the parent, as the returned view, so bind always receives the layout root. When
        // attachToParent is true, parent must be non-null or the addView call throws.
        View root = inflater.inflate(R.layout.view_makeup_brush_color, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ColorPaletteBinding bind(@NonNull View rootView) {
        // Each lookup records its id so a missing view can be reported by name.
        int id;
        // A break leaves the labeled block with id still holding the lookup that failed. Only a
        // full run reaches the return inside the block.
        missingId: {
            id = R.id.ivColorPicker;
            // findViewById matches rootView itself as well as its descendants. The generic result
            // is cast to the declared type, so a view of another class under this id throws
            // ClassCastException instead of yielding null.
            ImageView ivColorPicker = rootView.findViewById(id);
            if (ivColorPicker == null) {
                break missingId;
            }

            id = R.id.ivPalette;
            ImageView ivPalette = rootView.findViewById(id);
            if (ivPalette == null) {
                break missingId;
            }

            id = R.id.presetRingCircleView;
            RingCircleView2 presetRingCircleView = rootView.findViewById(id);
            if (presetRingCircleView == null) {
                break missingId;
            }

            id = R.id.rvColor;
            SmartRecyclerView rvColor = rootView.findViewById(id);
            if (rvColor == null) {
                break missingId;
            }

            // The root cast runs only after all four lookups succeed, so a root that is not a
            // ConstraintLayout surfaces as ClassCastException, not as the missing-id error.
            return new ColorPaletteBinding((ConstraintLayout) rootView, ivColorPicker, ivPalette,
                    presetRingCircleView, rvColor);
        }
        // getResourceName turns the integer id into its package:type/name form for the message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
