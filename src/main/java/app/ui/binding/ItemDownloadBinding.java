/*
 * Wraps an item layout rooted in a ConstraintLayout and exposes its download container, seven
 * ImageViews, name label, mask view and a RoundConstraintLayout found under the ID rootView. bind
 * performs eleven lookups in a fixed order, each after the first running only if the previous one
 * succeeded. It either builds the binding or throws naming the first missing ID.
 */
package app.ui.binding;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.cherisher.face.beauty.editor.R;
import com.weltetec.xt.view.RoundConstraintLayout;

public final class ItemDownloadBinding {
    public final ConstraintLayout clDownload;
    public final ImageView ivAdjust;
    public final ImageView ivCollected;
    public final ImageView ivCover;
    public final ImageView ivDefault;
    public final ImageView ivDownload;
    public final ImageView ivDownloading;
    public final ImageView ivPro;
    /**
     * rootView is the argument given to bind itself, whereas rootView2 is the result of looking up
     * R.id.rootView. Despite the shared name, the ID lookup fills rootView2, not rootView.
     */
    public final ConstraintLayout rootView;
    public final RoundConstraintLayout rootView2;
    public final TextView tvName;
    public final View viewMask;

    /**
     * rootView3 receives the root and roundConstraintLayout the view found by ID. The seven
     * ImageView parameters must stay in the same order as the bind lookups from iv_adjust to
     * iv_pro.
     */
    public ItemDownloadBinding(ConstraintLayout rootView3, ConstraintLayout constraintLayout, ImageView imageView, ImageView imageView2, ImageView imageView3, ImageView imageView4, ImageView imageView5, ImageView imageView6, ImageView imageView7, RoundConstraintLayout roundConstraintLayout, TextView textView, View view) {
        this.rootView = rootView3;
        this.clDownload = constraintLayout;
        this.ivAdjust = imageView;
        this.ivCollected = imageView2;
        this.ivCover = imageView3;
        this.ivDefault = imageView4;
        this.ivDownload = imageView5;
        this.ivDownloading = imageView6;
        this.ivPro = imageView7;
        this.rootView2 = roundConstraintLayout;
        this.tvName = textView;
        this.viewMask = view;
    }

    public static ItemDownloadBinding bind(View view) {
        int i;
        ConstraintLayout constraintLayout = (ConstraintLayout) view.findViewById(R.id.cl_download);
        if (constraintLayout != null) {
            ImageView imageView = (ImageView) view.findViewById(R.id.iv_adjust);
            if (imageView != null) {
                ImageView imageView2 = (ImageView) view.findViewById(R.id.iv_collected);
                if (imageView2 != null) {
                    ImageView imageView3 = (ImageView) view.findViewById(R.id.iv_cover);
                    if (imageView3 != null) {
                        // ivDefault is spelled in camel case, unlike its neighbours, so the
                        // constant must match the layout's ID exactly or this check fails.
                        ImageView imageView4 = (ImageView) view.findViewById(R.id.ivDefault);
                        if (imageView4 != null) {
                            ImageView imageView5 = (ImageView) view.findViewById(R.id.iv_download);
                            if (imageView5 != null) {
                                ImageView imageView6 = (ImageView) view.findViewById(R.id.iv_downloading);
                                if (imageView6 != null) {
                                    ImageView imageView7 = (ImageView) view.findViewById(R.id.iv_pro);
                                    if (imageView7 != null) {
                                        // A view of another type under this ID throws
                                        // ClassCastException at the cast rather than reaching the
                                        // missing-view branch.
                                        RoundConstraintLayout roundConstraintLayout = (RoundConstraintLayout) view.findViewById(R.id.rootView);
                                        if (roundConstraintLayout != null) {
                                            TextView textView = (TextView) view.findViewById(R.id.tv_name);
                                            if (textView != null) {
                                                View findViewById = view.findViewById(R.id.view_mask);
                                                if (findViewById != null) {
                                                    // The root is cast only at this point, so a root
                                                    // that is not a ConstraintLayout is reported only
                                                    // after all eleven children are found.
                                                    return new ItemDownloadBinding((ConstraintLayout) view, constraintLayout, imageView, imageView2, imageView3, imageView4, imageView5, imageView6, imageView7, roundConstraintLayout, textView, findViewById);
                                                }
                                                i = R.id.view_mask;
                                            } else {
                                                i = R.id.tv_name;
                                            }
                                        } else {
                                            i = R.id.rootView;
                                        }
                                    } else {
                                        i = R.id.iv_pro;
                                    }
                                } else {
                                    i = R.id.iv_downloading;
                                }
                            } else {
                                i = R.id.iv_download;
                            }
                        } else {
                            i = R.id.ivDefault;
                        }
                    } else {
                        i = R.id.iv_cover;
                    }
                } else {
                    i = R.id.iv_collected;
                }
            } else {
                i = R.id.iv_adjust;
            }
        } else {
            i = R.id.cl_download;
        }
        // Example: with cl_download through iv_cover present but ivDefault absent, four checks
        // pass, i is R.id.ivDefault, and the exception message ends with that entry name.
        throw new NullPointerException("Missing required view with ID: ".concat(view.getResources().getResourceName(i)));
    }
}
