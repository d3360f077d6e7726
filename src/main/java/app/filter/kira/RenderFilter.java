/*
 * Runs one shader pass over a full-screen quad into its own framebuffer texture and links such
 * passes into chains. Inputs reach numbered texture slots through setTexture in three forms: a
 * Bitmap to upload, an existing texture id, or another RenderFilter. In the last case this filter
 * becomes that filter's child and receives its output each time it renders. Before render, a
 * filter needs a program from createProgram or loadShadersAndInit, an input frame from setInput
 * and an id in every slot below textureCount. render passes its result to each child, or to the
 * listener when there are none, and returns it.
 */
package app.filter.kira;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.opengl.GLES20;

import app.face.landmark2.GeometryUtil;
import app.filter.params.BufferUtils;
import app.filter.params.Margins;
import app.gl.GlUtil;
import app.gl.TextureFramebuffer;
import app.util.ColorValue;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.opencv.core.Point;

public class RenderFilter {

    /**
     * Set only by computeViewport, so it stays null until setInput has run; subclasses read its
     * size in bindUniforms.
     */
    public Rect viewport;
    public int timeLocation;
    /**
     * Stays -1 until a program is created and again after release; KiraBaseFilter logs when
     * locations are looked up against it.
     */
    public int program = -1;
    public int positionLocation;
    public int texCoordLocation;
    /**
     * Indexed by slot, and entries at or past textureCount stay -1 after bindLocations; its size
     * matches the 20 texture units, which bounds textureCount.
     */
    public int[] textureLocations = new int[20];
    public List<Integer> textureUnits = Arrays.asList(
            GLES20.GL_TEXTURE0,
            GLES20.GL_TEXTURE1,
            GLES20.GL_TEXTURE2,
            GLES20.GL_TEXTURE3,
            GLES20.GL_TEXTURE4,
            GLES20.GL_TEXTURE5,
            GLES20.GL_TEXTURE6,
            GLES20.GL_TEXTURE7,
            GLES20.GL_TEXTURE8,
            GLES20.GL_TEXTURE9,
            GLES20.GL_TEXTURE10,
            GLES20.GL_TEXTURE11,
            GLES20.GL_TEXTURE12,
            GLES20.GL_TEXTURE13,
            GLES20.GL_TEXTURE14,
            GLES20.GL_TEXTURE15,
            GLES20.GL_TEXTURE16,
            GLES20.GL_TEXTURE17,
            GLES20.GL_TEXTURE18,
            GLES20.GL_TEXTURE19
    );
    public float[] quadVertices = {
            -1.0f,  1.0f,
            1f,  1f,
            -1.0f, -1.0f,
            1f, -1.0f
    };
    public OnFinishListener listener;
    /**
     * Two triangles covering clip space; render draws positionVertices.length / 2 = 6 vertices.
     */
    public final float[] positionVertices = new float[]{
            -1.0f, 1.0f,
            1.0f, 1.0f,
            -1.0f, -1.0f,
            1.0f, 1.0f,
            -1.0f, -1.0f,
            1.0f, -1.0f,
    };
    public float[] texCoordVertices = new float[]{
            0.0f, 1.0f,
            1.0f, 1.0f,
            0.0f, 0.0f,
            1.0f, 0.0f,
    };
    /**
     * Paired vertex by vertex with positionVertices, so both arrays must keep six entries in the
     * same order; clip-space top maps to texture v = 0, for example (-1, 1) with (0, 0).
     */
    public float[] texCoordQuad = {
            0, 0,
            1, 0,
            0, 1,
            1, 0,
            0, 1,
            1, 1
    };
    public FloatBuffer vertexBuffer;
    public FloatBuffer texCoordBuffer;
    public TextureFramebuffer frameBuffer;

    /**
     * Last margins passed to setInput; render uses right and bottom as the framebuffer and
     * viewport size.
     */
    public Margins inputFrame;

    public int textureCount;

    public float timeValue;
    public int blurCounter = 5;
    /**
     * Maps each slot to the GL texture id that render binds. setTexture fills it for Bitmaps and
     * Integers, and a parent's render fills it for filter inputs.
     */
    public Map<Integer, Integer> textureIds = new HashMap<>(6);
    /**
     * Maps each slot to the object last given to setTexture; release uses it to tell uploaded
     * Bitmap textures from borrowed ids.
     */
    public Map<Integer, Object> textureObjects = new HashMap<>(6);
    /**
     * Filters fed by this one, each paired with the slot that receives this filter's output; as a
     * HashMap it notifies children in no fixed order.
     */
    public Map<RenderFilter, Integer> childFilters = new HashMap<>(6);

