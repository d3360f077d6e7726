package app.ui.binding;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.cherisher.face.beauty.editor.R;
import com.weltetec.xt.view.AdjustBubbleSeekBar;
import com.prilaren.album.view.SmartRecyclerView;

/**
 * Binds the hair edit panel with its hair and tab lists, seek bars, add, bright and eraser
 * actions, and cancel and check icons.
 */
public final class HairPanelBinding {
    /** The top-level root layout that owns all descendant widgets. */
    @NonNull
    public final ConstraintLayout rootView;

    /**
     * The biSeekBar seek bar.
     */
    @NonNull
    public final AdjustBubbleSeekBar biSeekBar;

    /**
     * The adjust area container.
     */
    @NonNull
    public final ConstraintLayout clAdjustArea;

    /**
     * The hair bottom bar container.
     */
    @NonNull
    public final ConstraintLayout clHairBottomBar;

    /**
     * The hair tab container.
     */
    @NonNull
    public final ConstraintLayout clHairTab;

    /**
     * The icon of the add action.
     */
    @NonNull
    public final ImageView ivAdd;

    /**
     * The icon of the bright action.
     */
    @NonNull
    public final ImageView ivBright;

    /**
     * The icon of the eraser action.
     */
    @NonNull
    public final ImageView ivEraser;

    /**
     * The cancel icon of the hair panel.
     */
    @NonNull
    public final ImageView ivHairCancel;

    /**
     * The check icon of the hair panel.
     */
    @NonNull
    public final ImageView ivHairCheck;

    /**
     * The container of the add action.
     */
    @NonNull
    public final LinearLayout llAdd;

    /**
     * The container of the bright action.
     */
    @NonNull
    public final LinearLayout llBright;

    /**
     * The container of the eraser action.
     */
    @NonNull
    public final LinearLayout llEraser;

    /**
     * The list of hair items.
     */
    @NonNull
    public final SmartRecyclerView rvHair;

    /**
     * The list of tab items.
     */
    @NonNull
    public final SmartRecyclerView rvTab;

    /**
     * The smooth seek bar.
     */
    @NonNull
    public final AdjustBubbleSeekBar sbSmooth;

    /**
     * The main seek bar.
     */
    @NonNull
    public final AdjustBubbleSeekBar seekBar;

    /**
     * The label of the add action.
     */
    @NonNull
    public final TextView tvAdd;

    /**
     * The label of the bright action.
     */
    @NonNull
    public final TextView tvBright;

    /**
     * The label of the eraser action.
     */
    @NonNull
    public final TextView tvEraser;

    /**
     * The title of the hair panel.
     */
    @NonNull
    public final TextView tvHairPanelTitle;

    /**
     * Constructs a new HairPanelBinding instance.
     *
     * @param rootView the root view
     * @param biSeekBar the bi seek bar
     * @param clAdjustArea the cl adjust area
     * @param clHairBottomBar the cl hair bottom bar
     * @param clHairTab the cl hair tab
     * @param ivAdd the iv add
     * @param ivBright the iv bright
     * @param ivEraser the iv eraser
     * @param ivHairCancel the iv hair cancel
     * @param ivHairCheck the iv hair check
     * @param llAdd the ll add
     * @param llBright the ll bright
     * @param llEraser the ll eraser
     * @param rvHair the rv hair
     * @param rvTab the rv tab
     * @param sbSmooth the sb smooth
     * @param seekBar the seek bar
     * @param tvAdd the tv add
     * @param tvBright the tv bright
     * @param tvEraser the tv eraser
     * @param tvHairPanelTitle the tv hair panel title
     */
    public HairPanelBinding(@NonNull ConstraintLayout rootView,
            @NonNull AdjustBubbleSeekBar biSeekBar, @NonNull ConstraintLayout clAdjustArea,
            @NonNull ConstraintLayout clHairBottomBar, @NonNull ConstraintLayout clHairTab,
            @NonNull ImageView ivAdd, @NonNull ImageView ivBright, @NonNull ImageView ivEraser,
            @NonNull ImageView ivHairCancel, @NonNull ImageView ivHairCheck,
            @NonNull LinearLayout llAdd, @NonNull LinearLayout llBright,
            @NonNull LinearLayout llEraser, @NonNull SmartRecyclerView rvHair,
            @NonNull SmartRecyclerView rvTab, @NonNull AdjustBubbleSeekBar sbSmooth,
            @NonNull AdjustBubbleSeekBar seekBar, @NonNull TextView tvAdd,
            @NonNull TextView tvBright, @NonNull TextView tvEraser,
            @NonNull TextView tvHairPanelTitle) {
        // Stores the views as given; bind is what guarantees they all come from one inflated tree.
        this.rootView = rootView;
        this.biSeekBar = biSeekBar;
        this.clAdjustArea = clAdjustArea;
        this.clHairBottomBar = clHairBottomBar;
        this.clHairTab = clHairTab;
        this.ivAdd = ivAdd;
        this.ivBright = ivBright;
        this.ivEraser = ivEraser;
        this.ivHairCancel = ivHairCancel;
        this.ivHairCheck = ivHairCheck;
        this.llAdd = llAdd;
        this.llBright = llBright;
        this.llEraser = llEraser;
        this.rvHair = rvHair;
        this.rvTab = rvTab;
        this.sbSmooth = sbSmooth;
        this.seekBar = seekBar;
        this.tvAdd = tvAdd;
        this.tvBright = tvBright;
        this.tvEraser = tvEraser;
        this.tvHairPanelTitle = tvHairPanelTitle;
    }

