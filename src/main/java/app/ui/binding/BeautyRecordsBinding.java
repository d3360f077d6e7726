/*
 * Holds typed references to the views of one inflated layout: a menu list, a records list, two
 * seek bars, an empty-state frame and text, and a tip text. bind searches the given root once,
 * resolves each required child by id, and hands them all to the constructor. After that the
 * instance only exposes the views as final fields. If any child is missing, bind throws an
 * exception that names the id, so a binding never exists with a null view.
 */
package app.ui.binding;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.cherisher.face.beauty.editor.R;
import com.weltetec.xt.view.AdjustBubbleSeekBar;
import com.prilaren.album.view.SmartRecyclerView;

public final class BeautyRecordsBinding {
    /**
     * Same object as rootLayout, because bind passes the root view into both slots.
     */
    @NonNull
    public final ConstraintLayout rootView;

    @NonNull
    public final ConstraintLayout rootLayout;

    @NonNull
    public final FrameLayout flRecordsEmpty;

    @NonNull
    public final SmartRecyclerView rvBeautyMenus;

    @NonNull
    public final SmartRecyclerView rvBeautyRecords;

    @NonNull
    public final AdjustBubbleSeekBar sbBeautyBidirectional;

    @NonNull
    public final AdjustBubbleSeekBar sbBeautyUnidirectional;

    @NonNull
    public final TextView tvBeautyRecordsEmpty;

    @NonNull
    public final TextView tvRecordsTip;

    /**
     * Stores the given views without checking them, so only bind guarantees that none is null.
     */
    public BeautyRecordsBinding(@NonNull ConstraintLayout rootView,
            @NonNull ConstraintLayout rootLayout, @NonNull FrameLayout flRecordsEmpty,
            @NonNull SmartRecyclerView rvBeautyMenus, @NonNull SmartRecyclerView rvBeautyRecords,
            @NonNull AdjustBubbleSeekBar sbBeautyBidirectional,
            @NonNull AdjustBubbleSeekBar sbBeautyUnidirectional,
            @NonNull TextView tvBeautyRecordsEmpty, @NonNull TextView tvRecordsTip) {
        this.rootView = rootView;
        this.rootLayout = rootLayout;
        this.flRecordsEmpty = flRecordsEmpty;
        this.rvBeautyMenus = rvBeautyMenus;
        this.rvBeautyRecords = rvBeautyRecords;
        this.sbBeautyBidirectional = sbBeautyBidirectional;
        this.sbBeautyUnidirectional = sbBeautyUnidirectional;
        this.tvBeautyRecordsEmpty = tvBeautyRecordsEmpty;
        this.tvRecordsTip = tvRecordsTip;
    }

    /**
     * Looks up each child in a fixed order inside the labeled block. The first null result breaks
     * out while id still holds that child's id, so the message names the first missing view in
     * lookup order. For example, if rv_beauty_records is absent, id was last set to
     * R.id.rv_beauty_records, and the seek bars and text views after it are never searched.
     */
    @NonNull
    public static BeautyRecordsBinding bind(@NonNull View rootView) {
        int id;
        missingId: {
            // This cast runs before any lookup, so a root that is not a ConstraintLayout fails
            // with ClassCastException rather than the missing-view exception.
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

            return new BeautyRecordsBinding((ConstraintLayout) rootView, rootLayout,
                    flRecordsEmpty, rvBeautyMenus, rvBeautyRecords, sbBeautyBidirectional,
                    sbBeautyUnidirectional, tvBeautyRecordsEmpty, tvRecordsTip);
        }
        // Reached only through a break. getResourceName turns the numeric id into its full
        // resource name, so the message reads as the id's name rather than a number.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
