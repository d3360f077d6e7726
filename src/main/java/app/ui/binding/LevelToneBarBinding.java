/*
 * Binds a ConstraintLayout root to its level and tone controls: two sub-layouts, two seek bars, a
 * list and three labels. The static bind resolves the eight children by ID in declaration order.
 * It returns the holder once all are present, and otherwise throws a NullPointerException naming
 * the first missing view.
 */
package app.ui.binding;

import android.view.View;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.cherisher.face.beauty.editor.R;
import com.weltetec.xt.view.AdjustBubbleSeekBar;
import com.prilaren.album.view.SmartRecyclerView;

/**
 * tone bar
 */
public final class LevelToneBarBinding {
    public final ConstraintLayout rootView;

    public final ConstraintLayout clLevelBar;

    public final ConstraintLayout clToneBar;

    public final AdjustBubbleSeekBar levelSeekBar;

    public final SmartRecyclerView rvSkin;

    public final AdjustBubbleSeekBar toneSeekBar;

    public final TextView tvCold;

    public final TextView tvLevel;

    public final TextView tvWarm;

    /**
     * Assigns the nine views in parameter order without checking them. bind reaches this only
     * after all eight lookups succeed.
     */
    public LevelToneBarBinding(ConstraintLayout rootView,
            ConstraintLayout clLevelBar, ConstraintLayout clToneBar,
            AdjustBubbleSeekBar levelSeekBar, SmartRecyclerView rvSkin,
            AdjustBubbleSeekBar toneSeekBar, TextView tvCold,
            TextView tvLevel, TextView tvWarm) {
        this.rootView = rootView;
        this.clLevelBar = clLevelBar;
        this.clToneBar = clToneBar;
        this.levelSeekBar = levelSeekBar;
        this.rvSkin = rvSkin;
        this.toneSeekBar = toneSeekBar;
        this.tvCold = tvCold;
        this.tvLevel = tvLevel;
        this.tvWarm = tvWarm;
    }

    /**
     * Each lookup is nested in the success of the one before it, so a null stops the chain. id is
     * updated before each findViewById, so after the break it names the view that was not found.
     * For example, if clLevelBar and clToneBar exist but levelSeekBar does not, the remaining five
     * lookups are skipped and the message ends in id/levelSeekBar.
     */
    public static LevelToneBarBinding bind(View rootView) {
        int id;
        missingId: {
            id = R.id.clLevelBar;
            ConstraintLayout clLevelBar = rootView.findViewById(R.id.clLevelBar);
            if (clLevelBar != null) {
                id = R.id.clToneBar;
                ConstraintLayout clToneBar = rootView.findViewById(R.id.clToneBar);
                if (clToneBar != null) {
                    id = R.id.levelSeekBar;
                    AdjustBubbleSeekBar levelSeekBar = rootView.findViewById(R.id.levelSeekBar);
                    if (levelSeekBar != null) {
                        id = R.id.rvSkin;
                        SmartRecyclerView rvSkin = rootView.findViewById(R.id.rvSkin);
                        if (rvSkin != null) {
                            id = R.id.toneSeekBar;
                            AdjustBubbleSeekBar toneSeekBar = rootView.findViewById(R.id.toneSeekBar);
                            if (toneSeekBar != null) {
                                id = R.id.tvCold;
                                TextView tvCold = rootView.findViewById(R.id.tvCold);
                                if (tvCold != null) {
                                    id = R.id.tvLevel;
                                    TextView tvLevel = rootView.findViewById(R.id.tvLevel);
                                    if (tvLevel != null) {
                                        id = R.id.tvWarm;
                                        TextView tvWarm = rootView.findViewById(R.id.tvWarm);
                                        if (tvWarm != null) {
                                            // Reached only with all eight views non-null. The cast
                                            // throws ClassCastException if the given root is not a
                                            // ConstraintLayout.
                                            return new LevelToneBarBinding((ConstraintLayout) rootView, clLevelBar, clToneBar, levelSeekBar, rvSkin, toneSeekBar, tvCold, tvLevel, tvWarm);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            break missingId;
        }
        // Reached only through the break. getResourceName converts the stored integer into a
        // package:type/entry name, and throws Resources.NotFoundException if the ID is not in
        // these resources.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
