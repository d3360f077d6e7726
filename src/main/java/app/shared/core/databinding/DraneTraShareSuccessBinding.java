package app.shared.core.databinding;

import android.view.View;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.cherisher.face.beauty.editor.R;

/**
 * Views of the pro pass share-success popup: eight example cards in four rows, the tip and the
 * confirm button in the bottom container.
 */
public final class DraneTraShareSuccessBinding {
    public final ConstraintLayout rootView;
    public final CardView cardRow1Left, cardRow1Right, cardRow2Left, cardRow2Right;
    public final CardView cardRow3Left, cardRow3Right, cardRow4Left, cardRow4Right;
    public final ConstraintLayout bottomContainer;
    public final TextView tvTip;
    public final TextView btnConfirm;

    private DraneTraShareSuccessBinding(View root) {
        rootView = (ConstraintLayout) root;
        cardRow1Left = root.findViewById(R.id.card_row1_left);
        cardRow1Right = root.findViewById(R.id.card_row1_right);
        cardRow2Left = root.findViewById(R.id.card_row2_left);
        cardRow2Right = root.findViewById(R.id.card_row2_right);
        cardRow3Left = root.findViewById(R.id.card_row3_left);
        cardRow3Right = root.findViewById(R.id.card_row3_right);
        cardRow4Left = root.findViewById(R.id.card_row4_left);
        cardRow4Right = root.findViewById(R.id.card_row4_right);
        bottomContainer = root.findViewById(R.id.bottom_container);
        tvTip = root.findViewById(R.id.tv_tip);
        btnConfirm = root.findViewById(R.id.btn_confirm);
    }

    public ConstraintLayout getRoot() {
        return rootView;
    }

    public static DraneTraShareSuccessBinding bind(View root) {
        return new DraneTraShareSuccessBinding(root);
    }
}
