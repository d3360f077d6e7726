/*
 * Applies a mesh warp, on the GL thread, to each face that has an active shrink edit at the
 * current time. process reads the face contour data and the edit infos for timeUs. For each edit
 * whose target face can be copied, it builds a template mesh, loads it into the shared mesh filter
 * and draws the current texture into a fresh offscreen texture, so several edits chain one after
 * another. setEnabled posts to the GL thread, where prepare creates the filter before enabled is
 * read. Every path returns a texture that the caller must release.
 */
package app.render.effect;

import app.gl.GlResources;
import com.weltetec.xt.model.video.SegmentPool;
import com.weltetec.xt.model.video.ShrinkEditInfo;

import app.face.landmark2.FaceTemplateData;
import app.face.landmark2.ShrinkMath;
import app.gl.model.GlTexture;
import app.gl.model.TextureManager;
import app.gl.draw.TextureQuadProgram;
import app.render.pipeline.RenderContext;
import app.util.FaceRectUtils;

import java.util.ArrayList;
import java.util.List;

public class ShrinkFilter extends EditDrawerBase {

    public app.filter2.ShrinkFilter glFilter;
    public TextureQuadProgram renderHelper;
    public TextureManager offscreen;
    public boolean enabled;

    /**
     * Scratch list that process and hasEditInfo refill for timeUs, so its contents reflect only
     * the most recent call.
     */
    public List<ShrinkEditInfo> editInfos = new ArrayList<>(3);

    public ShrinkFilter(RenderContext context) {
        super(context);
    }

    private void applyEnabled(boolean enabled) {
        this.enabled = enabled;
        prepare();
    }

    public void setEnabled(boolean enabled) {
        postToGlThread(() -> applyEnabled(enabled));
    }

    @Override
    public GlTexture process(GlTexture textureIn, int width, int height) {
        if (!enabled) {
            // A passed-through frame still gets an extra reference, so the caller releases exactly
            // one texture on every path.
            return textureIn.retain();
        }

        float[] landmarkData = getFaceContours(timeUs);
        // When the contour data is null or its first value is below 1, the frame is returned
        // unchanged.
        if (landmarkData == null || landmarkData[0] < 1f) {
            return textureIn.retain();
        }

        SegmentPool.getInstance().getShrinkEditInfo(editInfos, timeUs);
        if (editInfos.isEmpty()) {
            return textureIn.retain();
        }

        GlTexture currentTexture = textureIn.retain();
        // Scratch buffers are reused for every edit; copyFacePoints fills them for the edit's
        // target face, and a false result skips that edit.
        float[] tempPoints = new float[212];
        float[] tempRect = new float[4];
        for (ShrinkEditInfo editInfo : editInfos) {
            if (!FaceRectUtils.copyFacePoints(landmarkData, editInfo.targetIndex, tempPoints, tempRect)) {
                continue;
            }

            FaceTemplateData faceTemplateData = ShrinkMath.buildTemplate(tempPoints, width, height,
                    editInfo.size, editInfo.offsetV, editInfo.offsetH);

            glFilter.setVertices(faceTemplateData.getYCoords());
            glFilter.setTexCoords(faceTemplateData.getXCoords());
            glFilter.setIndices(faceTemplateData.getTriangles());

            // With two edits, the retained input is drawn into result A and released, then A is
            // drawn into result B and released, so only B is still owned.
            GlTexture resultTexture = offscreen.createTextureSized(width, height);
            offscreen.bindOutput(resultTexture);

            glFilter.draw(currentTexture.getId(), width, height);

            offscreen.unbindFramebuffer();
            currentTexture.release();
            currentTexture = resultTexture;
        }

        return currentTexture;
    }

    @Override
    public void onRelease() {
        super.onRelease();
        // The registry may hold a filter that another drawer registered, so it is freed only when
        // this drawer is the owner.
        if (glFilter != null) {
            Object owner = GlResources.getOwner(glFilter);
            if (owner == this) {
                GlResources.unregister(glFilter);
                glFilter.release();
                glFilter = null;
            }
        }
        if (renderHelper != null) {
            renderHelper.releaseProgram();
            renderHelper = null;
        }
    }

    public void prepare() {
        if (glFilter != null) {
            return;
        }

        // the mesh filter is shared through the registry; only the registering drawer releases it
        glFilter = GlResources.get(app.filter2.ShrinkFilter.class);
        if (glFilter == null) {
            glFilter = new app.filter2.ShrinkFilter();
            GlResources.register(glFilter, this);
        }

        renderHelper = new TextureQuadProgram();
        offscreen = GlResources.getTextureManager();
    }

    public boolean hasEditInfo() {
        SegmentPool.getInstance().getShrinkEditInfo(editInfos, timeUs);
        return !editInfos.isEmpty();
    }
}
