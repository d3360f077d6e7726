package app.camera.drawer;

import com.weltetec.xt.detect.DetectData;

import app.pose.FaceResult;
import app.render.pipeline.RenderContext;

/**
 * Base of the camera's passes (the passes of {@link PassHost}): a render pass that also reads the
 * drawer's rotation and what {@link DetectPass} last found in the preview.
 */
public abstract class BaseFilter extends app.filter.round.BaseFilter {

    public BaseFilter(RenderContext renderContext) {
        super(renderContext);
    }

    /**
     * The rotation of the frame being drawn (the drawer's pass state).
     */
    public RotationMatrix getTransform() {
        return ((PassHost) renderer).getPassState();
    }

    /**
     * Faces of the last detected frame: the face count at [0], then each face's box and landmarks
     * in -1..1; null while none was found.
     */
    public float[] getFaceData() {
        return DetectData.faceInfo.faceInfo;
    }

    public FaceResult getFaceResult() {
        return DetectData.faceInfo.faceArr;
    }

    /**
     * Body key points of the last detected frame: the person count at [0], then the points.
     */
    public float[] getBodyLandmarks() {
        return DetectData.bodyInfo.bodyInfo;
    }
}
