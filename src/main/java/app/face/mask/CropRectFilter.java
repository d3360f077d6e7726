/*
 * Draws an externally supplied indexed triangle mesh with a shader that receives a crop rectangle,
 * clearing the bound target first. The vertex, texture-coordinate and index buffer names must be
 * set through the setters before drawCropped. This class only stores those names and never creates
 * or deletes the buffers.
 */
package app.face.mask;

import static android.opengl.GLES20.*;

import android.graphics.RectF;

import app.beauty.face2.GlShaderProgram;

public class CropRectFilter extends GlShaderProgram {
    public int vertexBuffer;
    public int texCoordBuffer;
    public int indexBuffer;
    public int indexCount;

    public CropRectFilter() {
        super(GlShaderProgram.tmpPath("cf5cb7408d475f296e6daa7bb045c1e7"),
                GlShaderProgram.tmpPath("aca7cc4664768aa03c3c442616fa90a0"), true);
    }

    public void drawCropped(RectF cropRect) {
        glClearColor(0f, 0f, 0f, 0f);
        glClear(GL_COLOR_BUFFER_BIT);

        glUseProgram(program);
        // cropRect is packed as left, top, width, height, not as two corners: RectF(0.25, 0.25,
        // 0.75, 0.75) becomes (0.25, 0.25, 0.5, 0.5).
        setUniform("cropRect", "4f", new float[]{
                cropRect.left, cropRect.top,
                cropRect.width(), cropRect.height()
        });

        glBindBuffer(GL_ARRAY_BUFFER, vertexBuffer);
        int positionLocation = glGetAttribLocation(program, "position");
        glVertexAttribPointer(positionLocation, 2, GL_FLOAT, false, 0, 0);
        glEnableVertexAttribArray(positionLocation);
        glBindBuffer(GL_ARRAY_BUFFER, 0);

        // 绑定纹理坐标
        glBindBuffer(GL_ARRAY_BUFFER, texCoordBuffer);
        int texCoordLocation = glGetAttribLocation(program, "inputTextureCoordinate");
        glVertexAttribPointer(texCoordLocation, 2, GL_FLOAT, false, 0, 0);
        glEnableVertexAttribArray(texCoordLocation);
        glBindBuffer(GL_ARRAY_BUFFER, 0);

        glBindBuffer(GL_ELEMENT_ARRAY_BUFFER, indexBuffer);
        // Indices are read as 32-bit unsigned ints, and indexCount must match the number of
        // elements in indexBuffer.
        glDrawElements(
                GL_TRIANGLES, indexCount,
                GL_UNSIGNED_INT, 0
        );
        glBindBuffer(GL_ELEMENT_ARRAY_BUFFER, 0);

        // 禁用顶点属性
        glDisableVertexAttribArray(positionLocation);
        glDisableVertexAttribArray(texCoordLocation);
        glUseProgram(0);
    }

    /**
     * Buffer and count are set as a pair, so the count stays tied to the buffer it describes.
     */
    public void setIndexBuffer(int indexBuffer, int indexCount) {
        this.indexBuffer = indexBuffer;
        this.indexCount = indexCount;
    }

    public void setVertexBuffer(int vertexBuffer) {
        this.vertexBuffer = vertexBuffer;
    }

    public void setTexCoordBuffer(int texCoordBuffer) {
        this.texCoordBuffer = texCoordBuffer;
    }
}
