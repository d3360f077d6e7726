/*
 * Adds a second row type: items that are NotClickableMenu get a holder whose click only reports to
 * listener, while all other rows behave as in MenuAdapter3.
 */
package app.ui.adapter;

import android.view.ViewGroup;

import androidx.annotation.NonNull;

import com.weltetec.xt.bean.MenuBean;
import com.weltetec.xt.bean.NotClickableMenu;
import com.weltetec.xt.view.MenuView;

public class NotClickableMenuAdapter extends MenuAdapter3 {

    @Override
    public int getItemViewType(int position) {
        if (items.get(position) instanceof NotClickableMenu) {
            return 1;
        }
        return 0;
    }

    @NonNull
    @Override
    public ClickableViewHolder<MenuBean> onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Views are built with itemStyle only, so largeText, hasBadge and useCompactView do not
        // apply to these rows.
        MenuView itemView = new MenuView(parent.getContext(), itemStyle);
        if (viewType == 1) {
            return new NotClickableViewHolder(itemView);
        }
        return new MenuViewHolder(itemView);
    }

    public class NotClickableViewHolder extends MenuAdapter3.MenuViewHolder {

        public NotClickableViewHolder(MenuView itemView) {
            super(itemView);
        }

        @Override
        public void onItemClick(int position, MenuBean item) {
            if (listener != null) {
                // The listener's answer is ignored, so these rows never become selected.
                listener.onBeforeSelect(position, item, true);
            }
        }
    }

}
