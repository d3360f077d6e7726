/*
 * Collects twenty-three views found by id under one root view and keeps each, plus the root
 * itself, in public final fields, so callers reach them without searching the tree again. The
 * static bind method is the entry point. It checks the ids in a fixed order and either passes
 * every found view to the constructor or throws, naming the first id with no matching view. The
 * root is stored twice, as root and as contentLayout, so those two fields always hold the same
 * object. No field is reassigned after construction, so an instance stays tied to the view tree it
 * was built from.
 */
package app.ui.binding;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewpager.widget.ViewPager;

import com.cherisher.face.beauty.editor.R;
import com.weltetec.xt.view.MatrixImageView;

import me.relex.circleindicator.CircleIndicator;

/**
 * An instance is only as good as the tree handed to bind. Because every field is final and public,
 * callers read views directly and cannot swap one in later.
 */
public final class ExportPageBinding {

    /**
     * Receives the view passed to bind, cast to ConstraintLayout. This is the same reference as
     * contentLayout.
     */
    public final ConstraintLayout root;

    /**
     * First id that bind checks. If the tree lacks it, no other lookup is attempted.
     */
    public final RelativeLayout adLayout;
    public final LinearLayout bottomBar;
    public final ConstraintLayout saveLayout;
    public final ConstraintLayout renderArea;
    public final FrameLayout topBar;
    /**
     * Typed MatrixImageView. The view under iv_after_image must be of that class, or the
     * assignment in bind fails with ClassCastException.
     */
    public final MatrixImageView afterImage;
    public final ImageView backButton;
    /**
     * Same type rule as afterImage, applied to the view under iv_before_image.
     */
    public final MatrixImageView beforeImage;
    public final ImageView downloadIcon;
    public final ImageView homeButton;
    public final LinearLayout bottomArea;
    public final LinearLayout imageArea;
    /**
     * These four rows are looked up back to back in this field order. If several are absent, the
     * error names only the first one.
     */
    public final LinearLayout instagramButton;
    public final LinearLayout shareButton;
    public final LinearLayout snapchatButton;
    public final LinearLayout whatsappButton;
    /**
     * Not found by id. bind fills it with the root view itself, so it equals root.
     */
    public final ConstraintLayout contentLayout;
    /**
     * Typed as plain View, so any view class under split_view is accepted.
     */
    public final View splitView;
    public final TextView waterMarkText;
    public final TextView saveText;
    public final TextView photoTabText;
    public final TextView videoTabText;
    /**
     * Typed CircleIndicator, so the view found under vp_indicator must be one.
     */
    public final CircleIndicator pageIndicator;
    /**
     * Last id checked. It is looked up only after all twenty-two earlier views were found.
     */
    public final ViewPager videoPager;

