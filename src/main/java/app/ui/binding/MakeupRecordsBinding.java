/*
 * Binds a ConstraintLayout root to seven views: an empty-state frame, a point container, three
 * lists and two text views. bind looks each one up by ID in a fixed order and builds the holder
 * only when none is missing. Otherwise it throws a NullPointerException carrying the resource name
 * of the first absent view. getRoot exposes the root that bind was given.
 */
package app.ui.binding;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.cherisher.face.beauty.editor.R;
import com.prilaren.album.view.SmartRecyclerView;

public final class MakeupRecordsBinding {
    public final ConstraintLayout rootView;

    public final FrameLayout flRecordsEmpty;

    public final LinearLayout llAdjustPointContainer;

    public final SmartRecyclerView rvCosmetic;

    public final SmartRecyclerView rvMakeup;

    public final SmartRecyclerView rvMakeupMenus;

    public final TextView tvMakeupRecordsEmpty;

    public final TextView tvRecordsTip;

    /**
     * Copies the eight arguments into final fields in order, with no checks. bind guarantees
     * non-null values only on its own path.
     */
    public MakeupRecordsBinding(ConstraintLayout rootView,
            FrameLayout flRecordsEmpty, LinearLayout llAdjustPointContainer,
            SmartRecyclerView rvCosmetic, SmartRecyclerView rvMakeup,
            SmartRecyclerView rvMakeupMenus, TextView tvMakeupRecordsEmpty,
            TextView tvRecordsTip) {
        this.rootView = rootView;
        this.flRecordsEmpty = flRecordsEmpty;
        this.llAdjustPointContainer = llAdjustPointContainer;
        this.rvCosmetic = rvCosmetic;
        this.rvMakeup = rvMakeup;
        this.rvMakeupMenus = rvMakeupMenus;
        this.tvMakeupRecordsEmpty = tvMakeupRecordsEmpty;
        this.tvRecordsTip = tvRecordsTip;
    }

    /**
     * Returns the root passed to bind, cast to ConstraintLayout there.
     */
    public ConstraintLayout getRoot() {
        return rootView;
    }

    /**
     * Runs seven nested lookups, each guarded by the success of the previous one. id holds the ID
     * being searched, so the break leaves it on the first gap. For example, if flRecordsEmpty and
     * ll_adjust_point_container are found but rv_cosmetic is null, rv_makeup and everything after
     * it are not searched and the message ends in id/rv_cosmetic.
     */
    public static MakeupRecordsBinding bind(View rootView) {
        int id;
        missingId: {
            id = R.id.flRecordsEmpty;
            FrameLayout flRecordsEmpty = rootView.findViewById(R.id.flRecordsEmpty);
            if (flRecordsEmpty != null) {
                id = R.id.ll_adjust_point_container;
                LinearLayout llAdjustPointContainer = rootView.findViewById(R.id.ll_adjust_point_container);
                if (llAdjustPointContainer != null) {
                    id = R.id.rv_cosmetic;
                    SmartRecyclerView rvCosmetic = rootView.findViewById(R.id.rv_cosmetic);
                    if (rvCosmetic != null) {
                        id = R.id.rv_makeup;
                        SmartRecyclerView rvMakeup = rootView.findViewById(R.id.rv_makeup);
                        if (rvMakeup != null) {
                            id = R.id.rv_makeup_menus;
                            SmartRecyclerView rvMakeupMenus = rootView.findViewById(R.id.rv_makeup_menus);
                            if (rvMakeupMenus != null) {
                                id = R.id.tv_makeup_records_empty;
                                TextView tvMakeupRecordsEmpty = rootView.findViewById(R.id.tv_makeup_records_empty);
                                if (tvMakeupRecordsEmpty != null) {
                                    id = R.id.tvRecordsTip;
                                    TextView tvRecordsTip = rootView.findViewById(R.id.tvRecordsTip);
                                    if (tvRecordsTip != null) {
                                        // Only reached once every view exists. A root that is not
                                        // a ConstraintLayout throws ClassCastException here
                                        // instead.
                                        return new MakeupRecordsBinding((ConstraintLayout) rootView, flRecordsEmpty, llAdjustPointContainer, rvCosmetic, rvMakeup, rvMakeupMenus, tvMakeupRecordsEmpty, tvRecordsTip);
                                    }
                                }
                            }
                        }
                    }
                }
            }
            break missingId;
        }
        // Turns the last recorded ID into its resource name for the exception text. An ID missing
        // from the resources makes getResourceName throw Resources.NotFoundException.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
