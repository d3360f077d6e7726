/*
 * Binds a save-result screen whose root is a ConstraintLayout to twenty-five fields: a
 * RelativeLayout, two FrameLayouts, seven ImageViews, ten LinearLayouts, one TextView, a
 * VideoTextureView, the clRenderArea container, and the root stored twice as rootView and
 * rootLayout. bind makes twenty-three findViewById calls in a fixed order, each after the first
 * nested inside the success of the one before, and casts the root itself only after the
 * twenty-first. The first null result picks the ID that the single throw at the end reports. When
 * all views are present, they go by position to the constructor.
 */
package app.ui.binding;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.cherisher.face.beauty.editor.R;
import com.weltetec.xt.view.VideoTextureView;

public final class SaveResultBinding {
    public final RelativeLayout adLayout;
    public final ConstraintLayout clRenderArea;
    public final FrameLayout flTemplate;
    public final FrameLayout flTopBar;
    public final ImageView ivAfter;
    public final ImageView ivBack;
    public final ImageView ivBefore;
    public final ImageView ivDisplay;
    public final ImageView ivHome;
    public final ImageView ivPlay;
    public final ImageView ivTemplateNew;
    public final LinearLayout llAlbum;
    public final LinearLayout llBeforeAfter;
    public final LinearLayout llBottomArea;
    public final LinearLayout llBottomBar;
    public final LinearLayout llInstagram;
    public final LinearLayout llNext;
    public final LinearLayout llSavedContent;
    public final LinearLayout llShare;
    public final LinearLayout llSnapchat;
    public final LinearLayout llWhatsapp;
    /**
     * rootView and rootLayout always hold the same object when built through bind. The view is
     * passed as the first constructor argument, and the same view, cast into bind's
     * constraintLayout2, is passed as the twenty-third.
     */
    public final ConstraintLayout rootView;
    public final ConstraintLayout rootLayout;
    public final TextView tvSavedToAlbum;
    /**
     * viewVideo is typed to the imported VideoTextureView class, so the element under view_video
     * must be that class or a subclass.
     */
    public final VideoTextureView viewVideo;

    /**
     * Every argument is stored as given with no checks, so a direct call can leave fields null;
     * only bind guarantees non-null fields. Parameter names are shifted against bind's locals:
     * bind's constraintLayout (clRenderArea) arrives here as constraintLayout2, and bind's
     * constraintLayout2 (the root) arrives as constraintLayout3 and lands in rootLayout.
     */
    public SaveResultBinding(ConstraintLayout constraintLayout, RelativeLayout relativeLayout, ConstraintLayout constraintLayout2, FrameLayout frameLayout, FrameLayout frameLayout2, ImageView imageView, ImageView imageView2, ImageView imageView3, ImageView imageView4, ImageView imageView5, ImageView imageView6, ImageView imageView7, LinearLayout linearLayout, LinearLayout linearLayout2, LinearLayout linearLayout3, LinearLayout linearLayout4, LinearLayout linearLayout5, LinearLayout linearLayout6, LinearLayout linearLayout7, LinearLayout linearLayout8, LinearLayout linearLayout9, LinearLayout linearLayout10, ConstraintLayout constraintLayout3, TextView textView, VideoTextureView videoTextureView) {
        this.rootView = constraintLayout;
        this.adLayout = relativeLayout;
        this.clRenderArea = constraintLayout2;
        this.flTemplate = frameLayout;
        this.flTopBar = frameLayout2;
        this.ivAfter = imageView;
        this.ivBack = imageView2;
        this.ivBefore = imageView3;
        this.ivDisplay = imageView4;
        this.ivHome = imageView5;
        this.ivPlay = imageView6;
        this.ivTemplateNew = imageView7;
        this.llAlbum = linearLayout;
        this.llBeforeAfter = linearLayout2;
        this.llBottomArea = linearLayout3;
        this.llBottomBar = linearLayout4;
        this.llInstagram = linearLayout5;
        this.llNext = linearLayout6;
        this.llSavedContent = linearLayout7;
        this.llShare = linearLayout8;
        this.llSnapchat = linearLayout9;
        this.llWhatsapp = linearLayout10;
        this.rootLayout = constraintLayout3;
        this.tvSavedToAlbum = textView;
        this.viewVideo = videoTextureView;
    }

