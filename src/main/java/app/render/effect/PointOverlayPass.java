/*
 * Draws tracking keypoints over the frame for debugging. With logging enabled it draws face
 * landmarks in red and eye points in green, and with mock mode enabled it draws body points in
 * blue. The points go straight onto the retained input texture rather than a copy, so the returned
 * reference shows the overlay.
 */
package app.render.effect;

import android.graphics.Color;

import app.filter2.shape.ColorShapeRenderer;
import app.gl.GlUtil;
import app.gl.model.GlTexture;
import app.gl.model.TextureManager;
import app.pose.BodyKeypoints;
import app.pose.EyeKeypoints;
import app.pose.FaceData;
import app.pose.FaceResult;
import app.prefs.DebugConfig;
import app.render.pipeline.RenderContext;
import app.video.detect.VideoDataCache;

/**
 * 关键点调试覆盖 Pass (红: 人脸, 绿: 眼睛, 蓝: 身体)
 */
public class PointOverlayPass extends EditDrawerBase {

    public final ColorShapeRenderer shapeRenderer = new ColorShapeRenderer();
    public final TextureManager textureManager;

    public PointOverlayPass(RenderContext ctx) {
        super(ctx);
        this.textureManager = ctx.getTextureManager();
    }

    @Override
    public GlTexture process(GlTexture input, int srcFrame, int dstFrame) {
        GlTexture result = input.retain();

        if (DebugConfig.isLogEnabled()) {
            // 绘制人脸关键点 (红色)
            FaceResult faceResult = getFaceAt(timeUs);
            // Each group binds the texture as output only when it has points, and unbinds after
            // its draws.
            if (faceResult.faceCount > 0) {
                textureManager.bindOutput(result);
                for (FaceData face : faceResult.faces) {
                    shapeRenderer.setColor(Color.RED);
                    shapeRenderer.draw(face.landmarks, GlUtil.flipYMatrix);
                }
                textureManager.unbindFramebuffer();
            }

            // 绘制眼睛关键点 (绿色)
            VideoDataCache cache = VideoDataCache.getInstance();
            EyeKeypoints eye = cache.getEyeOrDefault(timeUs);
            if (eye.eyeCount > 0) {
                textureManager.bindOutput(result);
                // One array is reused for all eyes and is handed to getEye for each index before
                // that eye is drawn.
                float[] points = new float[80];
                for (int i = 0; i < eye.eyeCount; ++i) {
                    eye.getEye(i, points);
                    shapeRenderer.setColor(Color.GREEN);
                    shapeRenderer.draw(points, GlUtil.flipYMatrix);
                }
                textureManager.unbindFramebuffer();
            }
        }

        // 绘制身体关键点 (蓝色)
        if (DebugConfig.isMockEnabled()) {
            BodyKeypoints body = VideoDataCache.getInstance().getBodyOrDefault(timeUs);
            if (body.pointCount > 0) {
                textureManager.bindOutput(result);
                float[] points = new float[34];
                for (int i = 0; i < body.pointCount; ++i) {
                    body.getBody(i, points);
                    shapeRenderer.setColor(Color.BLUE);
                    shapeRenderer.draw(points, GlUtil.flipYMatrix);
                }
                textureManager.unbindFramebuffer();
            }
        }

        return result;
    }

    @Override
    public void onRelease() {
        super.onRelease();
        // Releases the shape renderer's resources after the base pass releases its own.
        shapeRenderer.release();
    }
}
