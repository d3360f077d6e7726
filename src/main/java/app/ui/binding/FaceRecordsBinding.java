/*
 * Finds six views by id under a ConstraintLayout root and keeps them, with the root stored twice,
 * in public final fields. bind searches the same six ids in the same order as
 * FaceMenuBinding.bind, so a tree accepted by one is accepted by the other. A missing view ends in
 * a thrown exception naming its id, never a partial object.
 */
package app.ui.binding;

import android.view.View;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.cherisher.face.beauty.editor.R;
import com.weltetec.xt.view.AdjustBubbleSeekBar;
import com.prilaren.album.view.SmartRecyclerView;

public final class FaceRecordsBinding {
    /**
     * Equals root whenever the instance comes from bind.
     */
    public final ConstraintLayout rootLayout;
    
    public final ConstraintLayout root;
    public final SmartRecyclerView menusList;
    public final SmartRecyclerView recordsList;
    public final AdjustBubbleSeekBar faceSeekBar;
    public final AdjustBubbleSeekBar faceOneDirSeekBar;
    public final TextView recordsEmptyText;
    public final TextView recordsTipText;

    /**
     * Takes root before rootLayout and checks nothing. Callers other than bind may pass nulls.
     */
    public FaceRecordsBinding(ConstraintLayout root,
                              ConstraintLayout rootLayout,
                              SmartRecyclerView menusList,
                              SmartRecyclerView recordsList,
                              AdjustBubbleSeekBar faceSeekBar,
                              AdjustBubbleSeekBar faceOneDirSeekBar,
                              TextView recordsEmptyText,
                              TextView recordsTipText) {
        this.root = root;
        this.rootLayout = rootLayout;
        this.menusList = menusList;
        this.recordsList = recordsList;
        this.faceSeekBar = faceSeekBar;
        this.faceOneDirSeekBar = faceOneDirSeekBar;
        this.recordsEmptyText = recordsEmptyText;
        this.recordsTipText = recordsTipText;
    }

    /**
     * The root cast happens first, so a wrong root type is reported before any lookup. After that,
     * each found view unlocks the next lookup, and the first null ends the chain.
     */
    public static FaceRecordsBinding bind(View rootView) {
        ConstraintLayout rootLayout = (ConstraintLayout) rootView;
        int id = R.id.rv_face_menus;
        SmartRecyclerView menusList = rootView.findViewById(id);
        if (menusList != null) {
            id = R.id.rv_face_records;
            SmartRecyclerView recordsList = rootView.findViewById(id);
            if (recordsList != null) {
                id = R.id.sb_face;
                AdjustBubbleSeekBar faceSeekBar = rootView.findViewById(id);
                if (faceSeekBar != null) {
                    // Second AdjustBubbleSeekBar, searched only after sb_face was found.
                    id = R.id.sb_face_onedir;
                    AdjustBubbleSeekBar faceOneDirSeekBar = rootView.findViewById(id);
                    if (faceOneDirSeekBar != null) {
                        id = R.id.tv_face_records_empty;
                        TextView recordsEmptyText = rootView.findViewById(id);
                        if (recordsEmptyText != null) {
                            id = R.id.tvRecordsTip;
                            TextView recordsTipText = rootView.findViewById(id);
                            if (recordsTipText != null) {
                                // Passes the cast root for both root and rootLayout.
                                return new FaceRecordsBinding((ConstraintLayout) rootView,
                                        rootLayout,
                                        menusList,
                                        recordsList,
                                        faceSeekBar,
                                        faceOneDirSeekBar,
                                        recordsEmptyText,
                                        recordsTipText);
                            }
                        }
                    }
                }
            }
        }
        // Example: a tree with both lists and both seek bars but no tv_face_records_empty gets
        // here with id set to that value. tvRecordsTip is then never looked up.
        throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
    }
}