    /**
     * Each lookup searches the given view and its descendants. The cast to the declared widget
     * type runs before the null test, so a view of the wrong type under a required ID throws
     * ClassCastException instead of the missing-view exception.
     */
    public static SaveResultBinding bind(View view) {
        // i is assigned on every failing path and read only by the throw. Java's
        // definite-assignment rule makes sure each else branch sets it.
        int i;
        // Lookup order is fixed from ad_layout through view_video. The first null ends the chain,
        // so later IDs are never queried.
        RelativeLayout relativeLayout = (RelativeLayout) view.findViewById(R.id.ad_layout);
        if (relativeLayout != null) {
            // clRenderArea is cast to ConstraintLayout like the root, but it is a separate lookup
            // and lands in its own field, not in rootLayout.
            ConstraintLayout constraintLayout = (ConstraintLayout) view.findViewById(R.id.clRenderArea);
            if (constraintLayout != null) {
                FrameLayout frameLayout = (FrameLayout) view.findViewById(R.id.flTemplate);
                if (frameLayout != null) {
                    FrameLayout frameLayout2 = (FrameLayout) view.findViewById(R.id.flTopBar);
                    if (frameLayout2 != null) {
                        // Seven ImageView lookups follow, mixing snake_case and camelCase IDs such
                        // as iv_after and ivBack. Each constant must match the layout spelling
                        // exactly.
                        ImageView imageView = (ImageView) view.findViewById(R.id.iv_after);
                        if (imageView != null) {
                            ImageView imageView2 = (ImageView) view.findViewById(R.id.ivBack);
                            if (imageView2 != null) {
                                ImageView imageView3 = (ImageView) view.findViewById(R.id.iv_before);
                                if (imageView3 != null) {
                                    ImageView imageView4 = (ImageView) view.findViewById(R.id.ivDisplay);
                                    if (imageView4 != null) {
                                        ImageView imageView5 = (ImageView) view.findViewById(R.id.ivHome);
                                        if (imageView5 != null) {
                                            ImageView imageView6 = (ImageView) view.findViewById(R.id.iv_play);
                                            if (imageView6 != null) {
                                                ImageView imageView7 = (ImageView) view.findViewById(R.id.iv_template_new);
                                                if (imageView7 != null) {
                                                    // Ten LinearLayout lookups run from llAlbum to
                                                    // llWhatsapp, in the exact order the constructor
                                                    // expects them.
                                                    LinearLayout linearLayout = (LinearLayout) view.findViewById(R.id.llAlbum);
                                                    if (linearLayout != null) {
                                                        LinearLayout linearLayout2 = (LinearLayout) view.findViewById(R.id.ll_before_after);
                                                        if (linearLayout2 != null) {
                                                            LinearLayout linearLayout3 = (LinearLayout) view.findViewById(R.id.llBottomArea);
                                                            if (linearLayout3 != null) {
                                                                LinearLayout linearLayout4 = (LinearLayout) view.findViewById(R.id.llBottomBar);
                                                                if (linearLayout4 != null) {
                                                                    LinearLayout linearLayout5 = (LinearLayout) view.findViewById(R.id.llInstagram);
                                                                    if (linearLayout5 != null) {
                                                                        LinearLayout linearLayout6 = (LinearLayout) view.findViewById(R.id.llNext);
                                                                        if (linearLayout6 != null) {
                                                                            LinearLayout linearLayout7 = (LinearLayout) view.findViewById(R.id.ll_saved_content);
                                                                            if (linearLayout7 != null) {
                                                                                LinearLayout linearLayout8 = (LinearLayout) view.findViewById(R.id.llShare);
                                                                                if (linearLayout8 != null) {
                                                                                    LinearLayout linearLayout9 = (LinearLayout) view.findViewById(R.id.llSnapchat);
                                                                                    if (linearLayout9 != null) {
                                                                                        LinearLayout linearLayout10 = (LinearLayout) view.findViewById(R.id.llWhatsapp);
                                                                                        if (linearLayout10 != null) {
                                                                                            // The root is cast here, after twenty-one successful
                                                                                            // lookups, so a root of any other type shows up as
                                                                                            // ClassCastException only when every earlier child
                                                                                            // exists. This is the same object later passed as
                                                                                            // the first argument.
                                                                                            ConstraintLayout constraintLayout2 = (ConstraintLayout) view;
                                                                                            TextView textView = (TextView) view.findViewById(R.id.tv_saved_to_album);
                                                                                            if (textView != null) {
                                                                                                // view_video is the last check and must succeed
                                                                                                // before the constructor runs, so viewVideo is never
                                                                                                // null in an instance built by bind.
                                                                                                VideoTextureView videoTextureView = (VideoTextureView) view.findViewById(R.id.view_video);
                                                                                                if (videoTextureView != null) {
                                                                                                    // Argument order must track the constructor exactly.
                                                                                                    // The seven ImageViews map to ivAfter through
                                                                                                    // ivTemplateNew by position, and the ten
                                                                                                    // LinearLayouts map to llAlbum through llWhatsapp.
                                                                                                    // Because arguments of the same type can be swapped
                                                                                                    // or shifted without a compile error, inserting a
                                                                                                    // view in the middle shifts every later field unless
                                                                                                    // both sides change together.
                                                                                                    return new SaveResultBinding((ConstraintLayout) view, relativeLayout, constraintLayout, frameLayout, frameLayout2, imageView, imageView2, imageView3, imageView4, imageView5, imageView6, imageView7, linearLayout, linearLayout2, linearLayout3, linearLayout4, linearLayout5, linearLayout6, linearLayout7, linearLayout8, linearLayout9, linearLayout10, constraintLayout2, textView, videoTextureView);
                                                                                                }
                                                                                                // Each else branch records exactly one ID, the one
                                                                                                // whose lookup just returned null, and then falls
                                                                                                // through to the shared throw.
                                                                                                i = R.id.view_video;
                                                                                            } else {
                                                                                                i = R.id.tv_saved_to_album;
                                                                                            }
                                                                                        } else {
                                                                                            i = R.id.llWhatsapp;
                                                                                        }
                                                                                    } else {
                                                                                        i = R.id.llSnapchat;
                                                                                    }
                                                                                } else {
                                                                                    i = R.id.llShare;
                                                                                }
                                                                            } else {
                                                                                i = R.id.ll_saved_content;
                                                                            }
                                                                        } else {
                                                                            i = R.id.llNext;
                                                                        }
                                                                    } else {
                                                                        i = R.id.llInstagram;
                                                                    }
                                                                } else {
                                                                    i = R.id.llBottomBar;
                                                                }
                                                            } else {
                                                                i = R.id.llBottomArea;
                                                            }
                                                        } else {
                                                            i = R.id.ll_before_after;
                                                        }
                                                    } else {
                                                        i = R.id.llAlbum;
                                                    }
                                                } else {
                                                    i = R.id.iv_template_new;
                                                }
                                            } else {
                                                i = R.id.iv_play;
                                            }
                                        } else {
                                            i = R.id.ivHome;
                                        }
                                    } else {
                                        i = R.id.ivDisplay;
                                    }
                                } else {
                                    i = R.id.iv_before;
                                }
                            } else {
                                i = R.id.ivBack;
                            }
                        } else {
                            i = R.id.iv_after;
                        }
                    } else {
                        i = R.id.flTopBar;
                    }
                } else {
                    i = R.id.flTemplate;
                }
            } else {
                i = R.id.clRenderArea;
            }
        } else {
            // ad_layout is the outermost check, so an unrelated view tree is reported under this
            // ID before anything else is looked up.
            i = R.id.ad_layout;
        }
        // Example: if ad_layout and clRenderArea resolve but flTemplate does not, the chain stops
        // at the third check, i is R.id.flTemplate, and the NullPointerException carries the
        // package:id/flTemplate name from getResourceName.
        throw new NullPointerException("Missing required view with ID: ".concat(view.getResources().getResourceName(i)));
    }
}
