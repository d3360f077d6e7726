/*
 * Renders one brush segment between two points into a fresh 512x512 texture taken from the shared
 * TextureManager. It draws the face mesh with a shader that reads a source texture and a degree
 * texture. Callers set the mesh, the frame buffer and, optionally, the source texture before
 * calling render. render rebuilds the textures when either is missing, binds the new frame and
 * lets drawStroke clear it and issue the indexed draw; this class keeps no reference to the
 * returned texture.
 */
package app.face.mask;

import static android.opengl.GLES20.*;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.util.Size;

import com.weltetec.xt.util.BitmapUtil;

import app.beauty.face2.GlShaderProgram;
import app.gl.GlUtil;
import app.gl.model.GlTexture;
import app.gl.model.TextureManager;
import app.delivery.AssetPaths;

public class BrushStrokeAltFilter extends GlShaderProgram {
    public FaceMesh mesh;
    public TextureManager frameBuffer;
    public GlTexture degreeTexture;
    public GlTexture srcTexture;

    public BrushStrokeAltFilter() {
        super(GlShaderProgram.tmpPath("7941e6b536df5205183dc7f71957e2e1"),
                GlShaderProgram.tmpPath("422184f7d2beef063d00b9ecb07f9d15"), true);
    }

    @Override
    public void release() {
        // Only the degree texture is released here; srcTexture, mesh and frameBuffer come in
        // through setters and are left to their owners.
        super.release();
        if (degreeTexture != null) {
            degreeTexture.release();
        }
    }

    /**
     * Expects a bound frame buffer and non-null mesh, srcTexture and degreeTexture. The clear to
     * transparent black leaves only this stroke in the target. hasInput is 0 exactly when render
     * has just rebuilt both textures.
     */
    public final void drawStroke(PointF lastPoint, PointF point, float radius, Size destSize, boolean isSrcTextureEmpty) {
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
        setUniform("radius", "1f", radius);
        // uSize takes the destination size, not the 512x512 canvas the stroke is rendered into.
        setUniform("uSize", "2f", new float[]{destSize.getWidth(), destSize.getHeight()});
        setUniform("hasInput", "1i", !isSrcTextureEmpty ? 1 : 0);

        // 绑定顶点
        glBindBuffer(GL_ARRAY_BUFFER, mesh.getTexCoordVbo()[0]);
        int positionLocation = glGetAttribLocation(program, "position");
        glVertexAttribPointer(positionLocation, 2, GL_FLOAT, false, 0, 0);
        glEnableVertexAttribArray(positionLocation);
        // Unbinding the array buffer right away is fine, because glVertexAttribPointer has already
        // captured the bound VBO for this attribute.
        glBindBuffer(GL_ARRAY_BUFFER, 0);

        // 绑定纹理坐标
        glBindBuffer(GL_ARRAY_BUFFER, mesh.getPointVbo()[0]);
        int texCoordLocation = glGetAttribLocation(program, "inputTextureCoordinate");
        glVertexAttribPointer(texCoordLocation, 2, GL_FLOAT, false, 0, 0);
        glEnableVertexAttribArray(texCoordLocation);
        glBindBuffer(GL_ARRAY_BUFFER, 0);

        glBindBuffer(GL_ELEMENT_ARRAY_BUFFER, mesh.getIndexVbo()[0]);
        // Indices are 32-bit (GL_UNSIGNED_INT), so on OpenGL ES 2.0 this draw depends on the
        // OES_element_index_uint extension; mesh.indexCount counts indices, not triangles.
        glDrawElements(
                GL_TRIANGLES, mesh.indexCount,
                GL_UNSIGNED_INT, 0
        );
        glBindBuffer(GL_ELEMENT_ARRAY_BUFFER, 0);

        glDisableVertexAttribArray(positionLocation);
        glDisableVertexAttribArray(texCoordLocation);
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

    public GlTexture render(PointF lastPoint, PointF point, float radius, Size destSize) {
        // 固定画布大小
        Size canvasSize = new Size(512, 512);
        // Records whether the textures were rebuilt in this call; it drives both the hasInput
        // uniform and the release of the temporary source after drawing.
        boolean isSrcTextureEmpty = false;
        if (srcTexture == null || degreeTexture == null) {
            isSrcTextureEmpty = true;
            if (degreeTexture != null) {
                degreeTexture.release();
            }
            if (srcTexture != null) {
                srcTexture.release();
            }

            // If the asset fails to decode, degreeTexture stays null and the stroke draw below is
            // skipped.
            Bitmap degreeBitmap = BitmapUtil.decodeFileBitmap(AssetPaths.getBodyAssetPath("faceslim/face_track_degree.png"));
            if (degreeBitmap != null) {
                int degreeId = GlUtil.loadTexture(degreeBitmap);
                degreeTexture = GlTexture.fromId(degreeId, degreeBitmap.getWidth(), degreeBitmap.getHeight());
                degreeBitmap.recycle();
            } else {
                degreeTexture = null;
            }

            // A new ARGB_8888 bitmap starts fully transparent, so the rebuilt source is blank; the
            // bitmap is recycled right after upload.
            Bitmap srcBitmap = Bitmap.createBitmap(canvasSize.getWidth(), canvasSize.getHeight(), Bitmap.Config.ARGB_8888);
            int srcId = GlUtil.loadTexture(srcBitmap);
            srcTexture = GlTexture.fromId(srcId, srcBitmap.getWidth(), srcBitmap.getHeight());
            srcBitmap.recycle();
        }

        GlTexture newFrame = frameBuffer.obtain(canvasSize.getWidth(), canvasSize.getHeight());
        frameBuffer.bindFrameBuffer(newFrame);

        if (degreeTexture != null) {
            drawStroke(lastPoint, point, radius, destSize, isSrcTextureEmpty);
        }

        frameBuffer.unbindFrameBuffer();
        // Only when this call rebuilt the textures is the new source released after the draw.
        if (isSrcTextureEmpty && srcTexture != null) {
            srcTexture.release();
        }
        return newFrame;
    }
}
