/*
 * Holds typed references to a ConstraintLayout-rooted layout with a records-empty frame, two
 * SmartRecyclerViews, an AdjustBubbleSeekBar and two TextViews. bind uses the same six IDs, in the
 * same order, as StereoPanelBinding, so either class binds a layout that carries those IDs with
 * matching types. rootView and rootLayout both receive the root.
 */
package app.ui.binding;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.cherisher.face.beauty.editor.R;
import com.weltetec.xt.view.AdjustBubbleSeekBar;
import com.prilaren.album.view.SmartRecyclerView;

public final class StereoRecordsBinding {
    public final ConstraintLayout rootView;
    public final ConstraintLayout rootLayout;
    public final FrameLayout flRecordsEmpty;
    public final SmartRecyclerView rvStereoMenus;
    public final SmartRecyclerView rvStereoRecords;
    public final AdjustBubbleSeekBar sbStereo;
    public final TextView tvRecordsTip;
    public final TextView tvStereoRecordsEmpty;

    /**
     * rootView2 becomes rootView and constraintLayout becomes rootLayout. bind passes the same
     * root for both, so they never differ when built through bind.
     */
    public StereoRecordsBinding(ConstraintLayout rootView2, ConstraintLayout constraintLayout, FrameLayout frameLayout, SmartRecyclerView smartRecyclerView, SmartRecyclerView smartRecyclerView2, AdjustBubbleSeekBar adjustBubbleSeekBar, TextView textView, TextView textView2) {
        this.rootView = rootView2;
        this.rootLayout = constraintLayout;
        this.flRecordsEmpty = frameLayout;
        this.rvStereoMenus = smartRecyclerView;
        this.rvStereoRecords = smartRecyclerView2;
        this.sbStereo = adjustBubbleSeekBar;
        this.tvRecordsTip = textView;
        this.tvStereoRecordsEmpty = textView2;
    }

    public static StereoRecordsBinding bind(View view) {
        int i;
        // Casting before the lookups means a wrong root type throws ClassCastException at once,
        // ahead of any missing-view check.
        ConstraintLayout constraintLayout = (ConstraintLayout) view;
        FrameLayout frameLayout = (FrameLayout) view.findViewById(R.id.flRecordsEmpty);
        if (frameLayout != null) {
            SmartRecyclerView smartRecyclerView = (SmartRecyclerView) view.findViewById(R.id.rv_stereo_menus);
            if (smartRecyclerView != null) {
                // Both recycler lookups cast to SmartRecyclerView, so a plain RecyclerView under
                // these IDs fails at the cast.
                SmartRecyclerView smartRecyclerView2 = (SmartRecyclerView) view.findViewById(R.id.rv_stereo_records);
                if (smartRecyclerView2 != null) {
                    AdjustBubbleSeekBar adjustBubbleSeekBar = (AdjustBubbleSeekBar) view.findViewById(R.id.sb_stereo);
                    if (adjustBubbleSeekBar != null) {
                        TextView textView = (TextView) view.findViewById(R.id.tvRecordsTip);
                        if (textView != null) {
                            TextView textView2 = (TextView) view.findViewById(R.id.tv_stereo_records_empty);
                            if (textView2 != null) {
                                return new StereoRecordsBinding((ConstraintLayout) view, constraintLayout, frameLayout, smartRecyclerView, smartRecyclerView2, adjustBubbleSeekBar, textView, textView2);
                            }
                            i = R.id.tv_stereo_records_empty;
                        } else {
                            i = R.id.tvRecordsTip;
                        }
                    } else {
                        i = R.id.sb_stereo;
                    }
                } else {
                    i = R.id.rv_stereo_records;
                }
            } else {
                i = R.id.rv_stereo_menus;
            }
        } else {
            i = R.id.flRecordsEmpty;
        }
        // With every child but tv_stereo_records_empty present, five checks pass, i is set to
        // R.id.tv_stereo_records_empty, and the exception names that ID.
        throw new NullPointerException("Missing required view with ID: ".concat(view.getResources().getResourceName(i)));
    }
}