    /**
     * Binds the provided root view.
     *
     * <p>Each required child widget is looked up by ID and stored in a public final field.
     *
     * @param rootView the root view containing the widgets to bind
     * @return the binding instance backed by the supplied view hierarchy
     * @throws NullPointerException if required views are missing from the root view
     */
    @NonNull
    public static HairPanelBinding bind(@NonNull View rootView) {
        // Leaving the block means a required view is missing; id holds its resource id.
        int id;
        // id is set before each lookup, so at a break it names the view just found missing.
        // Lookups stop at the first miss, in the order written here, so that order decides which
        // id the message reports.
        missingId:
        {
            // --- AdjustBubbleSeekBar ---
            id = R.id.biSeekBar;
            // biSeekBar, sbSmooth and seekBar share one type, so a layout that swaps their ids
            // still binds without error. Only the id decides which field receives which bar.
            AdjustBubbleSeekBar biSeekBar = rootView.findViewById(R.id.biSeekBar);
            if (biSeekBar == null) {
                break missingId;
            }

            // --- ConstraintLayout ---
            id = R.id.clAdjustArea;
            ConstraintLayout clAdjustArea = rootView.findViewById(R.id.clAdjustArea);
            if (clAdjustArea == null) {
                break missingId;
            }

            id = R.id.clHairBottomBar;
            ConstraintLayout clHairBottomBar = rootView.findViewById(R.id.clHairBottomBar);
            if (clHairBottomBar == null) {
                break missingId;
            }

            id = R.id.clHairTab;
            ConstraintLayout clHairTab = rootView.findViewById(R.id.clHairTab);
            if (clHairTab == null) {
                break missingId;
            }

            // --- ImageView ---
            id = R.id.ivAdd;
            ImageView ivAdd = rootView.findViewById(R.id.ivAdd);
            if (ivAdd == null) {
                break missingId;
            }

            id = R.id.ivBright;
            ImageView ivBright = rootView.findViewById(R.id.ivBright);
            if (ivBright == null) {
                break missingId;
            }

            id = R.id.ivEraser;
            ImageView ivEraser = rootView.findViewById(R.id.ivEraser);
            if (ivEraser == null) {
                break missingId;
            }

            id = R.id.ivHairCancel;
            ImageView ivHairCancel = rootView.findViewById(R.id.ivHairCancel);
            if (ivHairCancel == null) {
                break missingId;
            }

            id = R.id.ivHairCheck;
            ImageView ivHairCheck = rootView.findViewById(R.id.ivHairCheck);
            if (ivHairCheck == null) {
                break missingId;
            }

            // --- LinearLayout ---
            id = R.id.llAdd;
            // Each action (add, bright, eraser) is bound as three separate views: container, icon
            // and label. All nine are required, and a layout lacking any one of them fails the
            // whole bind.
            LinearLayout llAdd = rootView.findViewById(R.id.llAdd);
            if (llAdd == null) {
                break missingId;
            }

            id = R.id.llBright;
            LinearLayout llBright = rootView.findViewById(R.id.llBright);
            if (llBright == null) {
                break missingId;
            }

            id = R.id.llEraser;
            LinearLayout llEraser = rootView.findViewById(R.id.llEraser);
            if (llEraser == null) {
                break missingId;
            }

            // --- SmartRecyclerView ---
            id = R.id.rvHair;
            // rvHair and rvTab are both SmartRecyclerView, so, as with the seek bars, only the id
            // keeps the hair list and the tab list apart.
            SmartRecyclerView rvHair = rootView.findViewById(R.id.rvHair);
            if (rvHair == null) {
                break missingId;
            }

            id = R.id.rvTab;
            SmartRecyclerView rvTab = rootView.findViewById(R.id.rvTab);
            if (rvTab == null) {
                break missingId;
            }

            // --- AdjustBubbleSeekBar ---
            id = R.id.sbSmooth;
            AdjustBubbleSeekBar sbSmooth = rootView.findViewById(R.id.sbSmooth);
            if (sbSmooth == null) {
                break missingId;
            }

            id = R.id.seekBar;
            AdjustBubbleSeekBar seekBar = rootView.findViewById(R.id.seekBar);
            if (seekBar == null) {
                break missingId;
            }

            // --- TextView ---
            id = R.id.tvAdd;
            TextView tvAdd = rootView.findViewById(R.id.tvAdd);
            if (tvAdd == null) {
                break missingId;
            }

            id = R.id.tvBright;
            TextView tvBright = rootView.findViewById(R.id.tvBright);
            if (tvBright == null) {
                break missingId;
            }

            id = R.id.tvEraser;
            TextView tvEraser = rootView.findViewById(R.id.tvEraser);
            if (tvEraser == null) {
                break missingId;
            }

            // The id name tvHairPanelTittle differs from the field name tvHairPanelTitle; the
            // lookup follows the id exactly as the layout declares it.
            id = R.id.tvHairPanelTittle;
            TextView tvHairPanelTitle = rootView.findViewById(R.id.tvHairPanelTittle);
            if (tvHairPanelTitle == null) {
                break missingId;
            }

            // The root is cast only after all twenty lookups succeed. A missing child is therefore
            // reported before a root of the wrong type, which throws ClassCastException here.
            return new HairPanelBinding((ConstraintLayout) rootView, biSeekBar, clAdjustArea, 
                 clHairBottomBar, clHairTab, ivAdd, ivBright, ivEraser, 
                 ivHairCancel, ivHairCheck, llAdd, llBright, llEraser, 
                 rvHair, rvTab, sbSmooth, seekBar, tvAdd, tvBright, 
                 tvEraser, tvHairPanelTitle);
        }
        // Reached only through a break, so id always holds the failed lookup. getResourceName
        // throws Resources.NotFoundException for an id with no resource entry.
        throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
    }
}
