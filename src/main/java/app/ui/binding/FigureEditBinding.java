/*
 * Looks up twenty-four views by id beneath a ConstraintLayout root and stores them, plus the root
 * twice, in public final fields. bind casts the root first, then walks the ids in a fixed
 * sequence: one sticker container, seven icons, five layouts, one top area, four lists, and six
 * seek bars. Each lookup runs only if all earlier ones returned a view. Success calls the
 * constructor with every result. The first missing id ends the walk in a thrown exception that
 * names it, so the object never exists with a null field.
 */
package app.ui.binding;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.cherisher.face.beauty.editor.R;
import com.weltetec.xt.view.AdjustBubbleSeekBar;
import com.prilaren.album.view.SmartRecyclerView;

/**
 * Holds only references. Nothing here changes or listens to the views it stores.
 */
public final class FigureEditBinding {
    /**
     * Same object as root when built by bind.
     */
    public final ConstraintLayout rootLayout;
    
    public final ConstraintLayout root;
    /**
     * First id searched after the root cast. Its absence stops bind before any other lookup.
     */
    public final ConstraintLayout stickerLayout;
    /**
     * The seven ImageView fields that follow are looked up consecutively in this order.
     */
    public final ImageView brightenIcon;
    public final ImageView editBlendIcon;
    public final ImageView eraserIcon;
    public final ImageView horizontalIcon;
    public final ImageView noneIcon;
    public final ImageView paintIcon;
    public final ImageView verticalIcon;
    /**
     * Typed ConstraintLayout, unlike the four LinearLayout fields after it. The view under
     * ll_figure_edit must be a ConstraintLayout, or bind fails with ClassCastException.
     */
    public final ConstraintLayout editLayout;
    public final LinearLayout eraseLayout;
    public final LinearLayout menuLayout;
    public final LinearLayout reshapeLayout;
    public final LinearLayout rotateLayout;
    /**
     * The only RelativeLayout here. It is checked after all five layout fields.
     */
    public final RelativeLayout topAreaLayout;
    /**
     * Three of the four lists are typed SmartRecyclerView. The view under each of their ids must
     * be that class.
     */
    public final SmartRecyclerView editMenusList;
    /**
     * Typed plain RecyclerView, so bind only needs a RecyclerView under rv_figure_menu, not
     * specifically a SmartRecyclerView.
     */
    public final RecyclerView menuList;
    public final SmartRecyclerView stickerList;
    public final SmartRecyclerView tabList;
    /**
     * Six AdjustBubbleSeekBar fields, all searched after every other view. The two rotate bars
     * come last.
     */
    public final AdjustBubbleSeekBar blurSeekBar;
    public final AdjustBubbleSeekBar brightenSeekBar;
    public final AdjustBubbleSeekBar editBlendSeekBar;
    public final AdjustBubbleSeekBar eraserSeekBar;
    public final AdjustBubbleSeekBar rotateXSeekBar;
    public final AdjustBubbleSeekBar rotateYSeekBar;

