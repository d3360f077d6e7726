package app.beauty.effect;

import android.opengl.GLES20;
import android.util.SparseArray;

import app.beauty.face2.QuadFilter;
import app.filter2.GaussianBlurFilter;
import app.filter2.ShowFilter;
import app.gl.GlUtil;
import app.gl.effect2.MaskFilter;
import app.gl.model.GlTexture;
import app.gl.model.ShaderProgram;
import app.gl.model.TextureManager;

/**
 * Acne and mole removal of the photo and video beauty. computeWarpTexture finds a face's blemishes:
 * a mask of the spots darker than the smoothed skin around them, inside the face's quad and away
 * from the eyes, made once per face key. warpSlim heals where a mask says so (that mask, a mole
 * mask or both combined): the picture is replaced there by its smoothed self, by the intensity.
 */
public class SlimFaceWarp {
    public static final String SPOT_SHADER = "precision mediump float;\n"
            + "varying vec2 textureCoordinate;\n"
            + "uniform sampler2D inputImageTexture;\n"
            + "uniform sampler2D blurTexture;\n"
            + "uniform vec3 leftEye;\n"
            + "uniform vec3 rightEye;\n"
            + "uniform float aspect;\n"
            + "void main() {\n"
            + "    vec3 src = texture2D(inputImageTexture, textureCoordinate).rgb;\n"
            + "    vec3 smoothed = texture2D(blurTexture, textureCoordinate).rgb;\n"
            + "    float spot = smoothstep(0.02, 0.08, dot(smoothed - src, vec3(0.299, 0.587, 0.114)));\n"
            + "    vec2 toLeft = (textureCoordinate - leftEye.xy) * vec2(aspect, 1.0);\n"
            + "    vec2 toRight = (textureCoordinate - rightEye.xy) * vec2(aspect, 1.0);\n"
            + "    spot *= step(leftEye.z, length(toLeft)) * step(rightEye.z, length(toRight));\n"
            + "    gl_FragColor = vec4(spot, spot, spot, 1.0);\n"
            + "}";
    public static final String HEAL_SHADER = "precision mediump float;\n"
            + "varying vec2 textureCoordinate;\n"
            + "uniform sampler2D inputImageTexture;\n"
            + "uniform sampler2D blurTexture;\n"
            + "uniform sampler2D maskTexture;\n"
            + "uniform float intensity;\n"
            + "void main() {\n"
            + "    vec4 src = texture2D(inputImageTexture, textureCoordinate);\n"
            + "    vec3 smoothed = texture2D(blurTexture, textureCoordinate).rgb;\n"
            + "    float heal = clamp(texture2D(maskTexture, textureCoordinate).r * intensity, 0.0, 1.0);\n"
            + "    gl_FragColor = vec4(mix(src.rgb, smoothed, heal), src.a);\n"
            + "}";

    /** The face mesh and the copy drawers the beauty renderer shares with its stages. */
    public QuadFilter quadFilter;
    public ShowFilter showFilter;
    public TextureManager textureManager;
    /** The face's quad: positions in -1..1 and texture coordinates in 0..1, four corners. */
    public float[] positions;
    public float[] texCoords;
    public float[] leftEye;
    public float[] rightEye;
    /** The size the blemish masks are drawn at; 0 for the picture's own. */
    public int maskWidth;
    public int maskHeight;
    /** Blemish masks by face key. */
    public final SparseArray<GlTexture> spotMasks = new SparseArray<>();

    public GaussianBlurFilter blurFilter;
    public ShaderProgram spotProgram;
    public ShaderProgram healProgram;

    public void setCoordinates(float[] positions, float[] texCoords) {
        this.positions = positions;
        this.texCoords = texCoords;
    }

    public void setQuadFilter(QuadFilter quadFilter) {
        this.quadFilter = quadFilter;
    }

    public void setShowFilter(ShowFilter showFilter) {
        this.showFilter = showFilter;
    }

    public void setTextureManager(TextureManager textureManager) {
        this.textureManager = textureManager;
    }