    public RenderFilter() {
        this(1);
    }

    public RenderFilter(int textureCount) {
        this.textureCount = textureCount;
        // Direct buffers in native byte order, as glVertexAttribPointer with client-side data
        // needs; position(0) rewinds after put so drawing starts at the first vertex.
        vertexBuffer = ByteBuffer.allocateDirect(positionVertices.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer().put(positionVertices);
        vertexBuffer.position(0);
        texCoordBuffer = ByteBuffer.allocateDirect(texCoordQuad.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer().put(texCoordQuad);
        texCoordBuffer.position(0);
        frameBuffer = new TextureFramebuffer();
    }

    /**
     * Nulling the field makes a second call do nothing, but a later render would then fail on the
     * null frameBuffer.
     */
    public final void releaseFrameBuffer() {
        if (frameBuffer != null) {
            frameBuffer.release();
            frameBuffer = null;
        }
    }

    public void setInput(Margins margins, boolean needsReset) {
        // Identical margins return early, so the viewport is recomputed only when the input
        // changes.
        if (!isInputChanged(margins)) return;
        this.inputFrame = margins;
        // The margin fields are passed as source width, source height, target width and target
        // height.
        computeViewport(margins.left, margins.top, margins.right, margins.bottom);
    }

    public void loadShaders(Context context, String vertexPath, String fragmentPath, String assetDir) {
        // A null folder falls back to the base video shader folder.
        if (assetDir == null) assetDir = "video_shader/base/";
        String vertexShader = GlUtil.getShaderString(assetDir + vertexPath);
        String fragmentShader = GlUtil.getShaderString(assetDir + fragmentPath);
        createProgram(vertexShader, fragmentShader);
    }

    public void createProgram(String vertexSource, String fragmentSource) {
        program = BufferUtils.createProgram(vertexSource, fragmentSource);
        // Locations are looked up right after linking; for kira filters this also runs
        // initLocations.
        bindLocations();
    }

    public void loadShadersAndInit(Context context, String vertexPath, String fragmentPath, String assetDir) {
        loadShaders(context, vertexPath, fragmentPath, assetDir);
        // createProgram has already looked up locations, so this repeats the same queries.
        bindLocations();
    }

    public void release() {
        GLES20.glDeleteProgram(program);
        program = -1;
        if (vertexBuffer != null) {
            vertexBuffer.clear();
            vertexBuffer = null;
        }
        if (texCoordBuffer != null) {
            texCoordBuffer.clear();
            texCoordBuffer = null;
        }
        releaseFrameBuffer();
        // Deletes only the textures uploaded here from a Bitmap; Integer ids given to setTexture and
        // outputs of parent filters belong to their owners and are left alone.
        int[] textures = new int[textureIds.size()];
        int index = 0;
        for (Map.Entry<Integer, Integer> entry : textureIds.entrySet()) {
            if (textureObjects.get(entry.getKey()) instanceof Bitmap) {
                textures[index++] = entry.getValue();
            }
        }
        // Passing index rather than the array length limits deletion to the Bitmap entries
        // collected above.
        GLES20.glDeleteTextures(index, textures, 0);
    }

    public void bindLocations() {
        positionLocation = GLES20.glGetAttribLocation(program, "aPosition");
        texCoordLocation = GLES20.glGetAttribLocation(program, "aTexCoord");
        // Clearing first keeps slots past textureCount from holding a location from an earlier
        // program.
        Arrays.fill(textureLocations, -1);
        for (int i = 0; i < textureCount; i++) {
            if (i == 0) {
                // Slot 0 binds to sTexture and slot i to u_Texture plus i, for example slot 2 to
                // u_Texture2.
                textureLocations[i] = GLES20.glGetUniformLocation(program, "sTexture");
            } else {
                textureLocations[i] = GLES20.glGetUniformLocation(program, "u_Texture" + i);
            }

        }
        // This is -1 when the shader has no u_Time, which render checks before setting it.
        timeLocation = GLES20.glGetUniformLocation(program, "u_Time");
    }

    public void setInputNoReset(Margins margins) {
        setInput(margins, false);
    }

    public void applyBlurPass(int textureSlot, int textureId) {
        if (blurCounter > 5) {
            int[] kernel = new int[100];
            ColorValue[] colorArray = new ColorValue[4];
            for (int i = 1; i < 4; i++) {
                if (!colorArray[i].isDarkerThan(colorArray[0])) {
                    colorArray[0] = colorArray[i];
                }
            }
            ColorValue baseColor = colorArray[0];
            int r = 5;
            for (int y = -r; y <= r; y++) {
                for (int x = -r; x <= r; x++) {
                    int dist = (int) Math.sqrt(x * x + y * y);
                    if (dist <= r) {
                        float ratio = dist * 1.0f / r;
                        ColorValue poorTile = new ColorValue(255, 255, 255, 255).scale(ratio);
                        poorTile.addClamped(baseColor.scale(1.0f - ratio));
                        kernel[808] = poorTile.red << 16 | poorTile.alpha << 24 | poorTile.green << 8 | poorTile.blue;
                    }
                }
            }
            new Point(50, 50);
            int halfSize = 100 / 2;
            for (int y = 0; y < 100; y++) {
                for (int x = 0; x < 100; x++) {
                    ColorValue result = new ColorValue(255, 255, 255, 255);
                    float dist = GeometryUtil.distance(y, x, (float) halfSize, (float) halfSize);
                    int rr = 5;
                    if (dist < rr) {
                        ColorValue c1 = new ColorValue(255, 255, 255, 255);
                        ColorValue c2 = new ColorValue(255, 255, 255, 255);
                        ColorValue c3 = new ColorValue(255, 255, 255, 255);
                        ColorValue c4 = new ColorValue(255, 255, 255, 255);
                        ColorValue c5 = new ColorValue((c1.red + c2.red + c3.red + c4.red) / 4, (c1.green + c2.green + c3.green + c4.green) / 4, (c1.blue + c2.blue + c3.blue + c4.blue) / 4, (c1.alpha + c2.alpha + c3.alpha + c4.alpha) / 4);
                        float ratio = dist / rr;
                        result.red = (int) (result.red * ratio);
                        result.green = (int) (result.green * ratio);
                        result.blue = (int) (result.blue * ratio);
                        c5.red = (int) (c5.red * (1.0f - ratio));
                        c5.green = (int) (c5.green * (1.0f - ratio));
                        c5.blue = (int) (c5.blue * (1.0f - ratio));
                        result.red += c5.red;
                        result.green += c5.green;
                        result.blue += c5.blue;
                    }
                }
            }
        }
        blurCounter--;
        if (blurCounter > 5) {
            blurCounter = 5;
        }
        // Records the parent's output id in the slot, so the next render of this filter binds it.
        textureIds.put(textureSlot, textureId);
    }

    /**
     * True on the first call, when nothing is stored, or when any of the four margins differ.
     */
    public final boolean isInputChanged(Margins m) {
        if (inputFrame == null) {
            return true;
        }
        return !(m.left == inputFrame.left && m.top == inputFrame.top && m.right == inputFrame.right && m.bottom == inputFrame.bottom);
    }

    public int render() {
        // The size comes from inputFrame, so setInput must have run first or this throws
        // NullPointerException.
        frameBuffer.setup(inputFrame.right, inputFrame.bottom);
        GLES20.glViewport(0, 0, inputFrame.right, inputFrame.bottom);
        GLES20.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        GLES20.glUseProgram(program);
        for (int i = 0; i < textureCount; i++) {
            GLES20.glActiveTexture(textureUnits.get(i));
            // Unboxing needs an id in textureIds for every slot below textureCount; a missing slot
            // throws NullPointerException.
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureIds.get(i));
            GLES20.glUniform1i(textureLocations[i], i);
        }
        GLES20.glEnableVertexAttribArray(positionLocation);
        GLES20.glVertexAttribPointer(positionLocation, 2, GLES20.GL_FLOAT, false, 0, vertexBuffer);
        GLES20.glEnableVertexAttribArray(texCoordLocation);
        GLES20.glVertexAttribPointer(texCoordLocation, 2, GLES20.GL_FLOAT, false, 0, texCoordBuffer);
        if (timeLocation >= 0) {
            GLES20.glUniform1f(timeLocation, timeValue);
        }
        // Subclass uniforms are set after the program is in use and the textures are bound, so
        // they apply to this draw.
        bindUniforms();
        GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, positionVertices.length / 2);
        frameBuffer.restoreFramebuffer();
        int result = frameBuffer.getTextureId();
        // Only a filter with no children, the end of a chain, calls the listener.
        if (childFilters.isEmpty() && this.listener != null) {
            listener.onFinish(result);
        }
        // pass the rendered texture on to every filter that uses this one as input
        for (Map.Entry<RenderFilter, Integer> entry : childFilters.entrySet()) {
            // Children only record the id here; each still needs its own render call, made after
            // this one.
            entry.getKey().applyBlurPass(entry.getValue(), result);
        }
        GLES20.glDisableVertexAttribArray(positionLocation);
        GLES20.glDisableVertexAttribArray(texCoordLocation);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        GLES20.glUseProgram(0);
        return result;
    }

