package app.videoedit;

import com.weltetec.xt.activity.video.VideoEditActivity;
import com.weltetec.xt.bean.MenuBean;

import app.ui.adapter.ListenerHelper;
import app.ui.adapter.SelectableAdapter;

/**
 * Forwards top-level menu selection to VideoEditActivity.onMainMenuClick and returns its result.
 * Items must be MenuBean, or the cast throws.
 */
public final class VideoEditMenuListener implements SelectableAdapter.SelectionListener {
    public final VideoEditActivity videoActivity;

    public VideoEditMenuListener(VideoEditActivity videoActivity) {
        this.videoActivity = videoActivity;
    }

    @Override
    public void onDisabledClick() {
        ListenerHelper.ignoreListener(this);
    }

    @Override
    public final boolean onBeforeSelect(int position, Object item, boolean isDoubleSelected) {
        return videoActivity.onMainMenuClick(position, (MenuBean) item, isDoubleSelected);
    }
}
