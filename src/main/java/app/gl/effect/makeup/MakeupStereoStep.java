package app.gl.effect.makeup;

import com.weltetec.xt.bean.cosmetic.MakeupStereoBean;
import com.weltetec.xt.detect.DetectData;
import com.weltetec.xt.model.image.RoundStereoInfo;

import app.gl.GlUtil;
import app.gl.model.GlTexture;
import app.gl.model.TextureManager;
import app.face.contour.FaceAlignUtil;
import app.beauty.face2.QuadFilter;
import app.filter.stereo.StereoFilter;
import app.render.pipeline.RenderContext;
import app.filter.round.BaseFilter;
import app.util.FaceRectUtils;
import app.util.GeometryUtil;

import java.util.List;

/**
 * 美妆 子效果- 立体效果
 */
public class MakeupStereoStep extends BaseFilter {

  public int faceIndex;
  public TextureManager textureManager;

  //立体相关的数据
  public MakeupStereoBean stereoBean;
  public StereoFilter makeupRenderer;
  /**
   * Warps mask textures onto the face mesh. Both filters are created lazily and freed in onRelease.
   */
  public QuadFilter stereoEffect;

  public MakeupStereoStep(RenderContext renderContext) {
    super(renderContext);
  }

  @Override
  public void onRelease() {
    super.onRelease();
    if (makeupRenderer != null) {
      makeupRenderer.release();
      makeupRenderer = null;
    }
    if (stereoEffect != null) {
      stereoEffect.release();
      stereoEffect = null;
    }
  }

