package app.face.shape;

import android.graphics.PointF;
import android.opengl.GLES20;

import com.prilaren.jni.triangle.TriangleUtil;
import com.prilaren.jni.triangle.TriangulateIO;

import app.beauty.face2.GlShaderProgram;
import app.face.contour.PointGeometry;
import app.gl.GlUtil;
import app.gl.model.GlTexture;
import app.gl.model.TextureManager;

import java.util.ArrayList;
import java.util.List;

/**
 * The side-face jawline stage: pulls the jaw contour (landmarks 4..28) toward the nose tip, most at
 * the chin and less on the side the face turns away from (warpStrength, the face's direction), and
 * lets the pull fade out over rings blurRadius pixels apart, so the jaw slims without a seam. It
 * reads landmarks (106 x/y pairs in input pixels), faceRect, warpStrength and strength.
 */
public class FaceMeshBlurFilter extends GlShaderProgram {
    public float[] landmarks;
    public float[] faceRect;
    public float[] warpStrength;
    public float strength;

    public FaceMeshBlurFilter() {
        super("attribute vec4 position;\n"
                + "attribute vec2 aTextureCoord;\n"
                + "varying vec2 textureCoordinate;\n"
                + "void main() {\n"
                + "    gl_Position = position;\n"
                + "    textureCoordinate = aTextureCoord;\n"
                + "}", "precision highp float;\n"
                + "varying vec2 textureCoordinate;\n"
                + "uniform sampler2D inputImageTexture;\n"
                + "void main() {\n"
                + "    gl_FragColor = texture2D(inputImageTexture, textureCoordinate);\n"
                + "}", true);
    }

    /**
     * The warped mesh: {vertices (-1..1), texture coordinates (0..1)}, three points a triangle.
     */
    public float[][] buildMesh(int width, int height, int blurRadius) {
        PointF center = new PointF(landmarks[2 * 46], landmarks[2 * 46 + 1]);
        float ring = Math.max(1, blurRadius);
        List<PointF> contour = new ArrayList<>();
        for (int i = 4; i <= 28; i++) {
            contour.add(new PointF(landmarks[2 * i], landmarks[2 * i + 1]));
        }
        List<PointF> rest = new ArrayList<>();
        for (float k : new float[]{-1, 0, 1, 2, 3}) {
            rest.addAll(JawWarpFilter.scalePointsAround(contour, center, k * ring));
        }
        TriangulateIO in = new TriangulateIO();
        in.numberofpoints = rest.size();
        in.pointlist = new float[2 * rest.size()];
        for (int i = 0; i < rest.size(); i++) {
            in.pointlist[2 * i] = rest.get(i).x;
            in.pointlist[2 * i + 1] = rest.get(i).y;
        }
        TriangulateIO out = new TriangulateIO();
        TriangleUtil.triangulate(in, out);

        // the inner ring and the contour take the whole pull, the first outer ring half of it
        float pull = PointGeometry.distance(center, contour.get(12)) * 0.08f * strength;
        float turn = warpStrength == null ? 0 : warpStrength[0];
        int n = contour.size();
        List<PointF> moved = new ArrayList<>(rest);
        for (int r = 0; r < 3; r++) {
            for (int i = 0; i < n; i++) {
                float t = i / (n - 1f);
                float side = PointGeometry.clampToRange(1 + (t < 0.5f ? turn : -turn), 0.2f, 1f);
                float amount = (float) Math.sin(Math.PI * t) * side * pull * (r == 2 ? 0.5f : 1f);
                PointF p = rest.get(r * n + i);
                moved.set(r * n + i, PointGeometry.moveTowards(p, center, amount));
            }
        }
        float[] vertices = new float[out.numberoftriangles * 6];
        float[] texCoords = new float[out.numberoftriangles * 6];
        for (int k = 0; k < out.numberoftriangles * 3; k++) {
            int index = out.trianglelist[k];
            texCoords[2 * k] = rest.get(index).x / width;
            texCoords[2 * k + 1] = rest.get(index).y / height;
            vertices[2 * k] = moved.get(index).x / width * 2f - 1f;
            vertices[2 * k + 1] = moved.get(index).y / height * 2f - 1f;
        }
        return new float[][]{vertices, texCoords};
    }

    /** A new texture the caller owns: the input, with the jaw drawn through the warped mesh. */
    public GlTexture renderWarp(TextureManager textureManager, GlTexture input, int blurRadius) {
        float[][] mesh = buildMesh(input.width(), input.height(), blurRadius);
        GlTexture output = textureManager.createTextureSized(input.width(), input.height());
        PassthroughFilter passthrough = new PassthroughFilter();
        passthrough.input = input;
        passthrough.overlay = output;
        passthrough.render(textureManager);
        passthrough.release();

        textureManager.bindOutput(output);
        GLES20.glUseProgram(program);
        bindTexture("inputImageTexture", input.textureId(), 0);
        GLES20.glVertexAttribPointer(positionLocation, 2, GLES20.GL_FLOAT, false, 8, GlUtil.createFloatBuffer(mesh[0]));
        GLES20.glVertexAttribPointer(texCoordLocation, 2, GLES20.GL_FLOAT, false, 8, GlUtil.createFloatBuffer(mesh[1]));
        GLES20.glEnableVertexAttribArray(positionLocation);
        GLES20.glEnableVertexAttribArray(texCoordLocation);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, mesh[0].length / 2);
        GLES20.glDisableVertexAttribArray(positionLocation);
        GLES20.glDisableVertexAttribArray(texCoordLocation);
        textureManager.unbindFramebuffer();
        return output;
    }
}
