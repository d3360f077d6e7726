package app.filter.stereo;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import app.gl.GlUtil;
import app.gl.model.ShaderProgram;

/**
 * The stereo (face contour) effect: for each face region (0 brow, 1 cheeks, 2 forehead, 3 jaw,
 * 4 mouth, 5 nose) a mask in the face-mesh texture space, which the callers draw through the face
 * mesh, and apply, which lights the source where the drawn mask covers it. The masks are plain
 * soft shapes at each region's place in the mesh texture.
 */
public class StereoFilter {
    public static final int MASK_SIZE = 256;
    /**
     * Region boxes in the mesh texture, as fractions of its size: left, top, right, bottom.
     */
    public static final float[][] REGIONS = {
            {0.18f, 0.28f, 0.82f, 0.40f},
            {0.10f, 0.50f, 0.90f, 0.72f},
            {0.22f, 0.05f, 0.78f, 0.28f},
            {0.20f, 0.80f, 0.80f, 0.98f},
            {0.33f, 0.74f, 0.67f, 0.86f},
            {0.40f, 0.40f, 0.60f, 0.70f},
    };
    public static final String FRAGMENT_SHADER = "precision mediump float;\n"
            + "varying vec2 textureCoordinate;\n"
            + "uniform sampler2D inputImageTexture;\n"
            + "uniform sampler2D maskTexture;\n"
            + "uniform float intensity;\n"
            + "void main() {\n"
            + "    vec4 color = texture2D(inputImageTexture, textureCoordinate);\n"
            + "    float mask = texture2D(maskTexture, textureCoordinate).a;\n"
            + "    vec3 lit = color.rgb + (1.0 - color.rgb) * 0.25 * intensity * mask;\n"
            + "    gl_FragColor = vec4(lit, color.a);\n"
            + "}";
    public static final String VERTEX_SHADER = "attribute vec4 position;\n"
            + "attribute vec4 inputTextureCoordinate;\n"
            + "varying vec2 textureCoordinate;\n"
            + "void main() {\n"
            + "    gl_Position = position;\n"
            + "    textureCoordinate = inputTextureCoordinate.xy;\n"
            + "}";

    public final int[] maskTextures = {-1, -1, -1, -1, -1, -1};
    public ShaderProgram program;
    public float[] positionCoords;
    public float[] texCoords;

    /**
     * The face mesh the masks are drawn through, kept for the callers that draw them.
     */
    public void setLandmarks(float[] positionCoords, float[] texCoords) {
        this.positionCoords = positionCoords;
        this.texCoords = texCoords;
    }

    /**
     * The mask texture of a region, made on first use.
     */
    public int getMaskTexture(int region) {
        if (maskTextures[region] == -1) {
            Bitmap mask = createMask(region);
            maskTextures[region] = GlUtil.loadTexture(mask);
            mask.recycle();
        }
        return maskTextures[region];
    }

    /**
     * An opaque white ellipse filling the region's box on a transparent square.
     */
    public static Bitmap createMask(int region) {
        Bitmap bitmap = Bitmap.createBitmap(MASK_SIZE, MASK_SIZE, Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.WHITE);
        float[] box = REGIONS[region];
        new Canvas(bitmap).drawOval(new RectF(box[0] * MASK_SIZE, box[1] * MASK_SIZE,
                box[2] * MASK_SIZE, box[3] * MASK_SIZE), paint);
        return bitmap;
    }

    /**
     * Draws sourceTexture lit through maskTexture into the bound target; intensity in [0, 1].
     */
    public void apply(int sourceTexture, int maskTexture, float intensity) {
        if (program == null) {
            program = new ShaderProgram(VERTEX_SHADER, FRAGMENT_SHADER);
        }
        program.use();
        program.setTexture("inputImageTexture", 0, sourceTexture);
        program.setTexture("maskTexture", 1, maskTexture);
        program.setUniform1f("intensity", intensity);
        program.drawQuad(GlUtil.cubeVertexBuffer, GlUtil.textureCoordBuffer);
    }

    public void blend(int sourceTexture, int maskTexture, float intensity) {
        apply(sourceTexture, maskTexture, intensity);
    }

    public int getPartMask(int region) {
        return getMaskTexture(region);
    }

    public void release() {
        for (int i = 0; i < maskTextures.length; i++) {
            if (maskTextures[i] != -1) {
                GlUtil.deleteTexture(maskTextures[i]);
                maskTextures[i] = -1;
            }
        }
        if (program != null) {
            program.release();
            program = null;
        }
    }
}