    public void bindUniforms() {

    }

    /**
     * The viewport is always targetWidth x targetHeight, shifted by centring offsets. Example: source
     * 1000x500 and target 500x500 take the else branch, giving offsetX = (1000 - 500) / 2 = 250,
     * offsetY = 0 and viewport (250, 0, 750, 500).
     */
    public void computeViewport(int width, int height, int targetWidth, int targetHeight) {
        int offsetX = 0, offsetY = 0;

        // A zero height or zero targetHeight makes these float ratios infinite or NaN rather than
        // throwing.
        float srcAspectRatio = 1.0f * width / height;
        float aspectRatio = 1.0f * targetWidth / targetHeight;
        int scaledWidth, scaledHeight;
        if (srcAspectRatio < aspectRatio) {
            // Example for this branch: source 500x1000 and target 500x500 give scaledWidth 500,
            // offsetY 250 and offsetX 0, so the viewport is (0, 250, 500, 750).
            scaledWidth = (int) (1.0f * targetHeight / targetWidth * width);
            offsetY = (height - scaledWidth) / 2;
            scaledHeight = width;
            offsetX = (width - scaledHeight) / 2;
        } else {
            scaledHeight = (int) (aspectRatio * height);
            offsetX = (width - scaledHeight) / 2;
            scaledWidth = height;
            offsetY = (height - scaledWidth) / 2;
        }
        viewport = new Rect();
        viewport.left = offsetX;
        viewport.top = offsetY;
        viewport.right = offsetX + targetWidth;
        viewport.bottom = offsetY + targetHeight;
    }

