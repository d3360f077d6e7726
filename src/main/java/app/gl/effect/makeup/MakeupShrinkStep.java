/*
 * Warps a texture locally for the current detected face, running one warp pass per auto-shrink
 * entry. Each pass copies that entry's target face points and builds a triangle mesh from them. It
 * then renders the current texture through the mesh into a new texture and releases the previous
 * one, so each entry's result feeds the next. The mesh filter is created on first use and freed in
 * onRelease.
 */
package app.gl.effect.makeup;

import com.weltetec.xt.bean.cosmetic.MakeupShrinkBean;
import com.weltetec.xt.detect.DetectData;
import com.weltetec.xt.model.image.RoundShrinkInfo;

import app.face.landmark2.FaceTemplateData;
import app.face.landmark2.ShrinkMath;
import app.gl.model.GlTexture;
import app.gl.model.TextureManager;
import app.filter2.ShrinkFilter;
import app.gl.draw.TextureQuadProgram;
import app.render.pipeline.RenderContext;
import app.filter.round.BaseFilter;
import app.util.FaceRectUtils;

import java.util.List;

/**
 * 美妆 子效果- 局部形变效果
 */
public class MakeupShrinkStep extends BaseFilter {

  /**
   * Released and nulled only in onRelease.
   */
  public TextureQuadProgram textureProgram;

  public TextureManager textureManager;
  public ShrinkFilter warpMesh;

  //形变相关数据
  public MakeupShrinkBean shrinkBean;
  public int pointCount;

  public MakeupShrinkStep(RenderContext renderContext) {
    super(renderContext);
  }

  @Override
  public void onRelease() {
    super.onRelease();
    if (warpMesh != null) {
      warpMesh.release();
      warpMesh = null;
    }
    if (textureProgram != null) {
      textureProgram.releaseProgram();
      textureProgram = null;
    }
  }

  /**
   * 应用 局部形变 美妆效果
   */
  public GlTexture applyShrink(GlTexture input) {
    // The retain lets every return path hand back a texture the caller owns, even when no warp
    // runs. Releasing srcTexture after the first pass balances this retain rather than the
    // caller's own reference.
    GlTexture srcTexture = input.retain();
    if (shrinkBean == null || shrinkBean.autoShrinks == null || shrinkBean.autoShrinks.size() == 0) {
      return srcTexture;
    }
    int width = input.width();
    int height = input.height();

    float[] facePoints = new float[212];
    float[] tempRect = new float[4];

    List<RoundShrinkInfo.AutoShrink> autoInfos = shrinkBean.getAutoInfos();
    float[] oneFaceFp = DetectData.faceData.get(DetectData.currentIndex);

    for (RoundShrinkInfo.AutoShrink shrink : autoInfos) {
      //判空和copy 然后获得Template类
      if (oneFaceFp == null) {
        // oneFaceFp does not change inside the loop, so a null value returns on the first
        // iteration with the retained input untouched.
        return srcTexture;
      }
      boolean isCopySuccess = FaceRectUtils.copyFacePoints(oneFaceFp, shrink.targetIndex, facePoints, tempRect);
      if (!isCopySuccess) {
        continue;
      }
      FaceTemplateData templateData = ShrinkMath.buildTemplate(facePoints, width, height,
              shrink.size, shrink.offsetV, shrink.offsetH);

      if (warpMesh == null) {
        // Created lazily, reused across calls, and freed in onRelease.
        warpMesh = new ShrinkFilter();
      }

      warpMesh.setVertices(templateData.getYCoords());
      warpMesh.setTexCoords(templateData.getXCoords());
      warpMesh.setIndices(templateData.getTriangles());
      GlTexture dstTexture = textureManager.createTextureSized(width, height);
      textureManager.bindOutput(dstTexture);
      warpMesh.draw(srcTexture.id(), width, height);
      textureManager.unbindFramebuffer();

      // The old source is released only after the draw into dstTexture has read it. For example,
      // with three usable entries three textures are created, and the retained input and the first
      // two of them are released.
      srcTexture.release();
      srcTexture = dstTexture;
    }

    return srcTexture;
  }
}
