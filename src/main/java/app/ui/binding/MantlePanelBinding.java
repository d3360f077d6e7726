/*
 * Binds a panel whose root is a RelativeLayout holding three custom views: a left, a middle and a
 * right Mantle view. There is no inflate method, so the caller inflates the layout first and
 * passes the root to bind. bind either returns a binding with all three views set or throws naming
 * the first missing id.
 */
package app.ui.binding;

import android.view.View;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;

import com.cherisher.face.beauty.editor.R;
import com.weltetec.xt.view.seekbar.MantleLeftView;
import com.weltetec.xt.view.seekbar.MantleMidView;
import com.weltetec.xt.view.seekbar.MantleRightView;

public final class MantlePanelBinding {
    @NonNull
    public final RelativeLayout root;

    @NonNull
    public final MantleLeftView leftView;

    @NonNull
    public final MantleMidView midView;

    @NonNull
    public final MantleRightView rightView;

    public MantlePanelBinding(@NonNull RelativeLayout rootView, @NonNull MantleLeftView leftView,
            @NonNull MantleMidView midView, @NonNull MantleRightView rightView) {
        this.root = rootView;
        this.leftView = leftView;
        this.midView = midView;
        this.rightView = rightView;
    }

    @NonNull
    public static MantlePanelBinding bind(@NonNull View rootView) {
        // Breaks out with the id of the first missing view.
        int id;
        // The order is left, then middle, then right. If the middle and right views are both
        // missing, only mantleMidView is named in the exception.
        missingId: {
            id = R.id.mantleLeftView;
            MantleLeftView mantleLeftView = rootView.findViewById(id);
            if (mantleLeftView == null) {
                break missingId;
            }

            id = R.id.mantleMidView;
            MantleMidView mantleMidView = rootView.findViewById(id);
            if (mantleMidView == null) {
                break missingId;
            }

            id = R.id.mantleRightView;
            MantleRightView mantleRightView = rootView.findViewById(id);
            if (mantleRightView == null) {
                break missingId;
            }

            // The root is cast to RelativeLayout after the three lookups. A root of another type
            // throws ClassCastException only when no child is missing.
            return new MantlePanelBinding((RelativeLayout) rootView, mantleLeftView, mantleMidView,
                    mantleRightView);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
