package app.ui.binding;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.cherisher.face.beauty.editor.R;
import com.weltetec.xt.view.HScrollView;
import com.weltetec.xt.view.VideoTextureView;

/**
 * Binds a video screen layout with a video surface, a frame strip, playback controls and
 * back, home, edit, save and share actions.
 */
public final class VideoEditorBinding {
    /** The top-level root layout that owns all descendant widgets. */
    @NonNull
    public final ConstraintLayout rootView;

    /**
     * The ad container.
     */
    @NonNull
    public final RelativeLayout adLayout;

    /**
     * The container of the back action.
     */
    @NonNull
    public final ConstraintLayout clBack;

    /**
     * The bottom bar container.
     */
    @NonNull
    public final ConstraintLayout clBottomBar;

    /**
     * The container of the edit action.
     */
    @NonNull
    public final ConstraintLayout clEdit;

    /**
     * The container of the home action.
     */
    @NonNull
    public final ConstraintLayout clHome;

    /**
     * The root layout again, as a second reference.
     */
    @NonNull
    public final ConstraintLayout rootLayout;

    /**
     * The container of the share action.
     */
    @NonNull
    public final ConstraintLayout clShare;

    /**
     * The content container.
     */
    @NonNull
    public final LinearLayout contentView;

    /**
     * The image container.
     */
    @NonNull
    public final FrameLayout flImageContainer;

    /** The video container. */
    @NonNull
    public final FrameLayout flVideo;

    /**
     * The back icon.
     */
    @NonNull
    public final ImageView ivBack;

    /**
     * The edit icon.
     */
    @NonNull
    public final ImageView ivEdit;

    /**
     * The home icon.
     */
    @NonNull
    public final ImageView ivHome;

    /**
     * The icon image.
     */
    @NonNull
    public final ImageView ivIcon;

    /**
     * The play icon.
     */
    @NonNull
    public final ImageView ivPlay;

    /**
     * The save icon.
     */
    @NonNull
    public final ImageView ivSave;

    /**
     * The share icon.
     */
    @NonNull
    public final ImageView ivShare;

    /**
     * The slider image over the frame strip.
     */
    @NonNull
    public final ImageView ivSlider;

    /**
     * The container of the video frames.
     */
    @NonNull
    public final LinearLayout llVideoFrames;

    /**
     * The progress bar container.
     */
    @NonNull
    public final RelativeLayout rlProBar;

    /**
     * The horizontal scroll view of the video frames.
     */
    @NonNull
    public final HScrollView svVideoFrames;

    /**
     * The text view.
     */
    @NonNull
    public final TextView tvText;

    /** The video surface. */
    @NonNull
    public final VideoTextureView viewVideo;

