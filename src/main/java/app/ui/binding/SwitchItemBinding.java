/*
 * Binds a ConstraintLayout-rooted row holding an icon, a SwitchCompat and a state label. bind
 * resolves the three children in order and throws naming the first missing one.
 */
package app.ui.binding;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.cherisher.face.beauty.editor.R;

public final class SwitchItemBinding {
    public final ConstraintLayout rootView;
    public final ImageView ivIcon;
    public final SwitchCompat switchView;
    public final TextView tvState;

    public SwitchItemBinding(ConstraintLayout constraintLayout, ImageView imageView, SwitchCompat switchCompat, TextView textView) {
        this.rootView = constraintLayout;
        this.ivIcon = imageView;
        this.switchView = switchCompat;
        this.tvState = textView;
    }

    public static SwitchItemBinding bind(View view) {
        int i;
        ImageView imageView = (ImageView) view.findViewById(R.id.ivIcon);
        if (imageView != null) {
            SwitchCompat switchCompat = (SwitchCompat) view.findViewById(R.id.switchView);
            if (switchCompat != null) {
                TextView textView = (TextView) view.findViewById(R.id.tvState);
                if (textView != null) {
                    // The root is cast only after all three lookups succeed, so a wrong root type
                    // shows up as ClassCastException, not as a missing-view error.
                    return new SwitchItemBinding((ConstraintLayout) view, imageView, switchCompat, textView);
                }
                i = R.id.tvState;
            } else {
                i = R.id.switchView;
            }
        } else {
            i = R.id.ivIcon;
        }
        // Example: with ivIcon found but switchView absent, i is R.id.switchView and the message
        // names that ID.
        throw new NullPointerException("Missing required view with ID: ".concat(view.getResources().getResourceName(i)));
    }
}