    /**
     * Twenty-six parameters stored as given with no checks. bind always passes the same view as
     * root and rootLayout. Many parameters share types, so argument order is the only thing tying
     * each view to its field.
     */
    public FigureEditBinding(ConstraintLayout root,
                              ConstraintLayout rootLayout,
                              ConstraintLayout stickerLayout,
                              ImageView brightenIcon,
                              ImageView editBlendIcon,
                              ImageView eraserIcon,
                              ImageView horizontalIcon,
                              ImageView noneIcon,
                              ImageView paintIcon,
                              ImageView verticalIcon,
                              ConstraintLayout editLayout,
                              LinearLayout eraseLayout,
                              LinearLayout menuLayout,
                              LinearLayout reshapeLayout,
                              LinearLayout rotateLayout,
                              RelativeLayout topAreaLayout,
                              SmartRecyclerView editMenusList,
                              RecyclerView menuList,
                              SmartRecyclerView stickerList,
                              SmartRecyclerView tabList,
                              AdjustBubbleSeekBar blurSeekBar,
                              AdjustBubbleSeekBar brightenSeekBar,
                              AdjustBubbleSeekBar editBlendSeekBar,
                              AdjustBubbleSeekBar eraserSeekBar,
                              AdjustBubbleSeekBar rotateXSeekBar,
                              AdjustBubbleSeekBar rotateYSeekBar) {
        // Shares its value with rootLayout when called from bind.
        this.root = root;
        this.rootLayout = rootLayout;
        this.stickerLayout = stickerLayout;
        this.brightenIcon = brightenIcon;
        this.editBlendIcon = editBlendIcon;
        this.eraserIcon = eraserIcon;
        this.horizontalIcon = horizontalIcon;
        this.noneIcon = noneIcon;
        this.paintIcon = paintIcon;
        this.verticalIcon = verticalIcon;
        this.editLayout = editLayout;
        this.eraseLayout = eraseLayout;
        this.menuLayout = menuLayout;
        this.reshapeLayout = reshapeLayout;
        this.rotateLayout = rotateLayout;
        this.topAreaLayout = topAreaLayout;
        this.editMenusList = editMenusList;
        this.menuList = menuList;
        this.stickerList = stickerList;
        this.tabList = tabList;
        this.blurSeekBar = blurSeekBar;
        this.brightenSeekBar = brightenSeekBar;
        this.editBlendSeekBar = editBlendSeekBar;
        this.eraserSeekBar = eraserSeekBar;
        this.rotateXSeekBar = rotateXSeekBar;
        this.rotateYSeekBar = rotateYSeekBar;
    }

