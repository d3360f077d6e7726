/*
 * Passes a SelectableAdapter's selection events to the activity's onSubMenuSelected and returns
 * its boolean. A click on a disabled item hands this listener to ListenerHelper.ignoreListener.
 */
package app.imageedit.ui;

import com.weltetec.xt.activity.image.ImageEditActivity;
import com.weltetec.xt.bean.MenuBean;

import app.ui.adapter.ListenerHelper;
import app.ui.adapter.SelectableAdapter;

/**
 * Forwards menu item selection to {@link ImageEditActivity#onSubMenuSelected}.
 */
public final class ImageSubMenuSelectHandler implements SelectableAdapter.SelectionListener {

    public final ImageEditActivity activity;

    public ImageSubMenuSelectHandler(ImageEditActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onBeforeSelect(int position, Object param, boolean fromClick) {
        // param must be a MenuBean, or the cast throws ClassCastException.
        return activity.onSubMenuSelected(position, (MenuBean) param, fromClick);
    }

    @Override
    public void onDisabledClick() {
        ListenerHelper.ignoreListener(this);
    }
}
