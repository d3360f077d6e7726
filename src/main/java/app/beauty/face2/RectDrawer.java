/*
 * Draws two textures in one pass over a four-vertex triangle strip, each sampled through its own
 * texture-coordinate rectangle. The shader program is built lazily on first draw and rebuilt after
 * release.
 */
package app.beauty.face2;

import android.graphics.RectF;
import android.opengl.GLES20;

import app.gl.GlUtil;
import app.gl.model.ShaderProgram;

import java.nio.FloatBuffer;

public class RectDrawer {
    public ShaderProgram filter;

    /**
     * Builds the program only when none exists, so each draw can call this and release can be
     * followed by another draw.
     */
    public final void initProgram() {
        if (filter == null) {
            String vert = GlUtil.getTmpShaderString("049d8162dd6679f3cf420bd453ed669a");
            String frag = GlUtil.getTmpShaderString("1e781ffbccfc5273af36c74ca8185761");
            filter = new ShaderProgram(vert, frag);
        }
    }

    /**
     * Draws both textures, each sampled from its sub rect (the whole texture when the rect is null).
     *
     * @param texture1 Texture ID of rect1 source
     * @param subRect1 Rect in origin texture
     * @param texture2 Texture ID of rect2 source
     * @param subRect2 Rect in origin texture
     */
    public void drawRects(int texture1, RectF subRect1, int texture2, RectF subRect2) {
        initProgram();
        filter.use();

        // Clears to transparent black so only this draw stays in the target.
        GLES20.glClearColor(0,0,0,0);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

        // texture draw
        filter.setTexture("inputImageTexture", 0, texture1);
        filter.setTexture("inputImageTexture2", 1, texture2);
        // vertex position
        int posLoc = filter.getAttribLocation("position");
        // Positions come from GlUtil's shared cube vertex buffer and pair up by vertex with the
        // texture coordinates below.
        GLES20.glVertexAttribPointer(posLoc, 2, GLES20.GL_FLOAT, false, 0, GlUtil.cubeVertexBuffer);
        GLES20.glEnableVertexAttribArray(posLoc);

        FloatBuffer texCoordBuffer1;
        if (subRect1 != null) {
            // Corners go left-top, right-top, left-bottom, right-bottom; a rect of left 0, top 0,
            // right 0.5, bottom 1 samples only the left half.
            float[] texArr1 = new float[]{subRect1.left, subRect1.top, subRect1.right, subRect1.top,
                    subRect1.left, subRect1.bottom, subRect1.right, subRect1.bottom};
            texCoordBuffer1 = GlUtil.toFloatBuffer(texArr1);
        }
        else {
            texCoordBuffer1 = GlUtil.textureCoordBuffer;
        }
        // Each texture has its own coordinate attribute, so the two rects can differ in size and
        // place.
        int texCoordLoc = filter.getAttribLocation("inputTextureCoordinate");
        GLES20.glVertexAttribPointer(texCoordLoc, 2, GLES20.GL_FLOAT, false, 0, texCoordBuffer1);
        GLES20.glEnableVertexAttribArray(texCoordLoc);

        FloatBuffer texCoordBuffer2;
        if (subRect2 != null) {
            float[] texArr2 = new float[]{subRect2.left, subRect2.top, subRect2.right, subRect2.top,
                    subRect2.left, subRect2.bottom, subRect2.right, subRect2.bottom};

            texCoordBuffer2 = GlUtil.toFloatBuffer(texArr2);
        }
        else {
            texCoordBuffer2 = GlUtil.textureCoordBuffer;
        }
        int texCoordLoc2 = filter.getAttribLocation("inputTextureCoordinate2");
        GLES20.glVertexAttribPointer(texCoordLoc2, 2, GLES20.GL_FLOAT, false, 0, texCoordBuffer2);
        GLES20.glEnableVertexAttribArray(texCoordLoc2);

        // draw
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
    }

    /**
     * Releases the program and nulls it, so the next drawRects builds a new one.
     */
    public void release() {
        if (filter != null) {
            filter.release();
            filter = null;
        }
    }
}