    /**
     * Each lookup writes its id into id before searching. The first null skips every remaining
     * step and reaches the throw with that id still set.
     */
    public static FigureEditBinding bind(View rootView) {
        // Cast before any lookup. A root of another class fails here with ClassCastException
        // rather than the missing-view message.
        ConstraintLayout rootLayout = (ConstraintLayout) rootView;
        int id = R.id.cl_figure_sticker;
        ConstraintLayout stickerLayout = rootView.findViewById(id);
        if (stickerLayout != null) {
            // Seven icon lookups run in a row. Any null among them stops bind before the layouts
            // are searched.
            id = R.id.iv_figure_brighten;
            ImageView brightenIcon = rootView.findViewById(id);
            if (brightenIcon != null) {
                id = R.id.iv_figure_edit_blend;
                ImageView editBlendIcon = rootView.findViewById(id);
                if (editBlendIcon != null) {
                    id = R.id.iv_figure_eraser;
                    ImageView eraserIcon = rootView.findViewById(id);
                    if (eraserIcon != null) {
                        id = R.id.iv_figure_horizontal;
                        ImageView horizontalIcon = rootView.findViewById(id);
                        if (horizontalIcon != null) {
                            id = R.id.iv_figure_none;
                            ImageView noneIcon = rootView.findViewById(id);
                            if (noneIcon != null) {
                                id = R.id.iv_figure_paint;
                                ImageView paintIcon = rootView.findViewById(id);
                                if (paintIcon != null) {
                                    id = R.id.iv_figure_vertical;
                                    ImageView verticalIcon = rootView.findViewById(id);
                                    if (verticalIcon != null) {
                                        // Five layout containers come next, then rlTopArea. The
                                        // type each one is assigned to must match the view found.
                                        id = R.id.ll_figure_edit;
                                        ConstraintLayout editLayout = rootView.findViewById(id);
                                        if (editLayout != null) {
                                            id = R.id.ll_figure_erase;
                                            LinearLayout eraseLayout = rootView.findViewById(id);
                                            if (eraseLayout != null) {
                                                id = R.id.ll_figure_menu;
                                                LinearLayout menuLayout = rootView.findViewById(id);
                                                if (menuLayout != null) {
                                                    id = R.id.ll_figure_reshape;
                                                    LinearLayout reshapeLayout = rootView.findViewById(id);
                                                    if (reshapeLayout != null) {
                                                        id = R.id.ll_figure_rotate;
                                                        LinearLayout rotateLayout = rootView.findViewById(id);
                                                        if (rotateLayout != null) {
                                                            id = R.id.rlTopArea;
                                                            RelativeLayout topAreaLayout = rootView.findViewById(id);
                                                            if (topAreaLayout != null) {
                                                                // Four lists follow. Only rv_figure_menu is assigned
                                                                // to the plain RecyclerView type.
                                                                id = R.id.rv_figure_edit_menus;
                                                                SmartRecyclerView editMenusList = rootView.findViewById(id);
                                                                if (editMenusList != null) {
                                                                    id = R.id.rv_figure_menu;
                                                                    RecyclerView menuList = rootView.findViewById(id);
                                                                    if (menuList != null) {
                                                                        id = R.id.rv_figure_sticker;
                                                                        SmartRecyclerView stickerList = rootView.findViewById(id);
                                                                        if (stickerList != null) {
                                                                            id = R.id.rv_figure_tab;
                                                                            SmartRecyclerView tabList = rootView.findViewById(id);
                                                                            if (tabList != null) {
                                                                                // Six seek bars are checked last, so they are
                                                                                // searched only once all eighteen earlier views
                                                                                // exist.
                                                                                id = R.id.sb_figure_blur;
                                                                                AdjustBubbleSeekBar blurSeekBar = rootView.findViewById(id);
                                                                                if (blurSeekBar != null) {
                                                                                    id = R.id.sb_figure_brighten;
                                                                                    AdjustBubbleSeekBar brightenSeekBar = rootView.findViewById(id);
                                                                                    if (brightenSeekBar != null) {
                                                                                        id = R.id.sb_figure_edit_blend;
                                                                                        AdjustBubbleSeekBar editBlendSeekBar = rootView.findViewById(id);
                                                                                        if (editBlendSeekBar != null) {
                                                                                            id = R.id.sb_figure_eraser;
                                                                                            AdjustBubbleSeekBar eraserSeekBar = rootView.findViewById(id);
                                                                                            if (eraserSeekBar != null) {
                                                                                                id = R.id.sb_figure_rotateX;
                                                                                                AdjustBubbleSeekBar rotateXSeekBar = rootView.findViewById(id);
                                                                                                if (rotateXSeekBar != null) {
                                                                                                    id = R.id.sb_figure_rotateY;
                                                                                                    AdjustBubbleSeekBar rotateYSeekBar = rootView.findViewById(id);
                                                                                                    if (rotateYSeekBar != null) {
                                                                                                        // The cast root is passed first and again as
                                                                                                        // rootLayout. The remaining arguments follow the
                                                                                                        // constructor's parameter order exactly, because
                                                                                                        // equal types would let a swap compile.
                                                                                                        return new FigureEditBinding((ConstraintLayout) rootView,
                                                                                                                rootLayout,
                                                                                                                stickerLayout,
                                                                                                                brightenIcon,
                                                                                                                editBlendIcon,
                                                                                                                eraserIcon,
                                                                                                                horizontalIcon,
                                                                                                                noneIcon,
                                                                                                                paintIcon,
                                                                                                                verticalIcon,
                                                                                                                editLayout,
                                                                                                                eraseLayout,
                                                                                                                menuLayout,
                                                                                                                reshapeLayout,
                                                                                                                rotateLayout,
                                                                                                                topAreaLayout,
                                                                                                                editMenusList,
                                                                                                                menuList,
                                                                                                                stickerList,
                                                                                                                tabList,
                                                                                                                blurSeekBar,
                                                                                                                brightenSeekBar,
                                                                                                                editBlendSeekBar,
                                                                                                                eraserSeekBar,
                                                                                                                rotateXSeekBar,
                                                                                                                rotateYSeekBar);
                                                                                                    }
                                                                                                }
                                                                                            }
                                                                                        }
                                                                                    }
                                                                                }
                                                                            }
                                                                        }
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // Worked example: a tree that has everything except rv_figure_tab and sb_figure_blur
        // reaches here with id equal to rv_figure_tab. The message names only that one, and
        // sb_figure_blur is never searched.
        throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
    }
}
