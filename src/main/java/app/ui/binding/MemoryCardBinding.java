/*
 * Finds four TextViews by id under a RoundConstraintLayout root and keeps them, with the root
 * stored twice, in final fields. bind throws on the first missing id, and getRoot returns the
 * root.
 */
package app.ui.binding;

import android.view.View;
import android.widget.TextView;

import com.cherisher.face.beauty.editor.R;
import com.weltetec.xt.view.RoundConstraintLayout;

public final class MemoryCardBinding {
    public final RoundConstraintLayout rootLayout;

    public final RoundConstraintLayout root;
    public final TextView titleText;
    public final TextView sizeText;
    public final TextView subtitleText;
    public final TextView actionButton;

    /**
     * Parameter names differ from field names: cardTitle goes to titleText, memorySize to
     * sizeText, typePrompt to subtitleText, and useButton to actionButton.
     */
    public MemoryCardBinding(RoundConstraintLayout root,
                             RoundConstraintLayout rootLayout,
                             TextView cardTitle,
                             TextView memorySize,
                             TextView typePrompt,
                             TextView useButton) {
        this.root = root;
        this.rootLayout = rootLayout;
        this.titleText = cardTitle;
        this.sizeText = memorySize;
        this.subtitleText = typePrompt;
        this.actionButton = useButton;
    }

    public static MemoryCardBinding bind(View rootView) {
        // Cast first, so a root of another class fails before any lookup.
        RoundConstraintLayout rootLayout = (RoundConstraintLayout) rootView;
        int id = R.id.tv_card_title;
        TextView cardTitle = rootView.findViewById(id);
        if (cardTitle != null) {
            id = R.id.tv_memory_size;
            TextView memorySize = rootView.findViewById(id);
            if (memorySize != null) {
                id = R.id.tv_type_prompt;
                TextView typePrompt = rootView.findViewById(id);
                if (typePrompt != null) {
                    id = R.id.tv_use_btn;
                    TextView useButton = rootView.findViewById(id);
                    if (useButton != null) {
                        // Same view passed as root and rootLayout.
                        return new MemoryCardBinding((RoundConstraintLayout) rootView,
                                rootLayout,
                                cardTitle,
                                memorySize,
                                typePrompt,
                                useButton);
                    }
                }
            }
        }
        // If tv_memory_size is missing, id holds that value, and tv_type_prompt and tv_use_btn are
        // never searched.
        throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
    }

    /**
     * Returns the field that bind fills with the same view as rootLayout.
     */
    public RoundConstraintLayout getRoot() {
        return root;
    }
}
