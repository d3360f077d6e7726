/*
 * Bridges FaceTracker.Listener callbacks to static dispatchers. Single-frame landmarks go to
 * FaceTracker.dispatchLandmarks with the stored target and observer. Batches hand this adapter
 * itself to FaceTrackerHelper.dispatchLandmarkBatch.
 */
package app.face.landmark2;

public final class FaceCallbackAdapter implements FaceTracker.Listener {
    public final FaceTracker.Target target;
    public final FaceTracker.Observer observer;

    public FaceCallbackAdapter(FaceTracker.Target target,
                               FaceTracker.Observer observer) {
        this.target = target;
        this.observer = observer;
    }

    @Override
    public final void onLandmarks(int landmarks, int flag, int[] xs, int[] ys, int[] z, int imgWidth, int imgHeight, int isLiveImageData) {
        FaceTracker.dispatchLandmarks(target, observer, landmarks, flag, xs, ys, z, imgWidth, imgHeight,
                isLiveImageData);
    }

    @Override
    public void onLandmarkBatch(int landmarks, int flag, int[] xs, int[] ys, int[] z, int imgWidth, int imgHeight) {
        // Passes this adapter rather than its two fields, so the helper gets target and observer
        // through it.
        FaceTrackerHelper.dispatchLandmarkBatch(this, landmarks, flag, xs, ys, z, imgWidth, imgHeight);
    }
}
