/*
 * Finds five required child views under a LinearLayout root and keeps them in public final fields,
 * with the root stored twice. bind throws NullPointerException naming the first id whose lookup
 * returns null.
 */
package app.ui.binding;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.cherisher.face.beauty.editor.R;

public final class DownloadItemBinding {
    public final LinearLayout root;
    public final FrameLayout downloadLayout;
    public final ImageView coverImage;
    public final ImageView downloadView;
    public final ImageView loadingView;
    public final ImageView proView;
    /**
     * Same object as root: bind passes the one rootView, cast to LinearLayout, for both
     * parameters.
     */
    public final LinearLayout rootLayout;
    /**
     * Parameter names differ from field names: downloadIcon becomes downloadView, downloadingIcon
     * becomes loadingView and proTagIcon becomes proView. These match the ids iv_download,
     * iv_downloading and iv_pro_tag.
     */
    public DownloadItemBinding(LinearLayout root, FrameLayout downloadLayout, ImageView coverImage,
                                ImageView downloadIcon, ImageView downloadingIcon, ImageView proTagIcon,
                                LinearLayout rootLayout) {
        this.root = root;
        this.downloadLayout = downloadLayout;
        this.coverImage = coverImage;
        this.downloadView = downloadIcon;
        this.loadingView = downloadingIcon;
        this.proView = proTagIcon;
        this.rootLayout = rootLayout;
    }
    /**
     * Checks ids in the order fl_download, iv_cover, iv_download, iv_downloading, iv_pro_tag. With
     * iv_cover and iv_pro_tag both absent, only iv_cover is named, because id is set just before
     * each lookup.
     */
    public static DownloadItemBinding bind(View rootView) {
        int id;
        missingId: {
            id = R.id.fl_download;
            FrameLayout downloadLayout = ((FrameLayout) rootView.findViewById(R.id.fl_download));
            if (downloadLayout != null) {
                id = R.id.iv_cover;
                ImageView coverImage = ((ImageView) rootView.findViewById(R.id.iv_cover));
                if (coverImage != null) {
                    id = R.id.iv_download;
                    ImageView downloadIcon = ((ImageView) rootView.findViewById(R.id.iv_download));
                    if (downloadIcon != null) {
                        id = R.id.iv_downloading;
                        ImageView downloadingIcon = ((ImageView) rootView.findViewById(R.id.iv_downloading));
                        if (downloadingIcon != null) {
                            id = R.id.iv_pro_tag;
                            ImageView proTagIcon = ((ImageView) rootView.findViewById(R.id.iv_pro_tag));
                            if (proTagIcon != null) {
                                // Both LinearLayout casts are on rootView, so a root of another
                                // type throws ClassCastException here, but only after all five
                                // lookups succeeded.
                                return new DownloadItemBinding((LinearLayout) rootView, downloadLayout, coverImage,
                                        downloadIcon, downloadingIcon, proTagIcon, (LinearLayout) rootView);
                            }
                        }
                    }
                }
            }
        }
        String missingId2 = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId2));
    }
}
