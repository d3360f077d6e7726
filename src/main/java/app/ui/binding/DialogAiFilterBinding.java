/*
 * Builds a dialog view tree from dialog_ai_filter, either by inflating it or by binding a root the
 * caller already has. The root FrameLayout holds views for a native ad (media, icon, action and
 * content text, and the NativeAdView itself), two ConstraintLayout areas, cover and cancel images,
 * and a loading frame with progress text. Both inflate overloads end in bind. bind looks up all
 * eleven children and either returns a fully populated binding or throws naming the first missing
 * id. Callers then use the public fields and show the view returned by getRoot.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.cherisher.face.beauty.editor.R;
import com.google.android.gms.ads.nativead.MediaView;
import com.google.android.gms.ads.nativead.NativeAdView;
import com.makeramen.roundedimageview.RoundedImageView;

public final class DialogAiFilterBinding {
    @NonNull
    public final FrameLayout root;

    @NonNull
    public final MediaView adMediaView;

    @NonNull
    public final ConstraintLayout adAreaLayout;

    @NonNull
    public final ConstraintLayout topAreaLayout;

    @NonNull
    public final FrameLayout loadingLayout;

    @NonNull
    public final RoundedImageView adIcon;

    @NonNull
    public final ImageView cancelImage;

    @NonNull
    public final RoundedImageView coverImage;

    @NonNull
    public final NativeAdView nativeAdView;

    @NonNull
    public final TextView actionText;

    @NonNull
    public final TextView contentText;

    @NonNull
    public final TextView progressText;

    public DialogAiFilterBinding(@NonNull FrameLayout rootView, @NonNull MediaView adMediaView,
            @NonNull ConstraintLayout adAreaLayout, @NonNull ConstraintLayout topAreaLayout,
            @NonNull FrameLayout loadingLayout, @NonNull RoundedImageView adIcon,
            @NonNull ImageView cancelImage, @NonNull RoundedImageView coverImage,
            @NonNull NativeAdView nativeAdView, @NonNull TextView actionText,
            @NonNull TextView contentText, @NonNull TextView progressText) {
        this.root = rootView;
        this.adMediaView = adMediaView;
        this.adAreaLayout = adAreaLayout;
        this.topAreaLayout = topAreaLayout;
        this.loadingLayout = loadingLayout;
        this.adIcon = adIcon;
        this.cancelImage = cancelImage;
        this.coverImage = coverImage;
        this.nativeAdView = nativeAdView;
        this.actionText = actionText;
        this.contentText = contentText;
        this.progressText = progressText;
    }

    @NonNull
    public FrameLayout getRoot() {
        return root;
    }

    @NonNull
    public static DialogAiFilterBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static DialogAiFilterBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Inflation always passes false for attaching, even when attachToParent is true. The
        // parent only supplies the root's layout params here. Because the addView below does the
        // attaching, the inflated layout root, not the parent, is what reaches bind.
        View root = inflater.inflate(R.layout.dialog_ai_filter, parent, false);
        // When attachToParent is true, parent must be non-null. The root is added as the parent's
        // last child before any view lookups run.
        if (attachToParent) {
            parent.addView(root);
        }
        // If the layout lacks any expected id, inflation still succeeds, but this call throws from
        // bind. When attachToParent was true, the root has already been added to the parent by
        // then.
        return bind(root);
    }

    @NonNull
    public static DialogAiFilterBinding bind(@NonNull View rootView) {
        // Breaks out with the id of the first missing view.
        int id;
        // Lookups run from adMedia to tvProgress, and the first null ends the block. If both
        // ivCancel and tvProgress are absent, only ivCancel is reported.
        missingId: {
            id = R.id.adMedia;
            MediaView adMedia = rootView.findViewById(id);
            if (adMedia == null) {
                break missingId;
            }

            id = R.id.clAdArea;
            ConstraintLayout clAdArea = rootView.findViewById(id);
            if (clAdArea == null) {
                break missingId;
            }

            id = R.id.clTopArea;
            ConstraintLayout clTopArea = rootView.findViewById(id);
            if (clTopArea == null) {
                break missingId;
            }

            id = R.id.flLoading;
            FrameLayout flLoading = rootView.findViewById(id);
            if (flLoading == null) {
                break missingId;
            }

            id = R.id.ivAdIcon;
            RoundedImageView ivAdIcon = rootView.findViewById(id);
            if (ivAdIcon == null) {
                break missingId;
            }

            id = R.id.ivCancel;
            ImageView ivCancel = rootView.findViewById(id);
            if (ivCancel == null) {
                break missingId;
            }

            id = R.id.ivCover;
            RoundedImageView ivCover = rootView.findViewById(id);
            if (ivCover == null) {
                break missingId;
            }

            id = R.id.nativeAdView;
            NativeAdView nativeAdView = rootView.findViewById(id);
            if (nativeAdView == null) {
                break missingId;
            }

            id = R.id.tvAction;
            TextView tvAction = rootView.findViewById(id);
            if (tvAction == null) {
                break missingId;
            }

            id = R.id.tvContent;
            TextView tvContent = rootView.findViewById(id);
            if (tvContent == null) {
                break missingId;
            }

            id = R.id.tvProgress;
            TextView tvProgress = rootView.findViewById(id);
            if (tvProgress == null) {
                break missingId;
            }

            // The root is cast to FrameLayout only after all eleven children are found. A
            // different root type therefore surfaces as ClassCastException only when no view is
            // missing.
            return new DialogAiFilterBinding((FrameLayout) rootView, adMedia, clAdArea, clTopArea,
                    flLoading, ivAdIcon, ivCancel, ivCover, nativeAdView, tvAction, tvContent,
                    tvProgress);
        }
        // The name comes from the id of the single lookup that failed.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
