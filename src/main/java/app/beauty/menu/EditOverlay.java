/*
 * Plays a one-shot Lottie animation as a full-size overlay on an image or video edit screen, and
 * takes it down again. The generic show and remove methods check the activity's runtime type and
 * route to an image variant, which uses the activity's container, or a video variant, which uses
 * its transformView. Both variants share one static overlayView, so only one overlay is tracked at
 * a time and each show replaces the tracked one. While the animation runs, the root layout's
 * intercept flag is set, and the animator listener clears it when playback ends or is cancelled.
 */
package app.beauty.menu;

import android.animation.Animator;
import android.app.Activity;
import android.view.ViewGroup;

import com.airbnb.lottie.LottieAnimationView;
import com.weltetec.xt.activity.image.ImageEditActivity;
import com.weltetec.xt.activity.video.VideoEditActivity;

import app.util.Assertions;

public class EditOverlay {

    /**
     * Holds the overlay attached by the latest show call, or null after a remove; being static, it
     * is shared by image and video screens and outlives any single activity.
     */
    public static LottieAnimationView overlayView;

    /**
     * Does nothing when no overlay is tracked; otherwise it clears the animation, detaches the
     * view from the image screen's container and drops the reference so a later show starts fresh.
     */
    public static void removeImageOverlay(ImageEditActivity imageEditActivity) {
        LottieAnimationView lottieAnimationView = overlayView;
        if (lottieAnimationView != null) {
            lottieAnimationView.clearAnimation();
            imageEditActivity.container.removeView(overlayView);
            overlayView = null;
        }
    }

    public static void removeOverlay(Activity activity) {
        if (activity instanceof ImageEditActivity) {
            ImageEditActivity imageEditActivity = (ImageEditActivity) activity;
            removeImageOverlay(imageEditActivity);
        } else if (activity instanceof VideoEditActivity) {
            VideoEditActivity videoEditActivity = (VideoEditActivity) activity;
            removeVideoOverlay(videoEditActivity);
        } else {
            // Any activity that is neither edit screen type reaches the assertion with a false
            // condition, and no overlay is touched.
            Assertions.assertTrueWithMessage(false, "???");
        }
    }

    /**
     * Same steps as the image variant, but the view is detached from transformView, the parent
     * that the video show method adds it to.
     */
    public static void removeVideoOverlay(VideoEditActivity videoEditActivity) {
        LottieAnimationView lottieAnimationView = overlayView;
        if (lottieAnimationView != null) {
            lottieAnimationView.clearAnimation();
            videoEditActivity.transformView.removeView(overlayView);
            overlayView = null;
        }
    }

    /**
     * Shows the overlay with no start callback.
     */
    public static void showImageOverlay(ImageEditActivity imageEditActivity) {
        showImageOverlayWithCallback(imageEditActivity, null);
    }

    public static void showImageOverlayWithCallback(final ImageEditActivity imageEditActivity, final Runnable runnable) {
        // Set before the view is built so input is intercepted for the whole run; the listener
        // below is what releases it.
        imageEditActivity.rootLayout.setIntercept(true);
        LottieAnimationView lottieAnimationView = overlayView;
        // A previous overlay is detached and the field cleared first, so only the newly created
        // view stays tracked.
        if (lottieAnimationView != null) {
            imageEditActivity.container.removeView(lottieAnimationView);
            overlayView = null;
        }
        overlayView = new LottieAnimationView(imageEditActivity);
        // Minus one in both directions is MATCH_PARENT, so the overlay covers the whole container.
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(-1, -1);
        overlayView.setAnimation("lottie/enhance/data.json");
        overlayView.setImageAssetsFolder("lottie/enhance/images");
        // A repeat count of 0 plays the animation once, so onAnimationEnd fires once and
        // onAnimationRepeat is not reached.
        overlayView.setRepeatCount(0);

        imageEditActivity.container.addView(overlayView, layoutParams);
        overlayView.addAnimatorListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationCancel(Animator animator) {
                // Skips the layout call when the activity is finishing or already gone; in that
                // case the intercept flag stays set.
                if (!imageEditActivity.isFinishing() && !imageEditActivity.isFinishedOrDestroyed()) {
                    imageEditActivity.rootLayout.setIntercept(false);
                }
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                if (!imageEditActivity.isFinishing() && !imageEditActivity.isFinishedOrDestroyed()) {
                    imageEditActivity.rootLayout.setIntercept(false);
                }
            }

            @Override
            public void onAnimationRepeat(Animator animator) {
            }

            @Override
            public void onAnimationStart(Animator animator) {
                // The optional callback runs when playback begins, not when it ends, so whatever
                // it starts overlaps the animation.
                if (runnable != null) {
                    runnable.run();
                }
            }
        });
        overlayView.playAnimation();
    }

    public static void showOverlay(Activity activity) {
        if (activity instanceof ImageEditActivity) {
            showImageOverlay((ImageEditActivity) activity);
        } else if (activity instanceof VideoEditActivity) {
            showVideoOverlay((VideoEditActivity) activity);
        } else {
            Assertions.assertTrueWithMessage(false, "???");
        }
    }

    /**
     * Same type dispatch as showOverlay, passing the callback through; a null callback behaves
     * like showOverlay.
     */
    public static void showOverlayWithCallback(Activity activity, Runnable runnable) {
        if (activity instanceof ImageEditActivity) {
            showImageOverlayWithCallback((ImageEditActivity) activity, runnable);
        } else if (activity instanceof VideoEditActivity) {
            showVideoOverlayWithCallback((VideoEditActivity) activity, runnable);
        } else {
            Assertions.assertTrueWithMessage(false, "???");
        }
    }

    public static void showVideoOverlay(VideoEditActivity videoEditActivity) {
        showVideoOverlayWithCallback(videoEditActivity, null);
    }

    public static void showVideoOverlayWithCallback(final VideoEditActivity videoEditActivity, final Runnable runnable) {
        // Video variant: same sequence as the image one, with transformView as the parent for both
        // detaching the old overlay and adding the new one.
        videoEditActivity.rootLayout.setIntercept(true);
        LottieAnimationView lottieAnimationView = overlayView;
        if (lottieAnimationView != null) {
            videoEditActivity.transformView.removeView(lottieAnimationView);
            overlayView = null;
        }
        overlayView = new LottieAnimationView(videoEditActivity);
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(-1, -1);
        overlayView.setAnimation("lottie/enhance/data.json");
        overlayView.setImageAssetsFolder("lottie/enhance/images");
        overlayView.setRepeatCount(0);

        videoEditActivity.transformView.addView(overlayView, layoutParams);
        overlayView.addAnimatorListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationCancel(Animator animator) {
                if (!videoEditActivity.isFinishing() && !videoEditActivity.isFinishedOrDestroyed()) {
                    videoEditActivity.rootLayout.setIntercept(false);
                }
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                if (!videoEditActivity.isFinishing() && !videoEditActivity.isFinishedOrDestroyed()) {
                    videoEditActivity.rootLayout.setIntercept(false);
                }
            }

            @Override
            public void onAnimationRepeat(Animator animator) {
            }

            @Override
            public void onAnimationStart(Animator animator) {
                if (runnable != null) {
                    runnable.run();
                }
            }
        });
        overlayView.playAnimation();
    }
}
