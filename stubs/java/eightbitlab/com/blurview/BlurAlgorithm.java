// Stand-in for the BlurView library's eightbitlab.com.blurview.BlurAlgorithm (see BlurView).
package eightbitlab.com.blurview;

public interface BlurAlgorithm {
}
