/*
 * Warps a source image by drawing a gridSize × gridSize vertex mesh. Its vertex shader also
 * receives a warp map, while the inline fragment shader only samples the source at the
 * interpolated textureCoordinate. Stroke, rotate and aspect-ratio calls store parameters in the
 * shared WarpCoordinateGenerator and then call refreshOutput. refreshOutput has the generator
 * render its accumulated map and copies that map through ShaderProgram into warpBuffer, whose
 * texture becomes outputTexture. drawWithTexture binds the source on unit 0 and outputTexture on
 * unit 1, builds mesh positions and triangle indices on first use, and draws them indexed. The
 * constructor already issues GL calls, so a current GL context is needed throughout.
 */
package image.reshape;

import android.graphics.PointF;
import android.opengl.GLES20;

import app.config.DevicePerformance;
import app.gl.GlUtil;
import app.gl.TextureFramebuffer;

import java.nio.Buffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;

public class MeshWarpFilter extends WarpFilterBase {

    /**
     * Vertices per mesh side and texels per warp-map side: 128 when DevicePerformance.isTierOne(),
     * otherwise 257, which gives 256 cells per side and a gridStep of 1/256 = 0.00390625.
     */
    public static final int gridSize = DevicePerformance.isTierOne() ? 128 : 257;
    public static final float gridStep = 1.0f / (gridSize - 1);

    /**
     * Mesh data built on the first draw: gridCoords holds x,y pairs row by row and coordBuffer
     * wraps it, while indices holds six vertex indices per cell and indexBuffer wraps it.
     */
    public FloatBuffer coordBuffer;
    public IntBuffer indexBuffer;
    public int[] indices;
    public int indexCount;
    public float[] gridCoords;

    public WarpCoordinateGenerator coordGenerator;
    public TextureFramebuffer warpBuffer;
    public ShaderProgram warpProgram;
    public long lastTouchTime = 0;
    public int outputTexture = -1;
    public int positionLoc;
    public int sizeLoc;
    public int texLoc, texLoc2;
    /**
     * Passed by reference to the generator as its size, so the warp map it renders has one texel
     * per mesh vertex on each axis.
     */
    public int[] gridDims;

    public MeshWarpFilter() {
        super(
                GlUtil.getShaderString("shader/reshape/reshape_warping_vs.glsl"),
                "precision highp float;\n" +
                        "varying vec2 textureCoordinate;" +
                        "uniform sampler2D inputImageTexture;" +
                        "void main()\n" +
                        "{\n" +
                        "     gl_FragColor = texture2D(inputImageTexture, textureCoordinate);\n" +
                        "}", true);
        gridDims = new int[]{gridSize, gridSize};
        this.coordGenerator = new WarpCoordinateGenerator(gridDims);
        refreshOutput();
        this.positionLoc = GLES20.glGetAttribLocation(this.program, "position");
        this.sizeLoc = GLES20.glGetUniformLocation(this.program, "verticeSize");
        this.texLoc = GLES20.glGetUniformLocation(this.program, "inputImageTexture");
        this.texLoc2 = GLES20.glGetUniformLocation(this.program, "inputImageTexture2");
    }

    @Override
    public void setWarpTexture(byte[] bytes) {
        // The bytes replace the generator's accumulated map, and null discards it; resetState
        // zeroes the stroke parameters so the refresh does not replay the previous stroke on top
        // of the new data.
        this.coordGenerator.uploadTexture(bytes);
        this.coordGenerator.resetState();
        refreshOutput();
    }

    @Override
    public void applyPushStroke(PointF startPoint, PointF endPoint, float radius) {
        long now = System.currentTimeMillis();
        // Push strokes arriving less than 10 ms after the last accepted one are dropped, e.g. last
        // 1000 and now 1007 returns, now 1010 proceeds; only push is throttled.
        if (now - this.lastTouchTime < 10) {
            return;
        }
        this.lastTouchTime = now;
        // The radius is enlarged by 1.2, e.g. 50 becomes 60.
        this.coordGenerator.setPush(startPoint, endPoint, (float) (radius * 1.2d));
        refreshOutput();
    }

    @Override
    public void applySmoothStroke(PointF startPoint, PointF endPoint, float radius) {
        this.coordGenerator.setSmooth(startPoint, endPoint, 2.0f * radius, 0.3f);
        refreshOutput();
    }

    // 为网格区域内每个单元生成两个三角形的索引
    public final void fillIndices(int startRow, int endRow, int startCol, int endCol, int[] outIndex) {
        // Covers cells in rows startRow..endRow-1 and columns startCol..endCol-1; outIndex is a
        // one-element array used as a write cursor shared across calls.
        for (int row = startRow; row < endRow; row++) {
            for (int col = startCol; col < endCol; col++) {
                // Corner vertex indices are row-major; e.g. with gridSize 257, cell (0,0) gives
                // a=0, b=1, c=257, d=258 and the triangles (0,1,257) and (1,257,258).
                int a = (row * gridSize + col);
                int b = (row * gridSize + col + 1);
                int c = ((row + 1) * gridSize + col);
                int d = ((row + 1) * gridSize + col + 1);

                indices[outIndex[0]] = a;
                indices[outIndex[0] + 1] = b;
                indices[outIndex[0] + 2] = c;

                indices[outIndex[0] + 3] = b;
                indices[outIndex[0] + 4] = c;
                indices[outIndex[0] + 5] = d;
                outIndex[0] += 6;
            }
        }
    }