    /**
     * Works as a chain of nested null checks. Each step first stores the id it is about to search
     * in id, then calls findViewById, and only a non-null result lets control go one level deeper.
     * Reaching the innermost block means every view exists, and a new binding is returned. Any
     * null falls out through every closing brace to the single throw, with id still holding the
     * lookup that failed.
     */
    public static ExportPageBinding bind(View rootView) {
        // One shared id variable, overwritten before each lookup, is what lets the final throw
        // report exactly which view was missing.
        int id = R.id.ad_layout;
        // findViewById searches the given view and its descendants and returns null when nothing
        // matches. Its generic return type means a view of the wrong class fails here with
        // ClassCastException rather than yielding null.
        RelativeLayout adLayout = rootView.findViewById(id);
        if (adLayout != null) {
            id = R.id.clBottomBar;
            LinearLayout bottomBar = rootView.findViewById(id);
            if (bottomBar != null) {
                id = R.id.clSave;
                ConstraintLayout saveLayout = rootView.findViewById(id);
                if (saveLayout != null) {
                    id = R.id.flRenderArea;
                    ConstraintLayout renderArea = rootView.findViewById(id);
                    if (renderArea != null) {
                        id = R.id.flTopBar;
                        FrameLayout topBar = rootView.findViewById(id);
                        if (topBar != null) {
                            id = R.id.iv_after_image;
                            MatrixImageView afterImage = rootView.findViewById(id);
                            if (afterImage != null) {
                                id = R.id.ivBack;
                                ImageView backButton = rootView.findViewById(id);
                                if (backButton != null) {
                                    id = R.id.iv_before_image;
                                    MatrixImageView beforeImage = rootView.findViewById(id);
                                    if (beforeImage != null) {
                                        id = R.id.ivDownloadIcon;
                                        ImageView downloadIcon = rootView.findViewById(id);
                                        if (downloadIcon != null) {
                                            id = R.id.ivHome;
                                            ImageView homeButton = rootView.findViewById(id);
                                            if (homeButton != null) {
                                                id = R.id.llBottomArea;
                                                LinearLayout bottomArea = rootView.findViewById(id);
                                                if (bottomArea != null) {
                                                    id = R.id.ll_image_area;
                                                    LinearLayout imageArea = rootView.findViewById(id);
                                                    if (imageArea != null) {
                                                        id = R.id.llInstagram;
                                                        LinearLayout instagramButton = rootView.findViewById(id);
                                                        if (instagramButton != null) {
                                                            id = R.id.llShare;
                                                            LinearLayout shareButton = rootView.findViewById(id);
                                                            if (shareButton != null) {
                                                                id = R.id.llSnapchat;
                                                                LinearLayout snapchatButton = rootView.findViewById(id);
                                                                if (snapchatButton != null) {
                                                                    id = R.id.llWhatsapp;
                                                                    LinearLayout whatsappButton = rootView.findViewById(id);
                                                                    if (whatsappButton != null) {
                                                                        // Reached only once the first sixteen views are
                                                                        // found. A root that is not a ConstraintLayout
                                                                        // therefore surfaces here as ClassCastException, not
                                                                        // as the missing-view message, and only after those
                                                                        // lookups have run.
                                                                        ConstraintLayout contentLayout = (ConstraintLayout) rootView;
                                                                        id = R.id.split_view;
                                                                        View splitView = rootView.findViewById(id);
                                                                        if (splitView != null) {
                                                                            id = R.id.tv_image_water_mark;
                                                                            TextView waterMarkText = rootView.findViewById(id);
                                                                            if (waterMarkText != null) {
                                                                                id = R.id.tvSave;
                                                                                TextView saveText = rootView.findViewById(id);
                                                                                if (saveText != null) {
                                                                                    id = R.id.tv_tab_photo;
                                                                                    TextView photoTabText = rootView.findViewById(id);
                                                                                    if (photoTabText != null) {
                                                                                        id = R.id.tv_tab_video;
                                                                                        TextView videoTabText = rootView.findViewById(id);
                                                                                        if (videoTabText != null) {
                                                                                            id = R.id.vp_indicator;
                                                                                            CircleIndicator pageIndicator = rootView.findViewById(id);
                                                                                            if (pageIndicator != null) {
                                                                                                id = R.id.vp_video_render_area;
                                                                                                ViewPager videoPager = rootView.findViewById(id);
                                                                                                if (videoPager != null) {
                                                                                                    // Several parameters share a type (ConstraintLayout,
                                                                                                    // LinearLayout, ImageView, TextView), so a swapped
                                                                                                    // argument would still compile. The order must match
                                                                                                    // the constructor exactly. contentLayout is passed
                                                                                                    // both first and eighteenth, which makes root and
                                                                                                    // contentLayout the same view.
                                                                                                    return new ExportPageBinding(contentLayout,
                                                                                                            adLayout,
                                                                                                            bottomBar,
                                                                                                            saveLayout,
                                                                                                            renderArea,
                                                                                                            topBar,
                                                                                                            afterImage,
                                                                                                            backButton,
                                                                                                            beforeImage,
                                                                                                            downloadIcon,
                                                                                                            homeButton,
                                                                                                            bottomArea,
                                                                                                            imageArea,
                                                                                                            instagramButton,
                                                                                                            shareButton,
                                                                                                            snapchatButton,
                                                                                                            whatsappButton,
                                                                                                            contentLayout,
                                                                                                            splitView,
                                                                                                            waterMarkText,
                                                                                                            saveText,
                                                                                                            photoTabText,
                                                                                                            videoTabText,
                                                                                                            pageIndicator,
                                                                                                            videoPager);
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
        // Worked example: if ad_layout and clBottomBar are found but clSave is not, id still holds
        // the clSave value when control arrives here. The message then ends with getResourceName's
        // full "package:id/clSave" form. getResourceName itself throws Resources.NotFoundException
        // for an id the resources do not know.
        throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
    }

    /**
     * Stores each argument unchanged with no null or type checks. Only bind guarantees that every
     * field is non-null.
     */
    public ExportPageBinding(ConstraintLayout root,
                              RelativeLayout adLayout,
                              LinearLayout bottomBar,
                              ConstraintLayout saveLayout,
                              ConstraintLayout renderArea,
                              FrameLayout topBar,
                              MatrixImageView afterImage,
                              ImageView backButton,
                              MatrixImageView beforeImage,
                              ImageView downloadIcon,
                              ImageView homeButton,
                              LinearLayout bottomArea,
                              LinearLayout imageArea,
                              LinearLayout instagramButton,
                              LinearLayout shareButton,
                              LinearLayout snapchatButton,
                              LinearLayout whatsappButton,
                              ConstraintLayout contentLayout,
                              View splitView,
                              TextView waterMarkText,
                              TextView saveText,
                              TextView photoTabText,
                              TextView videoTabText,
                              CircleIndicator pageIndicator,
                              ViewPager videoPager) {
        // Same reference as the one later stored in contentLayout.
        this.root = root;
        this.adLayout = adLayout;
        this.bottomBar = bottomBar;
        this.saveLayout = saveLayout;
        this.renderArea = renderArea;
        this.topBar = topBar;
        this.afterImage = afterImage;
        this.backButton = backButton;
        this.beforeImage = beforeImage;
        this.downloadIcon = downloadIcon;
        this.homeButton = homeButton;
        this.bottomArea = bottomArea;
        this.imageArea = imageArea;
        this.instagramButton = instagramButton;
        this.shareButton = shareButton;
        this.snapchatButton = snapchatButton;
        this.whatsappButton = whatsappButton;
        // Set from the eighteenth argument, which bind fills with the same root passed first.
        this.contentLayout = contentLayout;
        this.splitView = splitView;
        this.waterMarkText = waterMarkText;
        this.saveText = saveText;
        this.photoTabText = photoTabText;
        this.videoTabText = videoTabText;
        this.pageIndicator = pageIndicator;
        this.videoPager = videoPager;
    }
}
