package app.ui.binding;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.cherisher.face.beauty.editor.R;
import com.prilaren.album.view.SmartRecyclerView;
import com.weltetec.xt.view.AdjustBubbleSeekBar;

/**
 * Views of the tattoo panel. bind throws when one of them is missing.
 */
public final class TattooPanelBindingLayout {
    public final ConstraintLayout rootView;
    public final ConstraintLayout container;
    public final ConstraintLayout clTattooSticker;
    public final ConstraintLayout llTattooEdit;
    public final LinearLayout llTattooReshape;
    public final LinearLayout llTattooErase;
    public final LinearLayout llTattooRotate;
    public final AdjustBubbleSeekBar sbTattooBrighten;
    public final AdjustBubbleSeekBar sbTattooEditBlend;
    public final AdjustBubbleSeekBar sbTattooEraser;
    public final AdjustBubbleSeekBar sbTattooBlur;
    public final AdjustBubbleSeekBar sbTattooRotateX;
    public final AdjustBubbleSeekBar sbTattooRotateY;
    public final SmartRecyclerView rvTattooSticker;
    public final SmartRecyclerView rvTattooTab;
    public final RecyclerView rvTattooEditMenus;
    public final ImageView ivTattooEraser;
    public final ImageView ivTattooNone;

    public TattooPanelBindingLayout(ConstraintLayout rootView, ConstraintLayout container, ConstraintLayout clTattooSticker, ConstraintLayout llTattooEdit, LinearLayout llTattooReshape, LinearLayout llTattooErase, LinearLayout llTattooRotate, AdjustBubbleSeekBar sbTattooBrighten, AdjustBubbleSeekBar sbTattooEditBlend, AdjustBubbleSeekBar sbTattooEraser, AdjustBubbleSeekBar sbTattooBlur, AdjustBubbleSeekBar sbTattooRotateX, AdjustBubbleSeekBar sbTattooRotateY, SmartRecyclerView rvTattooSticker, SmartRecyclerView rvTattooTab, RecyclerView rvTattooEditMenus, ImageView ivTattooEraser, ImageView ivTattooNone) {
        this.rootView = rootView;
        this.container = container;
        this.clTattooSticker = clTattooSticker;
        this.llTattooEdit = llTattooEdit;
        this.llTattooReshape = llTattooReshape;
        this.llTattooErase = llTattooErase;
        this.llTattooRotate = llTattooRotate;
        this.sbTattooBrighten = sbTattooBrighten;
        this.sbTattooEditBlend = sbTattooEditBlend;
        this.sbTattooEraser = sbTattooEraser;
        this.sbTattooBlur = sbTattooBlur;
        this.sbTattooRotateX = sbTattooRotateX;
        this.sbTattooRotateY = sbTattooRotateY;
        this.rvTattooSticker = rvTattooSticker;
        this.rvTattooTab = rvTattooTab;
        this.rvTattooEditMenus = rvTattooEditMenus;
        this.ivTattooEraser = ivTattooEraser;
        this.ivTattooNone = ivTattooNone;
    }

    public ConstraintLayout getRoot() {
        return rootView;
    }

    public static TattooPanelBindingLayout bind(View rootView) {
        int id;
        missingId: {
            id = R.id.container;
            ConstraintLayout container = rootView.findViewById(id);
            if (container == null) {
                break missingId;
            }
            id = R.id.cl_tattoo_sticker;
            ConstraintLayout clTattooSticker = rootView.findViewById(id);
            if (clTattooSticker == null) {
                break missingId;
            }
            id = R.id.ll_tattoo_edit;
            ConstraintLayout llTattooEdit = rootView.findViewById(id);
            if (llTattooEdit == null) {
                break missingId;
            }
            id = R.id.ll_tattoo_reshape;
            LinearLayout llTattooReshape = rootView.findViewById(id);
            if (llTattooReshape == null) {
                break missingId;
            }
            id = R.id.ll_tattoo_erase;
            LinearLayout llTattooErase = rootView.findViewById(id);
            if (llTattooErase == null) {
                break missingId;
            }
            id = R.id.ll_tattoo_rotate;
            LinearLayout llTattooRotate = rootView.findViewById(id);
            if (llTattooRotate == null) {
                break missingId;
            }
            id = R.id.sb_tattoo_brighten;
            AdjustBubbleSeekBar sbTattooBrighten = rootView.findViewById(id);
            if (sbTattooBrighten == null) {
                break missingId;
            }
            id = R.id.sb_tattoo_edit_blend;
            AdjustBubbleSeekBar sbTattooEditBlend = rootView.findViewById(id);
            if (sbTattooEditBlend == null) {
                break missingId;
            }
            id = R.id.sb_tattoo_eraser;
            AdjustBubbleSeekBar sbTattooEraser = rootView.findViewById(id);
            if (sbTattooEraser == null) {
                break missingId;
            }
            id = R.id.sb_tattoo_blur;
            AdjustBubbleSeekBar sbTattooBlur = rootView.findViewById(id);
            if (sbTattooBlur == null) {
                break missingId;
            }
            id = R.id.sb_tattoo_rotate_x;
            AdjustBubbleSeekBar sbTattooRotateX = rootView.findViewById(id);
            if (sbTattooRotateX == null) {
                break missingId;
            }
            id = R.id.sb_tattoo_rotate_y;
            AdjustBubbleSeekBar sbTattooRotateY = rootView.findViewById(id);
            if (sbTattooRotateY == null) {
                break missingId;
            }
            id = R.id.rv_tattoo_sticker;
            SmartRecyclerView rvTattooSticker = rootView.findViewById(id);
            if (rvTattooSticker == null) {
                break missingId;
            }
            id = R.id.rv_tattoo_tab;
            SmartRecyclerView rvTattooTab = rootView.findViewById(id);
            if (rvTattooTab == null) {
                break missingId;
            }
            id = R.id.rv_tattoo_edit_menus;
            RecyclerView rvTattooEditMenus = rootView.findViewById(id);
            if (rvTattooEditMenus == null) {
                break missingId;
            }
            id = R.id.iv_tattoo_eraser;
            ImageView ivTattooEraser = rootView.findViewById(id);
            if (ivTattooEraser == null) {
                break missingId;
            }
            id = R.id.iv_tattoo_none;
            ImageView ivTattooNone = rootView.findViewById(id);
            if (ivTattooNone == null) {
                break missingId;
            }
            return new TattooPanelBindingLayout((ConstraintLayout) rootView, container, clTattooSticker, llTattooEdit, llTattooReshape, llTattooErase, llTattooRotate, sbTattooBrighten, sbTattooEditBlend, sbTattooEraser, sbTattooBlur, sbTattooRotateX, sbTattooRotateY, rvTattooSticker, rvTattooTab, rvTattooEditMenus, ivTattooEraser, ivTattooNone);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
