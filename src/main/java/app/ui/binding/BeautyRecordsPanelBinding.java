/*
 * Binds a records panel whose root is a ConstraintLayout. The panel holds an acne grade view, an
 * empty-state FrameLayout, a menu list, a records list, a two-way and a one-way seek bar, and
 * three text views. Unlike the other fields, contentLayout is not looked up by id. bind hands the
 * root ConstraintLayout to both the root and contentLayout parameters, so the two fields are the
 * same object. The caller inflates the layout first. bind then either returns a binding with all
 * eleven fields set or throws naming the first missing id.
 */
package app.ui.binding;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.cherisher.face.beauty.editor.R;
import com.weltetec.xt.view.AdjustBubbleSeekBar;
import com.weltetec.xt.view.MultiGradeView;
import com.prilaren.album.view.SmartRecyclerView;

public final class BeautyRecordsPanelBinding {
    @NonNull
    public final ConstraintLayout root;

    @NonNull
    public final MultiGradeView acneGradeView;

    /**
     * When built by bind, this is the same object as root, not a separate child layout.
     */
    @NonNull
    public final ConstraintLayout contentLayout;

    @NonNull
    public final FrameLayout recordsEmptyLayout;

    @NonNull
    public final SmartRecyclerView beautyMenuList;

    @NonNull
    public final SmartRecyclerView beautyRecordsList;

    @NonNull
    public final AdjustBubbleSeekBar biDirectionalSeekBar;

    @NonNull
    public final AdjustBubbleSeekBar uniDirectionalSeekBar;

    @NonNull
    public final TextView acneTipsText;

    @NonNull
    public final TextView recordsEmptyText;

    @NonNull
    public final TextView recordsTipText;

    public BeautyRecordsPanelBinding(@NonNull ConstraintLayout rootView,
            @NonNull MultiGradeView acneGradeView, @NonNull ConstraintLayout contentLayout,
            @NonNull FrameLayout recordsEmptyLayout, @NonNull SmartRecyclerView beautyMenuList,
            @NonNull SmartRecyclerView beautyRecordsList,
            @NonNull AdjustBubbleSeekBar biDirectionalSeekBar,
            @NonNull AdjustBubbleSeekBar uniDirectionalSeekBar, @NonNull TextView acneTipsText,
            @NonNull TextView recordsEmptyText, @NonNull TextView recordsTipText) {
        this.root = rootView;
        this.acneGradeView = acneGradeView;
        this.contentLayout = contentLayout;
        this.recordsEmptyLayout = recordsEmptyLayout;
        this.beautyMenuList = beautyMenuList;
        this.beautyRecordsList = beautyRecordsList;
        this.biDirectionalSeekBar = biDirectionalSeekBar;
        this.uniDirectionalSeekBar = uniDirectionalSeekBar;
        this.acneTipsText = acneTipsText;
        this.recordsEmptyText = recordsEmptyText;
        this.recordsTipText = recordsTipText;
    }

    @NonNull
    public static BeautyRecordsPanelBinding bind(@NonNull View rootView) {
        // Breaks out with the id of the first missing view.
        int id;
        // Lookups run in the order written, and the first null ends the block. With both
        // tv_acne_tips and tvRecordsTip absent, only tv_acne_tips is named in the exception.
        missingId: {
            id = R.id.acneGradeView;
            MultiGradeView acneGradeView = rootView.findViewById(id);
            if (acneGradeView == null) {
                break missingId;
            }

            // The root is cast after the first lookup. A missing acneGradeView is therefore
            // reported as a missing view, but a root that is not a ConstraintLayout throws
            // ClassCastException before any later id is checked.
            ConstraintLayout rootLayout = (ConstraintLayout) rootView;

            id = R.id.flRecordsEmpty;
            FrameLayout flRecordsEmpty = rootView.findViewById(id);
            if (flRecordsEmpty == null) {
                break missingId;
            }

            id = R.id.rv_beauty_menus;
            SmartRecyclerView rvBeautyMenus = rootView.findViewById(id);
            if (rvBeautyMenus == null) {
                break missingId;
            }

            id = R.id.rv_beauty_records;
            SmartRecyclerView rvBeautyRecords = rootView.findViewById(id);
            if (rvBeautyRecords == null) {
                break missingId;
            }

            id = R.id.sb_beauty_bidirectional;
            AdjustBubbleSeekBar sbBeautyBidirectional = rootView.findViewById(id);
            if (sbBeautyBidirectional == null) {
                break missingId;
            }

            id = R.id.sb_beauty_unidirectional;
            AdjustBubbleSeekBar sbBeautyUnidirectional = rootView.findViewById(id);
            if (sbBeautyUnidirectional == null) {
                break missingId;
            }

            id = R.id.tv_acne_tips;
            TextView tvAcneTips = rootView.findViewById(id);
            if (tvAcneTips == null) {
                break missingId;
            }

            id = R.id.tv_beauty_records_empty;
            TextView tvBeautyRecordsEmpty = rootView.findViewById(id);
            if (tvBeautyRecordsEmpty == null) {
                break missingId;
            }

            id = R.id.tvRecordsTip;
            TextView tvRecordsTip = rootView.findViewById(id);
            if (tvRecordsTip == null) {
                break missingId;
            }

            // rootLayout fills both the root and contentLayout slots. Changes made through
            // contentLayout, such as visibility or padding, therefore apply to the whole panel
            // root.
            return new BeautyRecordsPanelBinding(rootLayout, acneGradeView, rootLayout,
                    flRecordsEmpty, rvBeautyMenus, rvBeautyRecords, sbBeautyBidirectional,
                    sbBeautyUnidirectional, tvAcneTips, tvBeautyRecordsEmpty, tvRecordsTip);
        }
        // id holds the value from the failed lookup, so the message names exactly that view.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
