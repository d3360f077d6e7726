/*
 * Gathers a color palette view, a menu list, an intensity seek bar and its text from a
 * ConstraintLayout root into public final fields. bind looks them up in that order and throws
 * NullPointerException with the resource name of the first id that returns null. The constructor
 * does no checks.
 */
package app.ui.binding;

import android.view.View;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.cherisher.face.beauty.editor.R;
import com.weltetec.xt.view.AdjustBubbleSeekBar;
import com.weltetec.xt.view.MakeupBrushColorPaletteView;
import com.prilaren.album.view.SmartRecyclerView;

public final class MakeupBrushPanelBinding {
    public final ConstraintLayout root;
    public final MakeupBrushColorPaletteView colorPalette;
    public final SmartRecyclerView menuList;
    public final AdjustBubbleSeekBar intensitySeekBar;
    public final TextView intensityText;

    public MakeupBrushPanelBinding(ConstraintLayout root, MakeupBrushColorPaletteView colorPalette,
            SmartRecyclerView menuList, AdjustBubbleSeekBar intensitySeekBar, TextView intensityText) {
        this.root = root;
        this.colorPalette = colorPalette;
        this.menuList = menuList;
        this.intensitySeekBar = intensitySeekBar;
        this.intensityText = intensityText;
    }

    public static MakeupBrushPanelBinding bind(View rootView) {
        int id;
        missingId: {
            id = R.id.colorPaletteView;
            MakeupBrushColorPaletteView colorPalette = (MakeupBrushColorPaletteView) rootView.findViewById(R.id.colorPaletteView);
            if (colorPalette != null) {
                id = R.id.rvMenus;
                SmartRecyclerView menuList = (SmartRecyclerView) rootView.findViewById(R.id.rvMenus);
                if (menuList != null) {
                    // R.id.seekBar is the same id constant the adjust panel binding uses, so both
                    // layouts name their seek bar alike. Here too it must be an
                    // AdjustBubbleSeekBar, or the cast throws.
                    id = R.id.seekBar;
                    AdjustBubbleSeekBar intensitySeekBar = (AdjustBubbleSeekBar) rootView.findViewById(R.id.seekBar);
                    if (intensitySeekBar != null) {
                        id = R.id.tvIntensity;
                        TextView intensityText = (TextView) rootView.findViewById(R.id.tvIntensity);
                        if (intensityText != null) {
                            // The root cast happens only after all four lookups succeed, so a
                            // wrong root type shows up as ClassCastException, not as the
                            // missing-view message.
                            return new MakeupBrushPanelBinding((ConstraintLayout) rootView, colorPalette, menuList,
                                    intensitySeekBar, intensityText);
                        }
                    }
                }
            }
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
