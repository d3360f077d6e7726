/*
 * Shrinks the head of each detected face by warping the frame with a triangle mesh built from its
 * landmarks. setEnabled posts to the worker, where ensureResources creates the filter objects on
 * first use before the flag is set. process passes frames through, retained, unless the pass is
 * enabled, the shrink size is nonzero and faces are present. Each face is drawn into a new
 * full-size texture, so several faces are applied one after another.
 */
package app.camera.drawer;

import app.gl.GlResources;
import com.weltetec.xt.model.camera.FaceRetouchInfo;

import app.render.pipeline.RenderContext;
import app.face.landmark2.FaceTemplateData;
import app.face.landmark2.ShrinkMath;
import app.filter2.ShrinkFilter;
import app.gl.draw.TextureQuadProgram;
import app.gl.model.GlTexture;
import app.gl.model.TextureManager;
import app.util.FaceRectUtils;
import app.util.GeometryUtil;

public class ShrinkHeadPass extends BaseFilter {

    public boolean shrinkEnabled;
    public ShrinkFilter shrinkFilter;
    public TextureQuadProgram shrinkHeadHelper;
    public TextureManager shrinkTarget;

    public FaceRetouchInfo shrinkInfo;

    public ShrinkHeadPass(RenderContext renderContext) {
        super(renderContext);
    }

    public void ensureResources() {
        if (shrinkFilter == null) {
            shrinkFilter = new ShrinkFilter();
        }
        if (shrinkHeadHelper == null) {
            shrinkHeadHelper = new TextureQuadProgram();
        }
        // Fetched again on every call, unlike the filter objects, which are kept once made.
        shrinkTarget = GlResources.getTextureManager();
    }

    public void setRetouchInfo(FaceRetouchInfo retouchInfo) {
        this.shrinkInfo = retouchInfo;
    }

    public void setEnabled(final boolean enabled) {
        postToWorker(() -> applyEnabled(enabled));
    }

    public void applyEnabled(boolean enabled) {
        ensureResources();
        this.shrinkEnabled = enabled;
    }

    @Override
    public GlTexture process(GlTexture input, int width, int height) {
        GlTexture result = input.retain();
        if (!shrinkEnabled) {
            return result;
        }
        FaceRetouchInfo info = shrinkInfo;
        // A shrink size equal to zero, by GeometryUtil's comparison, leaves the frame unchanged.
        if (info == null || GeometryUtil.isEqual(info.getShrinkHeadSize(), 0f)) {
            return result;
        }
        float[] faces = getFaceData();
        if (faces == null || faces[0] <= 0) {
            return result;
        }

        // Scratch arrays filled by copyFacePoints one face at a time; faces for which it returns
        // false are skipped.
        float[] facePoints = new float[212];
        float[] bounds = new float[4];
        int faceCount = (int) faces[0];
        for (int index = 0; index < faceCount; index++) {
            if (FaceRectUtils.copyFacePoints(faces, index, facePoints, bounds)) {
                // Vertices, texture coordinates and triangle indices are rebuilt for each face
                // from its points, the frame size and the shrink size.
                FaceTemplateData templateData = ShrinkMath.buildTemplate(facePoints, width, height, shrinkInfo.getShrinkHeadSize(), 0.0f, 0.0f);
                shrinkFilter.setVertices(templateData.getYCoords());
                shrinkFilter.setTexCoords(templateData.getXCoords());
                shrinkFilter.setIndices(templateData.getTriangles());
                GlTexture target = shrinkTarget.createTextureSized(width, height);
                shrinkTarget.bindOutput(target);
                shrinkFilter.draw(result.getTextureId(), width, height);
                shrinkTarget.unbindFramebuffer();
                // Releases the previous stage, which on the first face is the retained input, once
                // its replacement has been drawn.
                result.release();
                result = target;
            }
        }
        return result;
    }

    @Override
    public void onRelease() {
        super.onRelease();
        if (shrinkFilter != null) {
            shrinkFilter.release();
            shrinkFilter = null;
        }
        if (shrinkHeadHelper != null) {
            shrinkHeadHelper.releaseProgram();
            shrinkHeadHelper = null;
        }
        if (shrinkTarget != null) {
            shrinkTarget.releasePool();
            shrinkTarget = null;
        }
    }
}
