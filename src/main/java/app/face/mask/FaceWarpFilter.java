/*
 * Warps a face region in four render passes, each into a texture from the shared TextureManager.
 * First a cropped mesh pass renders into a 256x256 texture. Then a 256x256 grid is drawn at the
 * output size, sampling that texture and the input. Third, a mask image is drawn through a
 * QuadFilter, and finally a frame is bound on which the combine filter receives the warped and
 * mask textures. The grid's index and coordinate VBOs are built lazily on first use and kept until
 * release; mesh, maskFilter and frameBuffer must be set before render.
 */
package app.face.mask;

import static android.opengl.GLES20.*;

import android.graphics.Bitmap;
import android.graphics.RectF;
import android.opengl.GLES20;

import com.prilaren.utils.EncryptShaderUtil;

import java.nio.FloatBuffer;
import java.nio.IntBuffer;

import app.beauty.face2.GlShaderProgram;
import app.beauty.face2.QuadFilter;
import app.gl.GlUtil;
import app.gl.model.GlTexture;
import app.gl.model.TextureManager;

public class FaceWarpFilter extends GlShaderProgram {
    public CropRectFilter cropFilter;
    public MaskCombineFilter blendFilter;
    public int maskTexture;
    public QuadFilter maskFilter;
    public FaceMesh mesh;
    public TextureManager frameBuffer;
    public FloatBuffer texCoordBuffer;
    public IntBuffer indexBuffer;
    public int indexCount;
    /**
     * These are single-element arrays so they can be passed straight to glGenBuffers and
     * glDeleteBuffers; 0 means the VBO has not been created yet.
     */
    public final int[] texCoordVbo = {0};
    public final int[] indexVbo = {0};

    public FaceWarpFilter() {
        super(GlShaderProgram.tmpPath("20aa5ede0da46135191b96e2cb210583"),
                GlShaderProgram.tmpPath("9a5e31dce39d324286c93e44d0b1dadd"), true);
        init();
    }

    public void setMesh(FaceMesh mesh) {
        this.mesh = mesh;
    }

    public void setMaskFilter(QuadFilter filter) {
        this.maskFilter = filter;
    }

    public void setFrameBuffer(TextureManager frameBuffer) {
        this.frameBuffer = frameBuffer;
    }

    @Override
    public void release() {
        super.release();
        if (cropFilter != null) {
            cropFilter.release();
            cropFilter = null;
        }
        if (blendFilter != null) {
            blendFilter.release();
            blendFilter = null;
        }
        indexBuffer = null;
        texCoordBuffer = null;
        // Resetting the names to 0 lets the lazy getters rebuild the VBOs if they are called
        // again.
        if (texCoordVbo[0] > 0) {
            GLES20.glDeleteBuffers(1, texCoordVbo, 0);
            texCoordVbo[0] = 0;
        }
        if (indexVbo[0] > 0) {
            GLES20.glDeleteBuffers(1, indexVbo, 0);
            indexVbo[0] = 0;
        }
        GlUtil.deleteTexture(maskTexture);
    }

    public final void drawFaceRect(GlTexture frameTexture, GlTexture maskCoordTexture, RectF rect) {
        glClearColor(0f, 0f, 0f, 0f);
        glClear(GL_COLOR_BUFFER_BIT);

        glUseProgram(program);

        setUniform("faceRect", "4f", new float[]{
                rect.left, rect.top,
                rect.width(), rect.height()
        });

        bindTexture("maskOffset", maskCoordTexture.getId(), 1);
        maskCoordTexture.applyOptions(GlTexture.TextureOptions.NEAREST);
        bindTexture("src2mask", frameTexture.getId(), 2);
        frameTexture.applyOptions(GlTexture.TextureOptions.NEAREST);

        glBindBuffer(GL_ARRAY_BUFFER, getTexCoordVbo()[0]);
        int positionLocation = glGetAttribLocation(program, "position");
        glVertexAttribPointer(positionLocation, 2, GL_FLOAT, false, 0, 0);
        glEnableVertexAttribArray(positionLocation);
        glBindBuffer(GL_ARRAY_BUFFER, 0);

        // getIndexVbo runs before the draw reads indexCount, which is only set when the index VBO
        // is first built.
        glBindBuffer(GL_ELEMENT_ARRAY_BUFFER, getIndexVbo()[0]);
        glDrawElements(
                GL_TRIANGLES, indexCount,
                GL_UNSIGNED_INT, 0
        );
        glBindBuffer(GL_ELEMENT_ARRAY_BUFFER, 0);
        glDisableVertexAttribArray(positionLocation);
        glUseProgram(0);
    }

