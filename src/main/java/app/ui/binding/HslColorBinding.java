package app.ui.binding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.cherisher.face.beauty.editor.R;
import com.weltetec.xt.view.hsl.HSLColorSeekBar;
import com.prilaren.album.view.SmartRecyclerView;

/**
 * Binds the HSL (hue, saturation, luminance) color panel with its color list and one seek bar
 * per channel.
 */
public final class HslColorBinding {
    /** The root view for the hsl color binding layout. */
    @NonNull
    public final ConstraintLayout rootView;

    /**
     * The list of selectable hsl colors.
     */
    @NonNull
    public final SmartRecyclerView rvToneHslColor;

    /** The hue seek bar. */
    @NonNull
    public final HSLColorSeekBar sbH;

    /** The luminance seek bar. */
    @NonNull
    public final HSLColorSeekBar sbL;

    /** The saturation seek bar. */
    @NonNull
    public final HSLColorSeekBar sbS;

    /**
     * Constructs a new HslColorBinding instance.
     *
     * @param rootView the root view
     * @param rvToneHslColor the rv tone hsl color
     * @param sbH the sb h
     * @param sbL the sb l
     * @param sbS the sb s
     */
    public HslColorBinding(@NonNull ConstraintLayout rootView,
            @NonNull SmartRecyclerView rvToneHslColor, @NonNull HSLColorSeekBar sbH,
            @NonNull HSLColorSeekBar sbL, @NonNull HSLColorSeekBar sbS) {
        this.rootView = rootView;
        this.rvToneHslColor = rvToneHslColor;
        this.sbH = sbH;
        this.sbL = sbL;
        this.sbS = sbS;
    }

    /**
     * Returns the same layout that was passed to bind.
     */
    @NonNull
    public ConstraintLayout getRoot() {
        return rootView;
    }

    /**
     * Binds the provided root view.
     *
     * <p>Each required child widget is looked up by ID and stored in a public final field.
     *
     * @param rootView the root view containing the widgets to bind
     * @return the binding instance backed by the supplied view hierarchy
     * @throws NullPointerException if required views are missing from the root view
     */
    @NonNull
    public static HslColorBinding bind(@NonNull View rootView) {
        // Leaving the block means a required view is missing; id holds its resource id.
        int id;
        // id is set before each lookup, so at a break it names the view just found missing. The
        // list is checked before the three bars, and the first miss is the one reported.
        missingId:
        {
            // --- SmartRecyclerView ---
            id = R.id.rv_tone_hsl_color;
            SmartRecyclerView rvToneHslColor = rootView.findViewById(R.id.rv_tone_hsl_color);
            if (rvToneHslColor == null) {
                break missingId;
            }

            // --- HSLColorSeekBar ---
            id = R.id.sb_h;
            // sb_h, sb_l and sb_s all share the HSLColorSeekBar type, so only the id decides which
            // bar lands in sbH, sbL and sbS. The constructor takes them in H, L, S order.
            HSLColorSeekBar sbH = rootView.findViewById(R.id.sb_h);
            if (sbH == null) {
                break missingId;
            }

            id = R.id.sb_l;
            HSLColorSeekBar sbL = rootView.findViewById(R.id.sb_l);
            if (sbL == null) {
                break missingId;
            }

            id = R.id.sb_s;
            HSLColorSeekBar sbS = rootView.findViewById(R.id.sb_s);
            if (sbS == null) {
                break missingId;
            }

            // The root is cast only after all four children are found; a root that is not a
            // ConstraintLayout throws ClassCastException here.
            return new HslColorBinding((ConstraintLayout) rootView, rvToneHslColor, sbH, sbL, 
                 sbS
            );
        }
        throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
    }
}