  /**
   * 应用 立体 美妆效果
   */
  public GlTexture applyStereo(GlTexture input) {
    // Retained once. Every return hands the caller exactly one reference, which the caller must
    // release.
    GlTexture sourceTexture = input.retain();
    if (stereoBean == null || stereoBean.personStereos == null || stereoBean.personStereos.size() == 0) {
      return sourceTexture;
    }
    int width = input.width();
    int height = input.height();

    float[] facePoints = new float[212];
    float[] tempRect = new float[4];

    List<RoundStereoInfo.PersonStereo> autoInfos = stereoBean.getPersonStereos();
    float[] oneFaceFp = DetectData.faceData.get(DetectData.currentIndex);

    // A first value of 0 or less counts as no face, and the input is returned unchanged.
    if (oneFaceFp == null || oneFaceFp[0] <= 0f) {
      return sourceTexture;
    }

    if (stereoEffect == null) {
      stereoEffect = new QuadFilter();
    }
    if (makeupRenderer == null) {
      makeupRenderer = new StereoFilter();
    }
    // For each entry, regions apply in a fixed order: brow, cheek, forehead, jaw, mouth, nose,
    // using mask indexes 0–5. Each region's output is the next region's input.
    for (RoundStereoInfo.PersonStereo personStereo : autoInfos) {
      //判空和copy 然后获得Template类
      boolean isCopySuccess = FaceRectUtils.copyFacePoints(oneFaceFp, personStereo.targetIndex, facePoints, tempRect);
      if (!isCopySuccess) {
        continue;
      }

      // Alignment depends only on facePoints and tempRect, which this entry's copyFacePoints call
      // just filled.
      FaceAlignUtil.AlignResult alignResult = FaceAlignUtil.align(facePoints,
              tempRect, width, height);

      //步骤1 设置顶点和纹理坐标
      stereoEffect.setPositionCoords(alignResult.positionCoords);
      stereoEffect.setTexCoords(alignResult.texCoords);
      stereoEffect.setIndices(alignResult.indices);

      //步骤2 根据强度应用到不同部位
      if (personStereo.browIntensity > 0f) {
        int maskTexture = makeupRenderer.getMaskTexture(0);
        GlTexture warpedMask = textureManager.createTextureSized(width, height);
        textureManager.bindOutput(warpedMask);
        // Renders the region mask, warped onto the face mesh and flipped vertically by
        // flipYMatrix, into warpedMask.
        stereoEffect.draw(maskTexture, GlUtil.flipYMatrix);
        textureManager.unbindFramebuffer();

        GlTexture blended = textureManager.createTextureSized(width, height);
        textureManager.bindOutput(blended);
        // Blends the current image with the warped mask at the region intensity, writing into
        // blended.
        makeupRenderer.apply(sourceTexture.id(), warpedMask.id(), personStereo.browIntensity);
        textureManager.unbindFramebuffer();
        //释放旧纹理，结果作为下一步的输入
        sourceTexture.release();
        // Both inputs are released only after apply has finished reading them. blended then becomes
        // the only live result.
        warpedMask.release();
        sourceTexture = blended;
      }
      if (personStereo.cheekIntensity > 0f) {
        int maskTexture = makeupRenderer.getMaskTexture(1);
        GlTexture warpedMask = textureManager.createTextureSized(width, height);
        textureManager.bindOutput(warpedMask);
        stereoEffect.draw(maskTexture, GlUtil.flipYMatrix);
        textureManager.unbindFramebuffer();

        GlTexture blended = textureManager.createTextureSized(width, height);
        textureManager.bindOutput(blended);
        makeupRenderer.apply(sourceTexture.id(), warpedMask.id(), personStereo.cheekIntensity);
        textureManager.unbindFramebuffer();

        sourceTexture.release();
        // Both inputs are released only after apply has finished reading them. blended then becomes
        // the only live result.
        warpedMask.release();
        sourceTexture = blended;
      }
      if (personStereo.foreheadIntensity > 0f) {
        int maskTexture = makeupRenderer.getMaskTexture(2);
        GlTexture warpedMask = textureManager.createTextureSized(width, height);
        textureManager.bindOutput(warpedMask);
        stereoEffect.draw(maskTexture, GlUtil.flipYMatrix);
        textureManager.unbindFramebuffer();

        GlTexture blended = textureManager.createTextureSized(width, height);
        textureManager.bindOutput(blended);
        makeupRenderer.apply(sourceTexture.id(), warpedMask.id(), personStereo.foreheadIntensity);
        textureManager.unbindFramebuffer();

        sourceTexture.release();
        // Both inputs are released only after apply has finished reading them. blended then becomes
        // the only live result.
        warpedMask.release();
        sourceTexture = blended;
      }
      if (personStereo.jawIntensity > 0f) {
        int maskTexture = makeupRenderer.getMaskTexture(3);
        GlTexture warpedMask = textureManager.createTextureSized(width, height);
        textureManager.bindOutput(warpedMask);
        stereoEffect.draw(maskTexture, GlUtil.flipYMatrix);
        textureManager.unbindFramebuffer();

        GlTexture blended = textureManager.createTextureSized(width, height);
        textureManager.bindOutput(blended);
        makeupRenderer.apply(sourceTexture.id(), warpedMask.id(), personStereo.jawIntensity);
        textureManager.unbindFramebuffer();

        sourceTexture.release();
        // Both inputs are released only after apply has finished reading them. blended then becomes
        // the only live result.
        warpedMask.release();
        sourceTexture = blended;
      }
      if (personStereo.mouthIntensity > 0f) {
        int maskTexture = makeupRenderer.getMaskTexture(4);
        GlTexture warpedMask = textureManager.createTextureSized(width, height);
        textureManager.bindOutput(warpedMask);
        stereoEffect.draw(maskTexture, GlUtil.flipYMatrix);
        textureManager.unbindFramebuffer();

        GlTexture blended = textureManager.createTextureSized(width, height);
        textureManager.bindOutput(blended);
        makeupRenderer.apply(sourceTexture.id(), warpedMask.id(), personStereo.mouthIntensity);
        textureManager.unbindFramebuffer();

        sourceTexture.release();
        // Both inputs are released only after apply has finished reading them. blended then becomes
        // the only live result.
        warpedMask.release();
        sourceTexture = blended;
      }
      if (personStereo.noseIntensity > 0f) {
        int maskTexture = makeupRenderer.getMaskTexture(5);
        GlTexture warpedMask = textureManager.createTextureSized(width, height);
        textureManager.bindOutput(warpedMask);
        stereoEffect.draw(maskTexture, GlUtil.flipYMatrix);
        textureManager.unbindFramebuffer();

        GlTexture blended = textureManager.createTextureSized(width, height);
        textureManager.bindOutput(blended);
        makeupRenderer.apply(sourceTexture.id(), warpedMask.id(), personStereo.noseIntensity);
        textureManager.unbindFramebuffer();

        sourceTexture.release();
        // Both inputs are released only after apply has finished reading them. blended then becomes
        // the only live result.
        warpedMask.release();
        sourceTexture = blended;
      }
    }
    return sourceTexture;
  }

  /**
   * Changes the bean it is given. Each non-null entry whose oneKeyIntensity is not equal to 0 by
   * GeometryUtil.isEqual gets every region intensity overwritten with that value.
   */
  public void setStereoBean(MakeupStereoBean stereoBean) {
    this.stereoBean = stereoBean;
    if (this.stereoBean != null && this.stereoBean.personStereos != null) {
      for (RoundStereoInfo.PersonStereo personStereo : this.stereoBean.personStereos) {
        if (personStereo == null || GeometryUtil.isEqual(personStereo.oneKeyIntensity, 0f)) {
          continue;
        }
        personStereo.setAllIntensity(personStereo.oneKeyIntensity);
      }
    }
  }
}
