/*
 * Applies an exposure pass to a frame and then, for each detected face, a face-aligned detail
 * pass, returning a texture the caller owns. When the flag set through setEnabledAsync is on,
 * process reads the input texture back to CPU bytes with readTextureBytes and hands them to face
 * detection. It then renders the exposure pass into a pooled texture and chains one
 * EyeDetailFilter pass per face, each pass consuming the previous output. The constructor calls
 * onInit to build the filters, onRelease frees them, and framebufferCache comes from the renderer
 * and is shared with the blend pass.
 */
package gl.effect.shader;

import face.detect.FaceDetectManager;
import app.gl.GlUtil;
import app.gl.model.GlTexture;
import app.gl.model.TextureManager;
import app.filter2.ShowFilter;
import app.eye.retouch.EyeDetailFilter;
import filter.render.pass.ExposureFilter;
import app.face.contour.FaceAlignUtil;
import app.beauty.face2.QuadFilter;
import app.render.pipeline.RenderContext;
import app.render.pipeline.RenderPass;
import app.util.FaceRectUtils;

import java.nio.ByteBuffer;

public class AnimatedPixelFilter extends RenderPass {

    public ShowFilter imageRenderer;// 将纹理绘制到当前绑定的帧缓冲
    public QuadFilter transformParams;// 人脸校准后的顶点、纹理坐标和索引
    public EyeDetailFilter blendFilter;
    public TextureManager framebufferCache;//不同着色器执行完毕后用来缓存 中间渲染结果
    public ExposureFilter transformFilter;// 曝光 处理
    /**
     * Read by process on each frame; changed only through setEnabledAsync, which posts the write
     * with postToWorker rather than setting it directly.
     */
    public boolean enabled = false;

    public AnimatedPixelFilter(RenderContext context) {
        super(context);
        onInit();
    }

    private void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public GlTexture process(GlTexture input, int width, int height) {
        if (!enabled) {
            // The disabled path still hands back a retained reference, so the caller releases the
            // result the same way in both branches.
            return input.retain();
        }
        // Keeps the input alive for the readback and the exposure draw; balanced by the release
        // after unbindFramebuffer.
        input.retain();
        byte[] pixels = readTextureBytes(input.getTextureId(), width, height);
        float[] faceRects = FaceDetectManager.detectFaceBoxes(pixels, width, height);//获取人脸轮廓
        FaceDetectManager.refineFaceRects(input.getTextureId(), width, height, faceRects);//修正人脸轮廓

        //图像的 中间渲染结果 的纹理
        GlTexture output = framebufferCache.createTextureSized(width, height);
        framebufferCache.bindOutput(output);// 每个中间处理结果都可以作为最终显示纹理，需要绑定纹理到到FBO，
        transformFilter.setExposureRange(0.6f, -0.4f, 0.4f);
        transformFilter.drawQuad(input.getTextureId());
        framebufferCache.unbindFramebuffer();//转至 屏幕坐标系
        input.release();
        // Reused for one face at a time: 106 landmark points as x,y pairs (212 floats) and a
        // 4-float face box, both refilled by copyFacePoints on each pass.
        float[] points = new float[106 * 2];
        float[] face = new float[4];
        if(faceRects!=null && faceRects.length > 0){
            // The first element holds the face count; zero or a negative value skips the loop,
            // while faceRects[0] = 2 runs two passes.
            int count = faceRects[0] > 0 ? (int)faceRects[0] : 0;//默认0
            for (int j = 0; j < count; j++) {// 遍历多张人脸
                if(FaceRectUtils.copyFacePoints(faceRects,j,points,face))
                {
                    FaceAlignUtil.AlignResult alignResult = FaceAlignUtil.align(points,face,width,height);//人脸校准
                    transformParams.setPositionCoords(alignResult.positionCoords);
                    transformParams.setTexCoords(alignResult.texCoords);
                    transformParams.setIndices(alignResult.indices);
                    blendFilter.setMaskBlend(transformParams);
                    blendFilter.setFramebufferPool(framebufferCache);
                    blendFilter.resetDetailTexture();
                    // Each pass reads the previous result and renders into a new texture, so the
                    // old output is released right away and replaced; with two faces, both the
                    // exposure texture and the first pass's texture are released by the end.
                    GlTexture newOutput = blendFilter.process(output, width, height, 0.2f);
                    output.release();
                    output = newOutput;
                }
            }
        }

        return output;
    }

    @Override
    public void onInit() {
        super.onInit();
        // Uses the renderer's pooled textures, so intermediate results here and in the blend pass
        // come from one cache.
        framebufferCache = renderer.getTextureManager();
        // The null checks stop a repeated onInit from replacing filters that already exist.
        if (transformFilter == null) {
            transformFilter = new ExposureFilter();
        }
        if (blendFilter == null) {
            blendFilter = new EyeDetailFilter();
        }
        if (transformParams == null) {
            transformParams = new QuadFilter();
        }
        if (imageRenderer == null) {
            imageRenderer = new ShowFilter();
        }
    }

    @Override
    public void onRelease() {
        super.onRelease();
        if (transformParams != null) {
            transformParams.release();
            transformParams = null;
        }
        if (blendFilter != null) {
            blendFilter.release();
            blendFilter = null;
        }
        if (transformFilter != null) {
            transformFilter.release();
            transformFilter = null;
        }
        if (imageRenderer != null) {
            imageRenderer.release();
            imageRenderer = null;
        }
    }

    //读取 Texture 的每个像素的颜色值
    public final byte[] readTextureBytes(int texId, int width, int height) {
        // Renders the source through a Y-flip matrix into a temporary pooled texture, so the
        // readback below reads that texture while its framebuffer is bound; the texture is
        // released once read.
        GlTexture output = framebufferCache.createTextureSized(width, height);
        framebufferCache.bindOutput(output);// 每个中间处理结果都可以作为最终显示纹理，需要绑定纹理到到FBO，
        imageRenderer.draw(texId, GlUtil.flipYMatrix, null);// 将 Texture 渲染到上述纹理
        ByteBuffer buffer = GlUtil.readPixelsDirect(0, 0, width, height);// 渲染完毕后，读取像素
        framebufferCache.unbindFramebuffer();//转至 屏幕坐标系
        output.release();
        // Four bytes per pixel, so 1080 x 1920 gives 8,294,400 bytes; buffer.get throws
        // BufferUnderflowException if the buffer holds fewer bytes.
        byte[] pixels = new byte[width * height * 4]; //读取源纹理的像素
        buffer.get(pixels);
        return pixels;
    }

    public void setEnabledAsync(final boolean flag) {
        postToWorker(() -> setEnabled(flag));
    }
}
