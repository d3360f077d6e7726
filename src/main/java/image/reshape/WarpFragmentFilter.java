/*
 * Applies the warp per fragment: it draws one full-screen quad whose fragment shader samples the
 * source image and the warp map, instead of displacing a mesh. Strokes, rotation and aspect ratio
 * follow the same path as in MeshWarpFilter. Parameters go to the shared WarpCoordinateGenerator,
 * refreshOutput renders the accumulated map and copies it into warpBuffer, and drawWithTexture
 * samples that copy on unit 1. The constructor already issues GL calls, so a current GL context is
 * required.
 */
package image.reshape;

import android.graphics.PointF;
import android.opengl.GLES20;

import app.config.DevicePerformance;
import app.gl.GlUtil;
import app.gl.TextureFramebuffer;

import java.nio.Buffer;

public class WarpFragmentFilter extends WarpFilterBase {

    /**
     * Warp-map texels per side: 512 when DevicePerformance.isTierOne(), otherwise 1024, which is
     * 1048576 texels.
     */
    public static final int gridSize = DevicePerformance.isTierOne() ? 512 : 1024;

    public WarpCoordinateGenerator coordGenerator;
    public TextureFramebuffer warpBuffer;
    public ShaderProgram warpProgram;
    public long lastTouchTime = 0;
    public int outputTexture = -1;
    public int[] gridDims;

    public WarpFragmentFilter() {
        super(
                "precision highp float;\nattribute vec4 position;\nattribute vec2 aTextureCoord;\nvarying vec2 textureCoordinate;\nuniform mat4 vertexMatrix;\nuniform mat4 textureMatrix;\nvoid main()\n{\n    gl_Position = vertexMatrix * position;\n    textureCoordinate = (textureMatrix * vec4(aTextureCoord, 0.0, 1.0)).xy;}",
                GlUtil.getShaderString("shader/reshape/reshape_warping_fs.glsl"), true);
        this.gridDims = new int[]{gridSize, gridSize};
        // The generator shares gridDims and must exist before refreshOutput renders the initial
        // map.
        this.coordGenerator = new WarpCoordinateGenerator(this.gridDims);
        refreshOutput();
    }

    @Override
    public void setWarpTexture(byte[] bytes) {
        this.coordGenerator.uploadTexture(bytes);
        this.coordGenerator.resetState();
        refreshOutput();
    }

    @Override
    public void applyPushStroke(PointF startPoint, PointF endPoint, float radius) {
        long now = System.currentTimeMillis();
        // Push calls arriving within 10 ms of the last accepted one are dropped.
        if (now - this.lastTouchTime < 10) {
            return;
        }
        this.lastTouchTime = now;
        // The radius grows by 1.2, e.g. 40 becomes 48.
        this.coordGenerator.setPush(startPoint, endPoint, (float) (radius * 1.2d));
        refreshOutput();
    }

    @Override
    public void applySmoothStroke(PointF startPoint, PointF endPoint, float radius) {
        // Smooth doubles the radius with degree 0.3; shrink below uses 0.15.
        this.coordGenerator.setSmooth(startPoint, endPoint, 2.0f * radius, 0.3f);
        refreshOutput();
    }

    public final void refreshOutput() {
        if (this.warpBuffer == null) {
            this.warpBuffer = new TextureFramebuffer(false);
        }
        if (this.warpProgram == null) {
            this.warpProgram = new ShaderProgram();
        }
        this.outputTexture = this.coordGenerator.renderToOutput();
        this.warpBuffer.setup(gridDims[0], gridDims[1]);
        // Null matrices become identity inside ShaderProgram.
        this.warpProgram.draw(null, null, this.outputTexture);
        this.warpBuffer.restoreFramebuffer();
        // outputTexture now names warpBuffer's copy rather than the generator's ping-pong texture.
        this.outputTexture = this.warpBuffer.getTextureId();
    }

    @Override
    public void release() {
        super.release();
        if (this.coordGenerator != null) {
            this.coordGenerator.release();
            this.coordGenerator = null;
        }
        if (this.outputTexture != -1) {
            this.outputTexture = -1;
        }
        if (this.warpProgram != null) {
            this.warpProgram.release();
            this.warpProgram = null;
        }
        if (this.warpBuffer != null) {
            this.warpBuffer.release();
            this.warpBuffer = null;
        }
    }

    @Override
    public void applyShrinkStroke(PointF startPoint, PointF endPoint, float radius) {
        this.coordGenerator.setSmooth(startPoint, endPoint, 2.0f * radius, 0.15f);
        refreshOutput();
    }

    @Override
    public void drawWithTexture(int texId) {
        GLES20.glUseProgram(this.program);
        // The source goes on unit 0 and the map on unit 1.
        bindTexture("inputImageTexture", texId, 0);
        bindTexture("inputImageTexture2", this.outputTexture, 1);
        // Unlike the mesh filter's vec2, verticeSize here is one float, e.g. 1024.0.
        setUniform("verticeSize", "1f", (float) gridSize);
        ((Buffer) this.textureMatrixBuffer).position(0);
        GLES20.glUniformMatrix4fv(this.vertexMatrixLocation, 1, false, this.textureMatrixBuffer);
        ((Buffer) this.vertexMatrixBuffer).position(0);
        GLES20.glUniformMatrix4fv(this.textureMatrixLocation, 1, false, this.vertexMatrixBuffer);
        ((Buffer) this.vertexBuffer).position(0);
        // A stride of 8 bytes is two floats per vertex; the buffer's position was reset to 0 just
        // before.
        GLES20.glVertexAttribPointer(this.positionLocation, 2, GLES20.GL_FLOAT, false, 8, this.vertexBuffer);
        ((Buffer) this.texCoordBuffer).position(0);
        GLES20.glVertexAttribPointer(this.texCoordLocation, 2, GLES20.GL_FLOAT, false, 8, this.texCoordBuffer);
        GLES20.glEnableVertexAttribArray(this.positionLocation);
        GLES20.glEnableVertexAttribArray(this.texCoordLocation);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisableVertexAttribArray(this.positionLocation);
        GLES20.glDisableVertexAttribArray(this.texCoordLocation);
        GLES20.glUseProgram(0);
    }

    @Override
    public byte[] readWarpedBytes() {
        // Returns the generator's map at gridSize × gridSize, not the warped image.
        return this.coordGenerator.readPixels();
    }

    @Override
    public void applyRotate(PointF center, float scale, float radius) {
        this.coordGenerator.setRotate(center, scale, radius);
        refreshOutput();
    }

    @Override
    public void setAspectRatio(int[] dims) {
        // Width over height, e.g. {1080, 1920} gives 0.5625.
        float ratio = ((float) dims[0]) * 1.0f / ((float) dims[1]);
        this.coordGenerator.setRatio(ratio);
        refreshOutput();
    }
}
