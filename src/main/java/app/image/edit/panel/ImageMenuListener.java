/*
 * Bridges the untyped SelectableAdapter.SelectionListener to StereoTouchUpPanel: each tag is cast
 * to MenuBean and passed to selectMenuItem, whose boolean becomes onBeforeSelect's answer, and
 * disabled clicks go to ListenerHelper.ignoreListener.
 */
package app.image.edit.panel;

import com.weltetec.xt.bean.MenuBean;

import app.ui.adapter.ListenerHelper;
import app.ui.adapter.SelectableAdapter;

public final class ImageMenuListener implements SelectableAdapter.SelectionListener {
    public final StereoTouchUpPanel target;

    public ImageMenuListener(StereoTouchUpPanel target) {
        this.target = target;
    }

    @Override
    public boolean onBeforeSelect(int position, Object tag, boolean fromUser) {
        return this.target.selectMenuItem(position, (MenuBean) tag, fromUser);
    }

    @Override
    public void onDisabledClick() {
        ListenerHelper.ignoreListener(this);
    }
}
