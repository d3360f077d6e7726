/*
 * Locates five views by id under a LinearLayout root and keeps them, with the root stored twice,
 * in public final fields. bind checks each id in turn and throws on the first missing one, naming
 * it. getRoot hands back the root.
 */
package app.ui.binding;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cherisher.face.beauty.editor.R;

public final class MemoryUsageBinding {
    public final LinearLayout rootLayout;
    
    /**
     * Equals rootLayout when built by bind.
     */
    public final LinearLayout root;
    public final TextView totalUsedText;
    public final TextView usedPercentText;
    /**
     * The three bars are typed plain View, so any view class under their ids is accepted without a
     * cast failure.
     */
    public final View myMemoryView;
    public final View totalMemoryView;
    public final View usedMemoryView;

    public MemoryUsageBinding(LinearLayout root,
                              LinearLayout rootLayout,
                              TextView totalUsedText,
                              TextView usedPercentText,
                              View myMemoryView,
                              View totalMemoryView,
                              View usedMemoryView) {
        this.root = root;
        this.rootLayout = rootLayout;
        this.totalUsedText = totalUsedText;
        this.usedPercentText = usedPercentText;
        this.myMemoryView = myMemoryView;
        this.totalMemoryView = totalMemoryView;
        this.usedMemoryView = usedMemoryView;
    }

    public static MemoryUsageBinding bind(View rootView) {
        // Casting before the lookups means a root that is not a LinearLayout throws
        // ClassCastException immediately.
        LinearLayout rootLayout = (LinearLayout) rootView;
        int id = R.id.tv_total_used;
        TextView totalUsedText = rootView.findViewById(id);
        if (totalUsedText != null) {
            id = R.id.tv_used_percent;
            TextView usedPercentText = rootView.findViewById(id);
            if (usedPercentText != null) {
                // The three View lookups run after both TextViews were found.
                id = R.id.v_my_memory;
                View myMemoryView = rootView.findViewById(id);
                if (myMemoryView != null) {
                    id = R.id.v_total_memory;
                    View totalMemoryView = rootView.findViewById(id);
                    if (totalMemoryView != null) {
                        id = R.id.v_used_memory;
                        View usedMemoryView = rootView.findViewById(id);
                        if (usedMemoryView != null) {
                            // The cast root fills both root and rootLayout.
                            return new MemoryUsageBinding((LinearLayout) rootView,
                                    rootLayout,
                                    totalUsedText,
                                    usedPercentText,
                                    myMemoryView,
                                    totalMemoryView,
                                    usedMemoryView);
                        }
                    }
                }
            }
        }
        // Example: with v_total_memory absent, id holds that value, and v_used_memory is never
        // looked up.
        throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
    }

    /**
     * Returns the same object stored in rootLayout.
     */
    public LinearLayout getRoot() {
        return root;
    }
}