    /** The eyes' outlines, x,y pairs in the quad positions' space (-1..1, y up). */
    public void setEyeMasks(float[] leftEye, float[] rightEye) {
        this.leftEye = leftEye;
        this.rightEye = rightEye;
    }

    public void setSize(int width, int height) {
        maskWidth = width;
        maskHeight = height;
    }

    /**
     * The blemish mask of the face at key, kept here until release; the picture is textureId.
     */
    public int computeWarpTexture(int key, int textureId, int width, int height, float[] leftEye, float[] rightEye,
                                  float[] positions, float[] texCoords) {
        GlTexture mask = spotMasks.get(key);
        if (mask != null) {
            return mask.getTextureId();
        }
        ensurePrograms();
        int blurred = blurFilter.blur(textureId, width, height, 3f);
        mask = textureManager.createTextureSized(maskWidth > 0 ? maskWidth : width, maskHeight > 0 ? maskHeight : height);
        textureManager.bindOutput(mask);
        GLES20.glClearColor(0f, 0f, 0f, 1f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        spotProgram.use();
        spotProgram.setTexture("inputImageTexture", 0, textureId);
        spotProgram.setTexture("blurTexture", 1, blurred);
        setEye("leftEye", leftEye, width, height);
        setEye("rightEye", rightEye, width, height);
        spotProgram.setUniform1f("aspect", (float) width / height);
        spotProgram.drawQuad(GlUtil.createFloatBuffer(positions), GlUtil.createFloatBuffer(texCoords));
        textureManager.unbindFramebuffer();
        spotMasks.put(key, mask);
        return mask.getTextureId();
    }

    /** A circle round an eye's outline, in texture coordinates (x scaled by the aspect); none for null. */
    private void setEye(String name, float[] outline, int width, int height) {
        if (outline == null || outline.length < 2) {
            spotProgram.setUniform3fv(name, 1, new float[]{0f, 0f, 0f}, 0);
            return;
        }
        float cx = 0, cy = 0;
        int n = outline.length / 2;
        for (int i = 0; i < n; i++) {
            cx += (outline[2 * i] + 1) / 2 / n;
            cy += (outline[2 * i + 1] + 1) / 2 / n;
        }
        float radius = 0;
        for (int i = 0; i < n; i++) {
            float dx = ((outline[2 * i] + 1) / 2 - cx) * width / height, dy = (outline[2 * i + 1] + 1) / 2 - cy;
            radius = Math.max(radius, (float) Math.hypot(dx, dy));
        }
        spotProgram.setUniform3fv(name, 1, new float[]{cx, cy, radius * 1.5f}, 0);
    }

    /**
     * The picture healed where maskTexture is white, by the intensity; a new texture the caller
     * owns, input stays the caller's.
     */
    public GlTexture warpSlim(GlTexture input, int maskTexture, int width, int height, float intensity) {
        ensurePrograms();
        int blurred = blurFilter.blur(input.getTextureId(), width, height, 3f);
        GlTexture output = textureManager.createTextureSized(width, height);
        textureManager.bindOutput(output);
        healProgram.use();
        healProgram.setTexture("inputImageTexture", 0, input.getTextureId());
        healProgram.setTexture("blurTexture", 1, blurred);
        healProgram.setTexture("maskTexture", 2, maskTexture);
        healProgram.setUniform1f("intensity", intensity);
        healProgram.drawQuad(GlUtil.cubeVertexBuffer, GlUtil.textureCoordBuffer);
        textureManager.unbindFramebuffer();
        return output;
    }

    private void ensurePrograms() {
        if (blurFilter == null) {
            blurFilter = new GaussianBlurFilter();
            spotProgram = new ShaderProgram(MaskFilter.VERTEX_SHADER, SPOT_SHADER);
            healProgram = new ShaderProgram(MaskFilter.VERTEX_SHADER, HEAL_SHADER);
        }
    }

    public void release() {
        for (int i = 0; i < spotMasks.size(); i++) {
            spotMasks.valueAt(i).release();
        }
        spotMasks.clear();
        if (blurFilter != null) {
            blurFilter.release();
            spotProgram.release();
            healProgram.release();
            blurFilter = null;
        }
    }
}
