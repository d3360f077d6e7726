/*
 * Binds or inflates a FrameLayout list item holding a default frame, a rounded cover image, a
 * default image and a title text. inflate builds the tree, may add it to a parent, then calls
 * bind. bind casts each found view and throws NullPointerException naming the first id not found.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.cherisher.face.beauty.editor.R;
import com.makeramen.roundedimageview.RoundedImageView;

/**
 * Holds the views of rv_item_ramadan_makeup. It uses the same ids as DraneTraBannerBinding, but it
 * casts ivCover to RoundedImageView and tvTitle to TextView, so each binding needs its own layout.
 */
public final class RamadanMakeupItemBinding {
    public final FrameLayout root;
    public final FrameLayout defaultLayout;
    public final RoundedImageView coverImage;
    public final ImageView defaultImage;
    public final TextView titleText;
    public RamadanMakeupItemBinding(FrameLayout root, FrameLayout defaultLayout,
                                     RoundedImageView coverImage, ImageView defaultImage, TextView titleText) {
        this.root = root;
        this.defaultLayout = defaultLayout;
        this.coverImage = coverImage;
        this.defaultImage = defaultImage;
        this.titleText = titleText;
    }
    /**
     * If ivCover is present but is not a RoundedImageView, the cast throws ClassCastException
     * rather than reaching the message below. The null checks only catch views that are absent.
     */
    public static RamadanMakeupItemBinding bind(View rootView) {
        int id;
        missingId: {
            id = R.id.flDefault;
            FrameLayout defaultLayout = ((FrameLayout) rootView.findViewById(R.id.flDefault));
            if (defaultLayout != null) {
                id = R.id.ivCover;
                RoundedImageView coverImage = ((RoundedImageView) rootView.findViewById(R.id.ivCover));
                if (coverImage != null) {
                    id = R.id.ivDefault;
                    ImageView defaultImage = ((ImageView) rootView.findViewById(R.id.ivDefault));
                    if (defaultImage != null) {
                        id = R.id.tvTitle;
                        TextView titleText = ((TextView) rootView.findViewById(R.id.tvTitle));
                        if (titleText != null) {
                            return new RamadanMakeupItemBinding((FrameLayout) rootView, defaultLayout,
                                    coverImage, defaultImage, titleText);
                        }
                    }
                }
            }
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
    public static RamadanMakeupItemBinding inflate(LayoutInflater inflater, ViewGroup parent,
                                                    boolean attachToParent) {
        // The false argument keeps the inflater from attaching the view, while parent still
        // supplies layout params. Attachment happens only through the branch below.
        View root = inflater.inflate(R.layout.rv_item_ramadan_makeup, parent, false);
        if (attachToParent) {
            // Runs before bind, so a bind failure leaves the child attached to parent. With a null
            // parent and attachToParent true, this line throws.
            parent.addView(root);
        }
        return bind(root);
    }
    public FrameLayout getRoot() {
        return root;
    }
}
