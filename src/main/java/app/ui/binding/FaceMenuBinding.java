/*
 * Finds six views by id under a ConstraintLayout root and holds them, along with that root stored
 * twice, in public final fields. The static bind builds an instance from a view tree. It throws,
 * naming the first id it cannot find, instead of returning a partly filled binding.
 */
package app.ui.binding;

import android.view.View;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.cherisher.face.beauty.editor.R;
import com.weltetec.xt.view.AdjustBubbleSeekBar;
import com.prilaren.album.view.SmartRecyclerView;

public final class FaceMenuBinding {
    /**
     * Always the same object as root when built through bind.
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
     * Parameter order differs from field order: root comes first, then rootLayout. bind passes the
     * same view to both.
     */
    public FaceMenuBinding(ConstraintLayout root,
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
     * Unlike the nested order in the other bind methods, the root is cast before any lookup. A
     * root of the wrong type therefore fails with ClassCastException before findViewById is ever
     * called.
     */
    public static FaceMenuBinding bind(View rootView) {
        ConstraintLayout rootLayout = (ConstraintLayout) rootView;
        int id = R.id.rv_face_menus;
        SmartRecyclerView menusList = rootView.findViewById(id);
        if (menusList != null) {
            id = R.id.rv_face_records;
            SmartRecyclerView recordsList = rootView.findViewById(id);
            if (recordsList != null) {
                // Both seek bars must be AdjustBubbleSeekBar instances; a view of another class
                // under either id throws ClassCastException on assignment.
                id = R.id.sb_face;
                AdjustBubbleSeekBar faceSeekBar = rootView.findViewById(id);
                if (faceSeekBar != null) {
                    id = R.id.sb_face_onedir;
                    AdjustBubbleSeekBar faceOneDirSeekBar = rootView.findViewById(id);
                    if (faceOneDirSeekBar != null) {
                        id = R.id.tv_face_records_empty;
                        TextView recordsEmptyText = rootView.findViewById(id);
                        if (recordsEmptyText != null) {
                            id = R.id.tvRecordsTip;
                            TextView recordsTipText = rootView.findViewById(id);
                            if (recordsTipText != null) {
                                // The root is cast a second time here, so the first two
                                // constructor arguments are one object.
                                return new FaceMenuBinding((ConstraintLayout) rootView,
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
        // If rv_face_menus is absent, id still holds its first value and the message names that
        // id. Later ids are never searched.
        throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
    }
}
