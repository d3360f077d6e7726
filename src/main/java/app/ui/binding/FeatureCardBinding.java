package app.ui.binding;

import android.view.View;
import android.widget.ImageView;
import com.weltetec.xt.view.CircleProgressBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.cherisher.face.beauty.editor.R;

/**
 * Views of the resource card with the body, tutorial and quality packs. bind throws when one of them is missing.
 */
public final class FeatureCardBinding {
    public final ConstraintLayout rootView;
    public final TextView bodyButton;
    public final View bodyDownloadView;
    public final View bodyReadyView;
    public final CircleProgressBar bodyProgress;
    public final TextView bodyTitle;
    public final TextView tutorialButton;
    public final View tutorialDownloadView;
    public final View tutorialReadyView;
    public final CircleProgressBar tutorialProgress;
    public final TextView tutorialTitle;
    public final TextView qualityButton;
    public final View qualityDownloadView;
    public final View qualityReadyView;
    public final CircleProgressBar qualityProgress;
    public final TextView qualityTitle;
    public final ImageView featureImage;
    public final TextView featureTitle;
    public final ImageView tutorialImage;
    public final ImageView qualityImage;

    public FeatureCardBinding(ConstraintLayout rootView, TextView bodyButton, View bodyDownloadView, View bodyReadyView, CircleProgressBar bodyProgress, TextView bodyTitle, TextView tutorialButton, View tutorialDownloadView, View tutorialReadyView, CircleProgressBar tutorialProgress, TextView tutorialTitle, TextView qualityButton, View qualityDownloadView, View qualityReadyView, CircleProgressBar qualityProgress, TextView qualityTitle, ImageView featureImage, TextView featureTitle, ImageView tutorialImage, ImageView qualityImage) {
        this.rootView = rootView;
        this.bodyButton = bodyButton;
        this.bodyDownloadView = bodyDownloadView;
        this.bodyReadyView = bodyReadyView;
        this.bodyProgress = bodyProgress;
        this.bodyTitle = bodyTitle;
        this.tutorialButton = tutorialButton;
        this.tutorialDownloadView = tutorialDownloadView;
        this.tutorialReadyView = tutorialReadyView;
        this.tutorialProgress = tutorialProgress;
        this.tutorialTitle = tutorialTitle;
        this.qualityButton = qualityButton;
        this.qualityDownloadView = qualityDownloadView;
        this.qualityReadyView = qualityReadyView;
        this.qualityProgress = qualityProgress;
        this.qualityTitle = qualityTitle;
        this.featureImage = featureImage;
        this.featureTitle = featureTitle;
        this.tutorialImage = tutorialImage;
        this.qualityImage = qualityImage;
    }

    public ConstraintLayout getRoot() {
        return rootView;
    }

    public static FeatureCardBinding bind(View rootView) {
        int id;
        missingId: {
            id = R.id.body_button;
            TextView bodyButton = rootView.findViewById(id);
            if (bodyButton == null) {
                break missingId;
            }
            id = R.id.body_download_view;
            View bodyDownloadView = rootView.findViewById(id);
            if (bodyDownloadView == null) {
                break missingId;
            }
            id = R.id.body_ready_view;
            View bodyReadyView = rootView.findViewById(id);
            if (bodyReadyView == null) {
                break missingId;
            }
            id = R.id.body_progress;
            CircleProgressBar bodyProgress = rootView.findViewById(id);
            if (bodyProgress == null) {
                break missingId;
            }
            id = R.id.body_title;
            TextView bodyTitle = rootView.findViewById(id);
            if (bodyTitle == null) {
                break missingId;
            }
            id = R.id.tutorial_button;
            TextView tutorialButton = rootView.findViewById(id);
            if (tutorialButton == null) {
                break missingId;
            }
            id = R.id.tutorial_download_view;
            View tutorialDownloadView = rootView.findViewById(id);
            if (tutorialDownloadView == null) {
                break missingId;
            }
            id = R.id.tutorial_ready_view;
            View tutorialReadyView = rootView.findViewById(id);
            if (tutorialReadyView == null) {
                break missingId;
            }
            id = R.id.tutorial_progress;
            CircleProgressBar tutorialProgress = rootView.findViewById(id);
            if (tutorialProgress == null) {
                break missingId;
            }
            id = R.id.tutorial_title;
            TextView tutorialTitle = rootView.findViewById(id);
            if (tutorialTitle == null) {
                break missingId;
            }
            id = R.id.quality_button;
            TextView qualityButton = rootView.findViewById(id);
            if (qualityButton == null) {
                break missingId;
            }
            id = R.id.quality_download_view;
            View qualityDownloadView = rootView.findViewById(id);
            if (qualityDownloadView == null) {
                break missingId;
            }
            id = R.id.quality_ready_view;
            View qualityReadyView = rootView.findViewById(id);
            if (qualityReadyView == null) {
                break missingId;
            }
            id = R.id.quality_progress;
            CircleProgressBar qualityProgress = rootView.findViewById(id);
            if (qualityProgress == null) {
                break missingId;
            }
            id = R.id.quality_title;
            TextView qualityTitle = rootView.findViewById(id);
            if (qualityTitle == null) {
                break missingId;
            }
            id = R.id.feature_image;
            ImageView featureImage = rootView.findViewById(id);
            if (featureImage == null) {
                break missingId;
            }
            id = R.id.feature_title;
            TextView featureTitle = rootView.findViewById(id);
            if (featureTitle == null) {
                break missingId;
            }
            id = R.id.tutorial_image;
            ImageView tutorialImage = rootView.findViewById(id);
            if (tutorialImage == null) {
                break missingId;
            }
            id = R.id.quality_image;
            ImageView qualityImage = rootView.findViewById(id);
            if (qualityImage == null) {
                break missingId;
            }
            return new FeatureCardBinding((ConstraintLayout) rootView, bodyButton, bodyDownloadView, bodyReadyView, bodyProgress, bodyTitle, tutorialButton, tutorialDownloadView, tutorialReadyView, tutorialProgress, tutorialTitle, qualityButton, qualityDownloadView, qualityReadyView, qualityProgress, qualityTitle, featureImage, featureTitle, tutorialImage, qualityImage);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
