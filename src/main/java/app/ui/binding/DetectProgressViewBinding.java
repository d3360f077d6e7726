/*
 * Binds a RelativeLayout root to its progress view and thumbnail view, both required. bind finds
 * them by ID in order and throws a NullPointerException naming the first one that is absent.
 */
package app.ui.binding;

import android.view.View;
import android.widget.RelativeLayout;

import com.cherisher.face.beauty.editor.R;
import com.weltetec.xt.view.seekbar.DetectProgressView;
import com.weltetec.xt.view.seekbar.VideoThumbnailView;

public final class DetectProgressViewBinding {
    public final RelativeLayout rootView;

    public final DetectProgressView detectProgressView;

    public final VideoThumbnailView thumbnailView;

    public DetectProgressViewBinding(RelativeLayout rootView,
            DetectProgressView detectProgressView,
            VideoThumbnailView thumbnailView) {
        this.rootView = rootView;
        this.detectProgressView = detectProgressView;
        this.thumbnailView = thumbnailView;
    }

    /**
     * id holds the lookup in progress, so the break after a null leaves it on the missing view. If
     * detectProgressView is absent, the thumbnail lookup never runs and the message names
     * id/detectProgressView.
     */
    public static DetectProgressViewBinding bind(View rootView) {
        int id;
        missingId: {
            id = R.id.detectProgressView;
            DetectProgressView detectProgressView = rootView.findViewById(R.id.detectProgressView);
            if (detectProgressView != null) {
                id = R.id.thumbnailView;
                VideoThumbnailView thumbnailView = rootView.findViewById(R.id.thumbnailView);
                if (thumbnailView != null) {
                    return new DetectProgressViewBinding((RelativeLayout) rootView, detectProgressView,
                            thumbnailView);
                }
            }
            break missingId;
        }
        // getResourceName turns the integer ID into a package:type/entry string for the message.
        // It throws Resources.NotFoundException instead if the ID is unknown to these resources.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
