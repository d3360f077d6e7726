// Stand-in for the BlurView library's eightbitlab.com.blurview.BlurViewFacade (see BlurView).
package eightbitlab.com.blurview;

public interface BlurViewFacade {
    BlurViewFacade setOverlayColor(int overlayColor);

    BlurViewFacade setBlurRadius(float radius);
}
