/*
 * Binds a video timeline strip: a scroll view with thumbnails, time and colour marks, a detection
 * progress view, a play-position image and a shadow view. bind resolves each required child of the
 * given root by id and passes them to the constructor. It throws at the first absent child, naming
 * its id. One id constant comes from a library's R class rather than the app's, so the layout's
 * scroll view must carry the id that constant resolves to.
 */
package app.ui.binding;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;

import com.cherisher.face.beauty.editor.R;
import com.weltetec.xt.view.seekbar.DetectProgressView;
import com.weltetec.xt.view.seekbar.MScrollView;
import com.weltetec.xt.view.seekbar.ThumbnailView;
import com.weltetec.xt.view.seekbar.VideoColorMarkView;
import com.weltetec.xt.view.seekbar.VideoTimeMarkView;

public final class VideoTimelineBinding {
    /**
     * The root passed to bind, cast to RelativeLayout only after every child has been found.
     */
    @NonNull
    public final RelativeLayout rootView;

    @NonNull
    public final VideoColorMarkView colorMarkView;

    @NonNull
    public final DetectProgressView detectProgressView;

    @NonNull
    public final ImageView ivPlayPole;

    @NonNull
    public final RelativeLayout rlContainer;

    @NonNull
    public final RelativeLayout rlScroll;

    @NonNull
    public final MScrollView scrollView;

    @NonNull
    public final View shadow;

    @NonNull
    public final ThumbnailView thumbnailView;

    @NonNull
    public final VideoTimeMarkView videoMarkView;

    public VideoTimelineBinding(@NonNull RelativeLayout rootView,
            @NonNull VideoColorMarkView colorMarkView,
            @NonNull DetectProgressView detectProgressView, @NonNull ImageView ivPlayPole,
            @NonNull RelativeLayout rlContainer, @NonNull RelativeLayout rlScroll,
            @NonNull MScrollView scrollView, @NonNull View shadow,
            @NonNull ThumbnailView thumbnailView, @NonNull VideoTimeMarkView videoMarkView) {
        this.rootView = rootView;
        this.colorMarkView = colorMarkView;
        this.detectProgressView = detectProgressView;
        this.ivPlayPole = ivPlayPole;
        this.rlContainer = rlContainer;
        this.rlScroll = rlScroll;
        this.scrollView = scrollView;
        this.shadow = shadow;
        this.thumbnailView = thumbnailView;
        this.videoMarkView = videoMarkView;
    }

    /**
     * Walks the ids in the order below. A null result breaks out with id set to that child's id,
     * so only the first missing view is reported. For example, a missing thumbnailView is named,
     * and videoMarkView is never searched.
     */
    @NonNull
    public static VideoTimelineBinding bind(@NonNull View rootView) {
        int id;
        missingId: {
            id = R.id.colorMarkView;
            // The found view is cast to VideoColorMarkView on assignment, so a view of another
            // class with this id throws ClassCastException rather than breaking out.
            VideoColorMarkView colorMarkView = rootView.findViewById(id);
            if (colorMarkView == null) {
                break missingId;
            }

            id = R.id.detectProgressView;
            DetectProgressView detectProgressView = rootView.findViewById(id);
            if (detectProgressView == null) {
                break missingId;
            }

            id = R.id.iv_play_pole;
            ImageView ivPlayPole = rootView.findViewById(id);
            if (ivPlayPole == null) {
                break missingId;
            }

            id = R.id.rl_container;
            RelativeLayout rlContainer = rootView.findViewById(id);
            if (rlContainer == null) {
                break missingId;
            }

            id = R.id.rl_scroll;
            RelativeLayout rlScroll = rootView.findViewById(id);
            if (rlScroll == null) {
                break missingId;
            }

            // This id constant belongs to the org.litepal R class, not the app's, and the view
            // found under it must be an MScrollView.
            id = org.litepal.R.id.scrollView;
            MScrollView scrollView = rootView.findViewById(id);
            if (scrollView == null) {
                break missingId;
            }

            id = R.id.shadow;
            // Held as a plain View, so any view class with the id shadow satisfies the lookup.
            View shadow = rootView.findViewById(id);
            if (shadow == null) {
                break missingId;
            }

            id = R.id.thumbnailView;
            ThumbnailView thumbnailView = rootView.findViewById(id);
            if (thumbnailView == null) {
                break missingId;
            }

            id = R.id.videoMarkView;
            VideoTimeMarkView videoMarkView = rootView.findViewById(id);
            if (videoMarkView == null) {
                break missingId;
            }

            // The root is cast last, so a root that is not a RelativeLayout fails with
            // ClassCastException only after all children were found. rlContainer and rlScroll
            // share a type, so their argument order must match the constructor.
            return new VideoTimelineBinding((RelativeLayout) rootView, colorMarkView,
                    detectProgressView, ivPlayPole, rlContainer, rlScroll, scrollView, shadow,
                    thumbnailView, videoMarkView);
        }
        // Reached only through a break; getResourceName turns the saved id into its resource name
        // for the message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
