package app.videoedit;

import com.weltetec.xt.activity.video.VideoEditActivity;
import com.weltetec.xt.bean.MenuBean;

import app.ui.adapter.ListenerHelper;
import app.ui.adapter.SelectableAdapter;

/**
 * Forwards sub-menu selection to VideoEditActivity.onSubMenuClick and returns its result. Items
 * must be MenuBean, or the cast throws.
 */
public final class VideoEditSubMenuListener implements SelectableAdapter.SelectionListener {
    public final VideoEditActivity videoActivity;

    public VideoEditSubMenuListener(VideoEditActivity videoActivity) {
        this.videoActivity = videoActivity;
    }

    @Override
    public void onDisabledClick() {
        ListenerHelper.ignoreListener(this);
    }

    @Override
    public final boolean onBeforeSelect(int position, Object item, boolean isDoubleSelected) {
        return videoActivity.onSubMenuClick(position, (MenuBean) item, isDoubleSelected);
    }
}
