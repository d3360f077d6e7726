/*
 * Binds a ConstraintLayout root to a seek panel: a seek bar area, two icons, a grade view, a menu
 * list, an intensity seek bar, a title and a divider view. bind resolves the eight children by ID
 * in order and returns a holder whose rootView and contentLayout are the same object. If any
 * lookup comes back null, it throws a NullPointerException naming that view.
 */
package app.ui.binding;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.cherisher.face.beauty.editor.R;
import com.weltetec.xt.view.AdjustBubbleSeekBar;
import com.weltetec.xt.view.MultiGradeView;
import com.prilaren.album.view.SmartRecyclerView;

public final class MultiGradeSeekBinding {
    public final ConstraintLayout rootView;

    public final ConstraintLayout clSeekbar;

    /**
     * Always the same reference as rootView when built through bind. It is not a separate child.
     */
    public final ConstraintLayout contentLayout;

    public final ImageView ivDegree;

    public final ImageView ivPaint;

    public final MultiGradeView multiGradeView;

    public final SmartRecyclerView rvManualMenu;

    public final AdjustBubbleSeekBar sbIntensity;

    public final TextView tvTitle;

    /**
     * Typed as a plain View, so any view type with the view_split ID satisfies the lookup.
     */
    public final View viewSplit;

    /**
     * Stores the arguments as given. From bind, the first and third arguments are the same layout.
     */
    public MultiGradeSeekBinding(ConstraintLayout rootView,
            ConstraintLayout clSeekbar, ConstraintLayout contentLayout,
            ImageView ivDegree, ImageView ivPaint,
            MultiGradeView multiGradeView, SmartRecyclerView rvManualMenu,
            AdjustBubbleSeekBar sbIntensity, TextView tvTitle,
            View viewSplit) {
        this.rootView = rootView;
        this.clSeekbar = clSeekbar;
        this.contentLayout = contentLayout;
        this.ivDegree = ivDegree;
        this.ivPaint = ivPaint;
        this.multiGradeView = multiGradeView;
        this.rvManualMenu = rvManualMenu;
        this.sbIntensity = sbIntensity;
        this.tvTitle = tvTitle;
        this.viewSplit = viewSplit;
    }

    /**
     * Checks cl_seekbar first, then casts the root, then searches the seven other IDs, each lookup
     * nested in the previous one's success. If cl_seekbar is missing, the NullPointerException
     * names it before any cast happens. If cl_seekbar exists but the root is not a
     * ConstraintLayout, the cast throws ClassCastException before iv_degree is searched.
     */
    public static MultiGradeSeekBinding bind(View rootView) {
        int id;
        missingId: {
            id = R.id.cl_seekbar;
            ConstraintLayout clSeekbar = rootView.findViewById(R.id.cl_seekbar);
            if (clSeekbar != null) {
                // the root view also serves as the content layout
                ConstraintLayout contentLayout = (ConstraintLayout) rootView;
                // Set before the lookup so that a null result leaves id naming iv_degree when the
                // break runs. For example, the message would end in id/iv_degree.
                id = R.id.iv_degree;
                ImageView ivDegree = rootView.findViewById(R.id.iv_degree);
                if (ivDegree != null) {
                    id = R.id.iv_paint;
                    ImageView ivPaint = rootView.findViewById(R.id.iv_paint);
                    if (ivPaint != null) {
                        id = R.id.multi_grade_View;
                        MultiGradeView multiGradeView = rootView.findViewById(R.id.multi_grade_View);
                        if (multiGradeView != null) {
                            id = R.id.rv_manual_menu;
                            SmartRecyclerView rvManualMenu = rootView.findViewById(R.id.rv_manual_menu);
                            if (rvManualMenu != null) {
                                id = R.id.sb_intensity;
                                AdjustBubbleSeekBar sbIntensity = rootView.findViewById(R.id.sb_intensity);
                                if (sbIntensity != null) {
                                    id = R.id.tvTitle;
                                    TextView tvTitle = rootView.findViewById(R.id.tvTitle);
                                    if (tvTitle != null) {
                                        id = R.id.view_split;
                                        // Last lookup. Finding the view here completes all eight
                                        // checks.
                                        View viewSplit = rootView.findViewById(R.id.view_split);
                                        if (viewSplit != null) {
                                            // Passes contentLayout twice, so the holder's rootView
                                            // and contentLayout fields end up identical.
                                            return new MultiGradeSeekBinding(contentLayout, clSeekbar,
                                                    contentLayout, ivDegree, ivPaint, multiGradeView,
                                                    rvManualMenu, sbIntensity, tvTitle, viewSplit);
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
        // Reached only by the break. The text ends with the resource name of the first missing
        // view, for example id/sb_intensity if only the intensity bar is absent.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