    public final void buildIndices() {
        if (this.indices != null) {
            return;
        }
        // Six indices per cell: 256·256·6 = 393216 for 257 vertices, 127·127·6 = 96774 for 128.
        this.indexCount = (gridSize - 1) * (gridSize - 1) * 2 * 3;
        this.indices = new int[this.indexCount];
        int[] offset = {0};
        // Five disjoint ranges cover every cell exactly once, writing the border ring first (top
        // row, right column, left column, bottom row) and the interior last, so the total written
        // equals indexCount.
        fillIndices(0, 1, 0, gridSize - 2, offset);
        fillIndices(0, gridSize - 2, gridSize - 2, gridSize - 1, offset);
        fillIndices(1, gridSize - 1, 0, 1, offset);
        fillIndices(gridSize - 2, gridSize - 1, 1, gridSize - 1, offset);
        fillIndices(1, gridSize - 2, 1, gridSize - 2, offset);
        this.indexBuffer = GlUtil.createIntBuffer(this.indices);
    }

    public final void buildGridCoords() {
        if (this.gridCoords != null) {
            return;
        }
        this.gridCoords = new float[(gridSize * gridSize * 2)];
        for (int row = 0; row < gridSize; row++) {
            for (int col = 0; col < gridSize; col++) {
                int idx = (((row * gridSize) + col) * 2) + 0;
                // Maps column 0..gridSize-1 to clip-space x from -1 to +1, e.g. column 128 of 257
                // gives 128/256·2−1 = 0; y follows the row the same way.
                this.gridCoords[idx] = ((((float) col) * gridStep) * 2.0f) - 1.0f;
                int idy = (((row * gridSize) + col) * 2) + 1;
                this.gridCoords[idy] = ((((float) row) * gridStep) * 2.0f) - 1.0f;
            }
        }
        this.coordBuffer = GlUtil.createFloatBuffer(this.gridCoords);
    }

    public final void refreshOutput() {
        if (this.warpBuffer == null) {
            this.warpBuffer = new TextureFramebuffer(true);
        }
        if (this.warpProgram == null) {
            this.warpProgram = new ShaderProgram();
        }
        this.outputTexture = this.coordGenerator.renderToOutput();
        // The map is copied at grid size into warpBuffer, with GlUtil.colorMatrix as the texture
        // matrix and an identity vertex matrix.
        this.warpBuffer.setup(gridDims[0], gridDims[1]);
        this.warpProgram.draw(GlUtil.colorMatrix, null, this.outputTexture);
        this.warpBuffer.restoreFramebuffer();
        // outputTexture now names warpBuffer's copy, so the generator's next buffer swap does not
        // change what drawWithTexture samples.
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
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texId);
        GLES20.glUniform1i(this.texLoc, 0);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, this.outputTexture);
        GLES20.glUniform1i(this.texLoc2, 1);

        buildGridCoords();
        buildIndices();

        ((Buffer) this.coordBuffer).position(0);
        // The position is reset because the pointer reads from the buffer's current position; a
        // stride of 8 bytes is two floats per vertex.
        GLES20.glVertexAttribPointer(this.positionLoc, 2, GLES20.GL_FLOAT, false, 8, this.coordBuffer);

        GLES20.glUniform2fv(this.sizeLoc, 1, new float[]{(float) gridDims[0], (float) gridDims[1]}, 0);

        GLES20.glEnableVertexAttribArray(this.positionLoc);
        ((Buffer) this.indexBuffer).position(0);
        // Indices reach gridSize²−1 (66048 for 257), beyond the 16-bit range, hence 32-bit
        // indices.
        GLES20.glDrawElements(GLES20.GL_TRIANGLES, this.indexCount, GLES20.GL_UNSIGNED_INT, this.indexBuffer);
        GLES20.glDisableVertexAttribArray(this.positionLoc);

        GLES20.glUseProgram(0);
    }

    @Override
    public byte[] readWarpedBytes() {
        return this.coordGenerator.readPixels();
    }

    @Override
    public void applyRotate(PointF center, float scale, float radius) {
        this.coordGenerator.setRotate(center, scale, radius);
        refreshOutput();
    }

    @Override
    public void setAspectRatio(int[] dims) {
        // Width over height, e.g. {1080, 1920} gives 0.5625; a zero height yields Infinity or NaN
        // under float division rather than an exception.
        float ratio = ((float) dims[0]) * 1.0f / ((float) dims[1]);
        this.coordGenerator.setRatio(ratio);
        refreshOutput();
    }
}