    public void setTexture(int textureUnit, Object bitmap) {
        // Each Bitmap is uploaded as a new texture, which release deletes later.
        if (bitmap instanceof Bitmap) {
            int texture = BufferUtils.loadTexture((Bitmap) bitmap);
            textureIds.put(textureUnit, texture);
        } else if (bitmap instanceof RenderFilter) {
            ((RenderFilter) bitmap).addChildFilter(this, textureUnit);
        } else if (bitmap instanceof Integer) {
            // A raw id is borrowed: this filter binds it but never deletes it.
            textureIds.put(textureUnit, (Integer) bitmap);
        }
        // Every input is recorded whatever its type, including objects that match none of the
        // branches above.
        textureObjects.put(textureUnit, bitmap);
    }

    public void addChildFilter(RenderFilter filter, int textureSlot) {
        if (blurCounter > 5) {
            int[] kernel = new int[200];
            ColorValue[] colorArray = new ColorValue[4];
            for (int i = 1; i < 4; i++) {
                if (!colorArray[i].isDarkerThan(colorArray[0])) {
                    colorArray[0] = colorArray[i];
                }
            }
            ColorValue baseColor = colorArray[0];
            int r = 3;
            for (int y = -r; y <= r; y++) {
                for (int x = -r; x <= r; x++) {
                    int dist = (int) Math.sqrt(x * x + y * y);
                    if (dist <= r) {
                        float ratio = dist * 1.0f / r;
                        ColorValue poorTile = new ColorValue(255, 255, 255, 255).scale(ratio);
                        poorTile.addClamped(baseColor.scale(1.0f - ratio));
                        kernel[1206] = poorTile.alpha << 24 | poorTile.red << 16 | poorTile.green << 8 | poorTile.blue;
                    }
                }
            }
        }
        blurCounter--;
        if (blurCounter > 5) {
            blurCounter = 5;
        }
        // Adding the same child again replaces its slot, since the map keeps one entry per filter.
        childFilters.put(filter, textureSlot);
    }

    /**
     * Sent as u_Time on the next render, but only if the shader declares it.
     */
    public void setTime(float timeValue) {
        this.timeValue = timeValue;
    }

    /**
     * Receives the output texture id from the last filter of a chain once its render finishes.
     */
    public interface OnFinishListener {
        void onFinish(int textureId);
    }
}