    public final int[] getIndexVbo() {
        if (indexVbo[0] == 0) {
            // A 256x256 vertex grid has 255x255 cells of two triangles each, so indexCount =
            // 255*255*6 = 390150, and the upload takes 390150*4 = 1560600 bytes.
            int w = 256;
            int h = 256;

            indexCount = (w - 1) * (h - 1) * 6;
            int[] vertexIndices = new int[indexCount];

            int idx = 0;
            for (int y = 0; y < h - 1; y++) {
                for (int x = 0; x < w - 1; x++) {
                    // 网格中每个单元的四个顶点索引
                    int topLeft = y * w + x;
                    int topRight = topLeft + 1;
                    int bottomLeft = (y + 1) * w + x;
                    int bottomRight = bottomLeft + 1;
                    // For the cell at x=0, y=0 the triangles are (0, 1, 256) and (1, 256, 257),
                    // sharing the top-right to bottom-left diagonal.
                    vertexIndices[idx++] = topLeft;
                    vertexIndices[idx++] = topRight;
                    vertexIndices[idx++] = bottomLeft;
                    vertexIndices[idx++] = topRight;
                    vertexIndices[idx++] = bottomLeft;
                    vertexIndices[idx++] = bottomRight;
                }
            }
            IntBuffer indexBuffer = GlUtil.createIntBuffer(vertexIndices);
            this.indexBuffer = indexBuffer;
            final int[] old = new int[]{0};
            // The current element-buffer binding is saved and restored, so building the VBO lazily
            // in the middle of draw setup leaves other bindings untouched.
            glGetIntegerv(GL_ELEMENT_ARRAY_BUFFER_BINDING, old, 0);
            GLES20.glGenBuffers(1, indexVbo, 0);
            glBindBuffer(GL_ELEMENT_ARRAY_BUFFER, indexVbo[0]);
            glBufferData(GL_ELEMENT_ARRAY_BUFFER, indexCount * 4, indexBuffer, GL_STATIC_DRAW);
            glBindBuffer(GL_ELEMENT_ARRAY_BUFFER, old[0]);
        }
        return indexVbo;
    }

    public final int[] getTexCoordVbo() {
        if (texCoordVbo[0] == 0) {
            int w = 256;
            int h = 256;
            float[] texCoords = new float[2 * w * h];
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    int base = 2 * (y * w + x);
                    // 计算归一化坐标 (0~1)
                    texCoords[base] = x * (1.0f / (w - 1));
                    texCoords[base + 1] = y * (1.0f / (h - 1));
                }
            }
            FloatBuffer texCoordBuffer = GlUtil.createFloatBuffer(texCoords);
            this.texCoordBuffer = texCoordBuffer;
            final int[] old = new int[]{0};
            // The array-buffer binding is saved and restored as in getIndexVbo; 2*256*256 = 131072
            // floats are uploaded as 524288 bytes.
            glGetIntegerv(GL_ARRAY_BUFFER_BINDING, old, 0);
            GLES20.glGenBuffers(1, texCoordVbo, 0);
            glBindBuffer(GL_ARRAY_BUFFER, texCoordVbo[0]);
            glBufferData(GL_ARRAY_BUFFER, texCoords.length * 4, texCoordBuffer, GL_STATIC_DRAW);
            glBindBuffer(GL_ARRAY_BUFFER, old[0]);
        }
        return texCoordVbo;
    }

    /**
     * Child filters are created only when absent. If the mask image cannot be read, maskTexture
     * keeps its earlier value, which is 0 on the first call.
     */
    public final void init() {
        if (cropFilter == null) {
            cropFilter = new CropRectFilter();
        }
        if (blendFilter == null) {
            blendFilter = new MaskCombineFilter();
        }
        Bitmap bitmap = EncryptShaderUtil.instance.getImageFromAsset("shader/texture/face_mask_6.png");
        if (bitmap != null) {
            maskTexture = GlUtil.loadTexture(bitmap);
            bitmap.recycle();
        }
    }

    public GlTexture render(
            GlTexture inTexture, int outW, int outH,
            boolean flipY
    ) {
        RectF curRect = new RectF(0, 0, 1, 1);
        // The crop filter borrows the mesh's buffer names, and curRect (0, 0, 1, 1) passes the
        // full unit square as the crop.
        cropFilter.setIndexBuffer(mesh.getIndexVbo()[0], mesh.indexCount);
        cropFilter.setVertexBuffer(mesh.getPointVbo()[0]);
        cropFilter.setTexCoordBuffer(mesh.getTexCoordVbo()[0]);

        // Pass 1 renders into a 256x256 target regardless of outW and outH.
        GlTexture frameTexture = frameBuffer.obtain(256, 256);
        frameBuffer.bindFrameBuffer(frameTexture);
        cropFilter.drawCropped(curRect);
        frameBuffer.unbindFrameBuffer();

        GlTexture deformTexture = frameBuffer.obtain(outW, outH);
        frameBuffer.bindFrameBuffer(deformTexture);
        // Pass 2 draws the grid over the full unit rect at the output size; the 256x256
        // intermediate is released once it has been consumed.
        drawFaceRect(frameTexture, inTexture, new RectF(0, 0, 1, 1));
        frameBuffer.unbindFrameBuffer();
        frameTexture.release();

        GlTexture faceTexture = frameBuffer.obtain(outW, outH);
        frameBuffer.bindFrameBuffer(faceTexture);
        // Pass 3 draws the mask texture through the supplied QuadFilter into its own output-sized
        // frame.
        maskFilter.draw(maskTexture, null);
        frameBuffer.unbindFrameBuffer();

        GlTexture newFrame = frameBuffer.obtain(outW, outH);
        frameBuffer.bindFrameBuffer(newFrame);
        // flipY picks GlUtil.flipYMatrix over identityMatrix for the combine filter's texture
        // matrix.
        blendFilter.setTextureMatrix(flipY ? GlUtil.flipYMatrix : GlUtil.identityMatrix);
        blendFilter.setMaskTextures(deformTexture.getId(), faceTexture.getId());
        frameBuffer.unbindFrameBuffer();
        // Intermediates are released before returning, and only newFrame is handed back to the
        // caller.
        faceTexture.release();
        deformTexture.release();
        return newFrame;
    }
}
