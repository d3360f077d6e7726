/*
 * Binds a resolution or export panel: a top bar with save and banner images, a resolution bar, the
 * resolution labels and button, a file-size text, and plain views used as a block and a split.
 * bind resolves every required child of the given root by id and passes them to the constructor.
 * It throws at the first absent child, naming its id, so every field of a built binding refers to
 * a view that was found.
 */
package app.ui.binding;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.cherisher.face.beauty.editor.R;
import com.weltetec.xt.view.ProView;
import com.weltetec.xt.view.SmartConstraintLayout;
import com.weltetec.xt.view.export.ResolutionBar;

public final class ResolutionPanelBinding {
    /**
     * The root passed to bind, cast to ConstraintLayout only after all children were found.
     */
    @NonNull
    public final ConstraintLayout rootView;

    @NonNull
    public final ResolutionBar barResolution;

    @NonNull
    public final ConstraintLayout clResolution;

    @NonNull
    public final ConstraintLayout clTop;

    /**
     * bind assigns the lookup result to this type, so the view with id cl_top_bar must be a
     * SmartConstraintLayout or binding fails with ClassCastException.
     */
    @NonNull
    public final SmartConstraintLayout clTopBar;

    @NonNull
    public final ImageView ivBanner;

    @NonNull
    public final ImageView ivResolution;

    @NonNull
    public final ImageView ivResolutionBtn;

    @NonNull
    public final ImageView ivSave;

    @NonNull
    public final RelativeLayout rlResolution;

    @NonNull
    public final TextView tvFileSize;

    @NonNull
    public final TextView tvResolution;

    @NonNull
    public final TextView tvResolutionBtn;

    @NonNull
    public final TextView tvResolutionTip;

    /**
     * Held as a plain View, so any view class with this id satisfies the binding.
     */
    @NonNull
    public final View viewBlock;

    @NonNull
    public final ProView viewPro;

    @NonNull
    public final View viewSplit;

    public ResolutionPanelBinding(@NonNull ConstraintLayout rootView,
            @NonNull ResolutionBar barResolution, @NonNull ConstraintLayout clResolution,
            @NonNull ConstraintLayout clTop, @NonNull SmartConstraintLayout clTopBar,
            @NonNull ImageView ivBanner, @NonNull ImageView ivResolution,
            @NonNull ImageView ivResolutionBtn, @NonNull ImageView ivSave,
            @NonNull RelativeLayout rlResolution, @NonNull TextView tvFileSize,
            @NonNull TextView tvResolution, @NonNull TextView tvResolutionBtn,
            @NonNull TextView tvResolutionTip, @NonNull View viewBlock, @NonNull ProView viewPro,
            @NonNull View viewSplit) {
        this.rootView = rootView;
        this.barResolution = barResolution;
        this.clResolution = clResolution;
        this.clTop = clTop;
        this.clTopBar = clTopBar;
        this.ivBanner = ivBanner;
        this.ivResolution = ivResolution;
        this.ivResolutionBtn = ivResolutionBtn;
        this.ivSave = ivSave;
        this.rlResolution = rlResolution;
        this.tvFileSize = tvFileSize;
        this.tvResolution = tvResolution;
        this.tvResolutionBtn = tvResolutionBtn;
        this.tvResolutionTip = tvResolutionTip;
        this.viewBlock = viewBlock;
        this.viewPro = viewPro;
        this.viewSplit = viewSplit;
    }

    /**
     * Walks the ids in the fixed order below. Each null result breaks out with id still holding
     * that child's id, so only the first missing view is reported. For example, if tv_file_size is
     * absent, id was last set to R.id.tv_file_size, and the message names it while tv_resolution
     * and the later ids are never searched.
     */
    @NonNull
    public static ResolutionPanelBinding bind(@NonNull View rootView) {
        int id;
        missingId: {
            id = R.id.bar_resolution;
            // The found view is cast to ResolutionBar on assignment, so a view with this id of
            // another class throws ClassCastException instead of the missing-view exception.
            ResolutionBar barResolution = rootView.findViewById(id);
            if (barResolution == null) {
                break missingId;
            }

            id = R.id.cl_resolution;
            ConstraintLayout clResolution = rootView.findViewById(id);
            if (clResolution == null) {
                break missingId;
            }

            id = R.id.cl_top;
            ConstraintLayout clTop = rootView.findViewById(id);
            if (clTop == null) {
                break missingId;
            }

            id = R.id.cl_top_bar;
            SmartConstraintLayout clTopBar = rootView.findViewById(id);
            if (clTopBar == null) {
                break missingId;
            }

            id = R.id.iv_banner;
            ImageView ivBanner = rootView.findViewById(id);
            if (ivBanner == null) {
                break missingId;
            }

            id = R.id.iv_resolution;
            ImageView ivResolution = rootView.findViewById(id);
            if (ivResolution == null) {
                break missingId;
            }

            id = R.id.iv_resolution_btn;
            // The iv_resolution_btn and tv_resolution_btn ids are looked up separately, and both
            // must exist in the layout.
            ImageView ivResolutionBtn = rootView.findViewById(id);
            if (ivResolutionBtn == null) {
                break missingId;
            }

            id = R.id.iv_save;
            ImageView ivSave = rootView.findViewById(id);
            if (ivSave == null) {
                break missingId;
            }

            id = R.id.rl_resolution;
            RelativeLayout rlResolution = rootView.findViewById(id);
            if (rlResolution == null) {
                break missingId;
            }

            id = R.id.tv_file_size;
            TextView tvFileSize = rootView.findViewById(id);
            if (tvFileSize == null) {
                break missingId;
            }

            id = R.id.tv_resolution;
            TextView tvResolution = rootView.findViewById(id);
            if (tvResolution == null) {
                break missingId;
            }

            id = R.id.tv_resolution_btn;
            TextView tvResolutionBtn = rootView.findViewById(id);
            if (tvResolutionBtn == null) {
                break missingId;
            }

            id = R.id.tv_resolution_tip;
            TextView tvResolutionTip = rootView.findViewById(id);
            if (tvResolutionTip == null) {
                break missingId;
            }

            id = R.id.view_block;
            View viewBlock = rootView.findViewById(id);
            if (viewBlock == null) {
                break missingId;
            }

            id = R.id.view_pro;
            // Assigning to ProView casts the found view, so the layout's view_pro must be that
            // class.
            ProView viewPro = rootView.findViewById(id);
            if (viewPro == null) {
                break missingId;
            }

            id = R.id.view_split;
            View viewSplit = rootView.findViewById(id);
            if (viewSplit == null) {
                break missingId;
            }

            // Argument order must follow the constructor. Several neighbouring arguments share a
            // type (four ImageView, four TextView, two plain View), so swapping them would compile
            // and wire the wrong view.
            return new ResolutionPanelBinding((ConstraintLayout) rootView, barResolution,
                    clResolution, clTop, clTopBar, ivBanner, ivResolution, ivResolutionBtn, ivSave,
                    rlResolution, tvFileSize, tvResolution, tvResolutionBtn, tvResolutionTip,
                    viewBlock, viewPro, viewSplit);
        }
        // Reached only through a break. The message names the first missing id, which tells a
        // maintainer which layout view to restore.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
