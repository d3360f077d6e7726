/*
 * Draws a brush segment between two points on the face mesh into a new 512x512 texture, working
 * like BrushStrokeAltFilter but with a halved radius and a pencil switch passed to the shader.
 * Callers set the mesh, the frame buffer and, optionally, a source texture. They then call render,
 * which rebuilds missing textures, runs drawStroke inside a freshly bound frame and returns that
 * frame.
 */
package app.face.mask;

import static android.opengl.GLES20.*;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PointF;
import android.util.Size;

import com.weltetec.xt.util.BitmapUtil;

import app.beauty.face2.GlShaderProgram;
import app.gl.GlUtil;
import app.gl.model.GlTexture;
import app.gl.model.TextureManager;
import app.delivery.AssetPaths;

public class BrushStrokeFilter extends GlShaderProgram {
    public FaceMesh mesh;
    public TextureManager frameBuffer;
    public GlTexture degreeTexture;
    public GlTexture srcTexture;

    public BrushStrokeFilter() {
        super(GlShaderProgram.tmpPath("7941e6b536df5205183dc7f71957e2e1"),
                GlShaderProgram.tmpPath("2233c093018971e9ac6860d6a0baa194"), true);
    }

    @Override
    public void release() {
        // Only degreeTexture is released; the source texture and the mesh arrive through setters
        // and are not released here.
        super.release();
        if (degreeTexture != null) {
            degreeTexture.release();
        }
    }

    /**
     * needBlend becomes the pencil uniform as 1 or 0. Callers must have bound a target frame
     * buffer and set mesh, srcTexture and degreeTexture. The transparent clear leaves only this
     * stroke in the target.
     */
    public final void drawStroke(PointF lastPoint, PointF point, float radius, Size destSize, boolean needBlend) {
        glClearColor(0f, 0f, 0f, 0f);
        glClear(GL_COLOR_BUFFER_BIT);

        glUseProgram(program);
        // 绑定纹理
        bindTexture("srcTexture", srcTexture.getId(), 0);
        srcTexture.applyOptions(GlTexture.TextureOptions.NEAREST);
        bindTexture("degreeTexture", degreeTexture.getId(), 1);
        degreeTexture.applyOptions(GlTexture.TextureOptions.LINEAR);

        setUniform("fromPoint", "2f", new float[]{lastPoint.x, lastPoint.y});
        setUniform("toPoint", "2f", new float[]{point.x, point.y});
        // The shader receives half the given radius: a radius of 40 sets the uniform to 20.
        setUniform("radius", "1f", radius / 2f);
        setUniform("pencil", "1f", needBlend ? 1f : 0f);
        setUniform("uSize", "2f", new float[]{destSize.getWidth(), destSize.getHeight()});

        // 绑定顶点
        glBindBuffer(GL_ARRAY_BUFFER, mesh.getTexCoordVbo()[0]);
        int positionLocation = glGetAttribLocation(program, "position");
        glVertexAttribPointer(positionLocation, 2, GL_FLOAT, false, 0, 0);
        glEnableVertexAttribArray(positionLocation);
        // The attribute keeps the VBO it captured in glVertexAttribPointer, so unbinding
        // GL_ARRAY_BUFFER now does not detach it.
        glBindBuffer(GL_ARRAY_BUFFER, 0);

        // 绑定纹理坐标
        glBindBuffer(GL_ARRAY_BUFFER, mesh.getPointVbo()[0]);
        int texCoordLocation = glGetAttribLocation(program, "inputTextureCoordinate");
        glVertexAttribPointer(texCoordLocation, 2, GL_FLOAT, false, 0, 0);
        glEnableVertexAttribArray(texCoordLocation);
        glBindBuffer(GL_ARRAY_BUFFER, 0);

        glBindBuffer(GL_ELEMENT_ARRAY_BUFFER, mesh.getIndexVbo()[0]);
        // Each index is a 4-byte unsigned int, so the mesh's index VBO must hold int data;
        // indexCount counts indices, three per triangle.
        glDrawElements(
                GL_TRIANGLES, mesh.indexCount,
                GL_UNSIGNED_INT, 0
        );
        glBindBuffer(GL_ELEMENT_ARRAY_BUFFER, 0);

        glDisableVertexAttribArray(positionLocation);
        glDisableVertexAttribArray(texCoordLocation);
        // Binding texture 0 clears only the texture unit that is active at this point.
        glBindTexture(GL_TEXTURE_2D, 0);
        glUseProgram(0);
    }

    public void setMesh(FaceMesh mesh) {
        this.mesh = mesh;
    }

    public void setFrameBuffer(TextureManager frameBuffer) {
        this.frameBuffer = frameBuffer;
    }

    public void setSrcTexture(GlTexture srcTexture) {
        this.srcTexture = srcTexture;
    }

    /**
     * The output is always 512x512; destSize only reaches the shader as uSize. If either texture
     * is missing, both are rebuilt: degree from the asset file, and src as a canvas filled with
     * #FF00FFFF. When the asset cannot be decoded, an empty frame is returned.
     */
    public GlTexture render(PointF lastPoint, PointF point, float radius, Size destSize, boolean needCanvas) {
        // 固定画布大小
        Size canvasSize = new Size(512, 512);
        boolean needClearSrc = false;
        if (srcTexture == null || degreeTexture == null) {
            // The asset is decoded before either old texture is released, so a failed decode
            // returns early with both fields as they were.
            Bitmap bitmap = BitmapUtil.decodeFileBitmap(AssetPaths.getBodyAssetPath("faceslim/face_track_degree.png"));
            if (bitmap == null) {
                // Nothing is released; the caller keeps its src texture.
                GlTexture emptyFrame = frameBuffer.obtain(canvasSize.getWidth(), canvasSize.getHeight());
                frameBuffer.bindFrameBuffer(emptyFrame);
                glClearColor(0f, 0f, 0f, 0f);
                glClear(GL_COLOR_BUFFER_BIT);
                frameBuffer.unbindFrameBuffer();
                return emptyFrame;
            }
            // From here both textures are rebuilt, and needClearSrc marks the new source as
            // temporary for this call.
            needClearSrc = true;
            if (degreeTexture != null) {
                degreeTexture.release();
            }
            if (srcTexture != null) {
                srcTexture.release();
            }

            int degreeId = GlUtil.loadTexture(bitmap);
            degreeTexture = GlTexture.fromId(degreeId, bitmap.getWidth(), bitmap.getHeight());
            bitmap.recycle();

            // A new 512x512 ARGB_8888 bitmap is painted with an opaque solid colour, uploaded,
            // then recycled.
            Bitmap srcBitmap = Bitmap.createBitmap(canvasSize.getWidth(), canvasSize.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(srcBitmap);
            canvas.drawColor(Color.parseColor("#FF00FFFF"));
            int srcId = GlUtil.loadTexture(srcBitmap);
            srcTexture = GlTexture.fromId(srcId, srcBitmap.getWidth(), srcBitmap.getHeight());
            srcBitmap.recycle();
        }

        GlTexture newFrame = frameBuffer.obtain(canvasSize.getWidth(), canvasSize.getHeight());
        frameBuffer.bindFrameBuffer(newFrame);
        // needCanvas is forwarded as drawStroke's needBlend and ends up in the pencil uniform.
        drawStroke(lastPoint, point, radius, destSize, needCanvas);
        frameBuffer.unbindFrameBuffer();
        // The source built in this call is released after the draw, while the rebuilt degree
        // texture is kept until release().
        if (needClearSrc) {
            srcTexture.release();
        }
        return newFrame;
    }
}
