/*
 * Relays makeup downloads: a finished MakeupBean goes with this listener to
 * MakeupHelper.bindMakeupItem, and a failed download calls the beauty panel's onFaceDetectFailed.
 */
package app.camera.panel;

import com.weltetec.xt.bean.cosmetic.MakeupBean;

import app.ui.adapter.MakeupAdapter;
import app.ui.adapter.MakeupHelper;

public final class MakeupListener implements MakeupAdapter.DownloadListener {
    public final CameraBeautyPanel owner;

    public MakeupListener(CameraBeautyPanel owner) {
        this.owner = owner;
    }

    @Override
    public void onDownloaded(MakeupBean bean) {
        MakeupHelper.bindMakeupItem(this, bean);
    }

    @Override
    public final void onDownloadFailed() {
        owner.onFaceDetectFailed();
    }
}