    /**
     * Constructs a new VideoEditorBinding instance.
     *
     * @param rootView the root view
     * @param adLayout the ad layout
     * @param clBack the cl back
     * @param clBottomBar the cl bottom bar
     * @param clEdit the cl edit
     * @param clHome the cl home
     * @param rootLayout the root layout
     * @param clShare the cl share
     * @param contentView the content view
     * @param flImageContainer the fl image container
     * @param flVideo the fl video
     * @param ivBack the iv back
     * @param ivEdit the iv edit
     * @param ivHome the iv home
     * @param ivIcon the iv icon
     * @param ivPlay the iv play
     * @param ivSave the iv save
     * @param ivShare the iv share
     * @param ivSlider the iv slider
     * @param llVideoFrames the ll video frames
     * @param rlProBar the rl pro bar
     * @param svVideoFrames the sv video frames
     * @param tvText the tv text
     * @param viewVideo the view video
     */
    public VideoEditorBinding(@NonNull ConstraintLayout rootView, @NonNull RelativeLayout adLayout,
            @NonNull ConstraintLayout clBack, @NonNull ConstraintLayout clBottomBar,
            @NonNull ConstraintLayout clEdit, @NonNull ConstraintLayout clHome,
            @NonNull ConstraintLayout rootLayout, @NonNull ConstraintLayout clShare,
            @NonNull LinearLayout contentView, @NonNull FrameLayout flImageContainer,
            @NonNull FrameLayout flVideo, @NonNull ImageView ivBack, @NonNull ImageView ivEdit,
            @NonNull ImageView ivHome, @NonNull ImageView ivIcon, @NonNull ImageView ivPlay,
            @NonNull ImageView ivSave, @NonNull ImageView ivShare, @NonNull ImageView ivSlider,
            @NonNull LinearLayout llVideoFrames, @NonNull RelativeLayout rlProBar,
            @NonNull HScrollView svVideoFrames, @NonNull TextView tvText,
            @NonNull VideoTextureView viewVideo) {
        // The constructor stores the views as given and does not require rootView and rootLayout
        // to be the same layout; bind always passes one object for both.
        this.rootView = rootView;
        this.adLayout = adLayout;
        this.clBack = clBack;
        this.clBottomBar = clBottomBar;
        this.clEdit = clEdit;
        this.clHome = clHome;
        this.rootLayout = rootLayout;
        this.clShare = clShare;
        this.contentView = contentView;
        this.flImageContainer = flImageContainer;
        this.flVideo = flVideo;
        this.ivBack = ivBack;
        this.ivEdit = ivEdit;
        this.ivHome = ivHome;
        this.ivIcon = ivIcon;
        this.ivPlay = ivPlay;
        this.ivSave = ivSave;
        this.ivShare = ivShare;
        this.ivSlider = ivSlider;
        this.llVideoFrames = llVideoFrames;
        this.rlProBar = rlProBar;
        this.svVideoFrames = svVideoFrames;
        this.tvText = tvText;
        this.viewVideo = viewVideo;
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
    public static VideoEditorBinding bind(@NonNull View rootView) {
        // Leaving the block means a required view is missing; id holds its resource id.
        int id;
        // id is set before each lookup, so at any break it names the view just found missing. The
        // lookups run in a fixed order and stop at the first miss, so only one missing id is
        // reported even when several are absent.
        missingId:
        {
            // --- RelativeLayout ---
            id = R.id.ad_layout;
            // findViewById checks rootView itself and then its descendants. The result is cast to
            // the declared type on assignment, so a layout that puts another view class under this
            // id throws ClassCastException rather than reaching the null check.
            RelativeLayout adLayout = rootView.findViewById(R.id.ad_layout);
            if (adLayout == null) {
                break missingId;
            }

            // --- ConstraintLayout ---
            id = R.id.clBack;
            ConstraintLayout clBack = rootView.findViewById(R.id.clBack);
            if (clBack == null) {
                break missingId;
            }

            id = R.id.clBottomBar;
            ConstraintLayout clBottomBar = rootView.findViewById(R.id.clBottomBar);
            if (clBottomBar == null) {
                break missingId;
            }

            id = R.id.clEdit;
            ConstraintLayout clEdit = rootView.findViewById(R.id.clEdit);
            if (clEdit == null) {
                break missingId;
            }

            id = R.id.clHome;
            ConstraintLayout clHome = rootView.findViewById(R.id.clHome);
            if (clHome == null) {
                break missingId;
            }

            // The root is cast here, after the first five lookups have passed. A root that is not
            // a ConstraintLayout throws ClassCastException at this point, and a miss among the
            // earlier five is still reported first.
            ConstraintLayout rootViewConstraintLayout = (ConstraintLayout) rootView;
            id = R.id.clShare;
            ConstraintLayout clShare = rootView.findViewById(R.id.clShare);
            if (clShare == null) {
                break missingId;
            }

            // --- LinearLayout ---
            id = R.id.contentView;
            LinearLayout contentView = rootView.findViewById(R.id.contentView);
            if (contentView == null) {
                break missingId;
            }

            // --- FrameLayout ---
            id = R.id.flImageContainer;
            FrameLayout flImageContainer = rootView.findViewById(R.id.flImageContainer);
            if (flImageContainer == null) {
                break missingId;
            }

            id = R.id.fl_video;
            FrameLayout flVideo = rootView.findViewById(R.id.fl_video);
            if (flVideo == null) {
                break missingId;
            }

            // --- ImageView ---
            id = R.id.ivBack;
            ImageView ivBack = rootView.findViewById(R.id.ivBack);
            if (ivBack == null) {
                break missingId;
            }

            id = R.id.ivEdit;
            ImageView ivEdit = rootView.findViewById(R.id.ivEdit);
            if (ivEdit == null) {
                break missingId;
            }

            id = R.id.ivHome;
            ImageView ivHome = rootView.findViewById(R.id.ivHome);
            if (ivHome == null) {
                break missingId;
            }

            // iv_icon is also used by IconTitleBinding; within one tree, findViewById returns the
            // first view carrying the id.
            id = R.id.iv_icon;
            ImageView ivIcon = rootView.findViewById(R.id.iv_icon);
            if (ivIcon == null) {
                break missingId;
            }

            id = R.id.iv_play;
            ImageView ivPlay = rootView.findViewById(R.id.iv_play);
            if (ivPlay == null) {
                break missingId;
            }

            id = R.id.ivSave;
            ImageView ivSave = rootView.findViewById(R.id.ivSave);
            if (ivSave == null) {
                break missingId;
            }

            id = R.id.ivShare;
            ImageView ivShare = rootView.findViewById(R.id.ivShare);
            if (ivShare == null) {
                break missingId;
            }

            id = R.id.iv_slider;
            ImageView ivSlider = rootView.findViewById(R.id.iv_slider);
            if (ivSlider == null) {
                break missingId;
            }

            // --- LinearLayout ---
            id = R.id.ll_video_frames;
            LinearLayout llVideoFrames = rootView.findViewById(R.id.ll_video_frames);
            if (llVideoFrames == null) {
                break missingId;
            }

            // --- RelativeLayout ---
            id = R.id.rl_pro_bar;
            RelativeLayout rlProBar = rootView.findViewById(R.id.rl_pro_bar);
            if (rlProBar == null) {
                break missingId;
            }

            // --- HScrollView ---
            id = R.id.sv_video_frames;
            // HScrollView and VideoTextureView must be declared in the layout as these classes or
            // their subclasses, or the assignment throws ClassCastException.
            HScrollView svVideoFrames = rootView.findViewById(R.id.sv_video_frames);
            if (svVideoFrames == null) {
                break missingId;
            }

            // --- TextView ---
            id = R.id.tv_text;
            TextView tvText = rootView.findViewById(R.id.tv_text);
            if (tvText == null) {
                break missingId;
            }

            // --- VideoTextureView ---
            id = R.id.view_video;
            VideoTextureView viewVideo = rootView.findViewById(R.id.view_video);
            if (viewVideo == null) {
                break missingId;
            }

            // rootViewConstraintLayout is passed twice, so rootView and rootLayout refer to the
            // same object for every binding built here.
            return new VideoEditorBinding(rootViewConstraintLayout, adLayout, clBack, clBottomBar, clEdit, clHome, 
                 rootViewConstraintLayout, clShare, contentView, flImageContainer, flVideo, 
                 ivBack, ivEdit, ivHome, ivIcon, ivPlay, ivSave, ivShare, 
                 ivSlider, llVideoFrames, rlProBar, svVideoFrames, tvText, viewVideo
            );
        }
        // Reached only through a break, so id always holds the failed lookup. getResourceName
        // throws Resources.NotFoundException if the id has no resource entry, and that exception
        // replaces this message.
        throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
    }
}
