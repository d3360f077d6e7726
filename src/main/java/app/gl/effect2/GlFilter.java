/*
 * Runs one GLES 2.0 shader pass over a full-screen quad into the filter's own framebuffer, and
 * chains such passes into a graph. A filter is set up by loading a program through initShader or
 * one of its variants, which also look up attribute and uniform locations. It is then given bounds
 * and fed its input textures by index. draw renders at the bounds' size and hands its result
 * texture to every filter registered in downstreamTargets, or to the finish listener when there
 * are none. Subclasses set their own uniforms in onBeforeDraw, which draw calls while the program
 * is in use.
 */
package app.gl.effect2;

import android.content.Context;
import android.graphics.Rect;
import android.opengl.GLES20;

import app.gl.GlUtil;

import com.prilaren.utils.EncryptShaderUtil;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.gl.TextureFramebuffer;

public class GlFilter {

    /**
     * Render target for draw, set up at the bounds' size on each draw; destroy and
     * releaseFrameBuffer release it and set it to null.
     */
    public TextureFramebuffer frameBuffer;
    /**
     * -1 until a program is created; destroy deletes it and resets it to -1.
     */
    public int program = -1;
    /**
     * Direct native-order buffers that glVertexAttribPointer reads from client memory on each
     * draw; the constructor and setVertexCoords fill them from vertexCoords and texCoords.
     */
    public FloatBuffer vertexBuffer;
    public FloatBuffer texCoordBuffer;
    public Bounds bounds;
    /**
     * Location of u_Time, and the value uploaded there on each draw when the shader declares it.
     */
    public int timeLocation;
    public float timeValue;
    /**
     * Aspect-fitted rectangle from computeViewport; draw itself uses the full bounds, while
     * subclasses such as the rect blur filters read this size.
     */
    public Rect viewport;
    /**
     * Number of inputs bound on draw; at most 20, the length of both textureUniforms and
     * textureUnits.
     */
    public int textureCount;

    public int posLocation; // 位置
    public int texCoordLocation;
    public int[] textureUniforms = new int[20];
    /**
     * Texture unit i holds input i, and the sampler uniform at textureUniforms[i] is set to i to
     * match.
     */
    public List<Integer> textureUnits = Arrays.asList(GLES20.GL_TEXTURE0, GLES20.GL_TEXTURE1, GLES20.GL_TEXTURE2,
                                                GLES20.GL_TEXTURE3, GLES20.GL_TEXTURE4, GLES20.GL_TEXTURE5,
                                                GLES20.GL_TEXTURE6, GLES20.GL_TEXTURE7, GLES20.GL_TEXTURE8,
                                                GLES20.GL_TEXTURE9, GLES20.GL_TEXTURE10, GLES20.GL_TEXTURE11,
                                                GLES20.GL_TEXTURE12, GLES20.GL_TEXTURE13, GLES20.GL_TEXTURE14,
                                                GLES20.GL_TEXTURE15, GLES20.GL_TEXTURE16, GLES20.GL_TEXTURE17,
                                                GLES20.GL_TEXTURE18, GLES20.GL_TEXTURE19);

    /**
     * Quad in triangle-strip order, top-left, top-right, bottom-left, bottom-right, covering the
     * whole viewport.
     */
    public float[] vertexCoords = new float[]{
            -1.0f, 1.0f,
            1.0f, 1.0f,
            -1.0f, -1.0f,
            1.0f, -1.0f,
    };

    /**
     * One texture coordinate per quad corner, with v = 1 at the top, so the input is drawn without
     * a flip.
     */
    public float[] texCoords = new float[]{
            0.0f, 1.0f,
            1.0f, 1.0f,
            0.0f, 0.0f,
            1.0f, 0.0f,
    };

    /**
     * Keyed by input index. Every index from 0 to textureCount-1 must be set before draw, which
     * unboxes each entry.
     */
    public Map<Integer, Integer> textures = new HashMap<>(6);
    /**
     * Filters that receive this filter's output after draw, each mapped to the input index it
     * fills; as a map it holds one index per filter.
     */
    public Map<GlFilter, Integer> downstreamTargets = new HashMap<>(6);
    public OnFinishListener onFinishListener;

    public GlFilter() {
        this(1);
    }

    /**
     * Fills both direct buffers from the default quad and rewinds them so attribute reads start at
     * the first vertex; no program exists until one of the init methods runs.
     */
    public GlFilter(int textureCount){
        this.textureCount = textureCount;
        vertexBuffer = ByteBuffer.allocateDirect(vertexCoords.length * 4)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer()
                .put(vertexCoords);
        vertexBuffer.position(0);

        texCoordBuffer = ByteBuffer.allocateDirect(texCoords.length * 4)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer()
                .put(texCoords);
        texCoordBuffer.position(0);

        frameBuffer = new TextureFramebuffer();
    }

    /**
     * Frees the program, both buffers and the framebuffer; a later draw would throw on the null
     * framebuffer.
     */
    public void destroy(){
        GLES20.glDeleteProgram(program);
        program = -1;
        if(vertexBuffer != null){
            vertexBuffer.clear();
            vertexBuffer = null;
        }
        if(texCoordBuffer != null){
            texCoordBuffer.clear();
            texCoordBuffer = null;
        }
        releaseFrameBuffer();
    }


    public final void releaseFrameBuffer(){
        if(frameBuffer != null){
            frameBuffer.release();
            frameBuffer = null;
        }
    }

    public Bounds getBounds(){
        return bounds;
    }

    public void initShader(Context context, String vertexPath, String fragmentPath) {
        initShaderFromDir(context, vertexPath, fragmentPath, "shader/base/");
    }

    /**
     * Every init path that takes a Context ends here; createProgram is overridable, so a subclass
     * override can read extra locations before fetchLocations runs.
     */
    public void initShaderFromDir(Context context, String vertexPath, String fragmentPath, String dir) {
        createProgram(context, vertexPath, fragmentPath, dir);
        fetchLocations();
    }

    /**
     * Pairs a fixed vertex asset with the given fragment through createProgramFromAssets, so
     * subclass overrides of createProgram do not run on this path.
     */
    public void initFragmentShader(String fragmentPath) {
        createProgramFromAssets("mtxfndgy", fragmentPath, "shader/base/");
        fetchLocations();
    }

    public void initShaderFromFragment(Context context, String fragmentPath) {
        initShader(context, "mtxfndgy", fragmentPath);
    }

    /**
     * Returns early when the new bounds equal the current ones field by field. The object itself
     * is stored, not a copy. computeViewport then gets x and y as the area to fit into and width
     * and height as the shape to fit.
     */
    public void applyBounds(Bounds newSize, boolean boundsChanged){
        //检测下绘制的范围是否发生了变化
        if(!isBoundsChanged(newSize)){
            return ;
        }
        //更新裁切的范围
        this.bounds = newSize;

        //更新绘图的viewport
        computeViewport(newSize.x, newSize.y, newSize.width, newSize.height);
    }

    /**
     * Builds the program from the two assets at dir plus each name, read through
     * EncryptShaderUtil; a null dir means the base shader folder.
     */
    public void createProgram(Context context, String vertString, String frag, String dir) {
        if(dir == null){
            dir = "shader/base/";
        }

        program = GlUtil.createProgram(EncryptShaderUtil.instance.getShaderStringFromAsset(dir + vertString),
                EncryptShaderUtil.instance.getShaderStringFromAsset(dir + frag));
    }

    /**
     * Same build as createProgram, without a Context.
     */
    public void createProgramFromAssets(String vertString, String frag, String dir) {
        if(dir == null){
            dir = "shader/base/";
        }

        program = GlUtil.createProgram(EncryptShaderUtil.instance.getShaderStringFromAsset(dir + vertString),
                EncryptShaderUtil.instance.getShaderStringFromAsset(dir + frag));
    }

    /**
     * Samplers are looked up as sTexture for input 0 and u_Texture1, u_Texture2 and so on for the
     * rest; a name the shader lacks gives -1, where GL ignores the later glUniform1i.
     */
    public void fetchLocations() {
        posLocation = GLES20.glGetAttribLocation(program, "aPosition");
        texCoordLocation = GLES20.glGetAttribLocation(program, "aTexCoord");
        for(int i = 0; i < textureCount; i ++) {
            if(i == 0) {
                textureUniforms[i] = GLES20.glGetUniformLocation(program, "sTexture");
            }else{
                textureUniforms[i] = GLES20.glGetUniformLocation(program, "u_Texture" + i);
            }
        }
        // Stays -1 when the shader has no u_Time, which draw checks for.
        timeLocation = GLES20.glGetUniformLocation(program, "u_Time");
    }

    public void setBounds(Bounds size){
        applyBounds(size, false);
    }

    /**
     * Replaces any texture already set at that index.
     */
    public void setTexture(int index, int texture){
        textures.put(index, texture);
    }

    /**
     * Needs bounds and every input index from 0 to textureCount-1 set first. Order: bind and clear
     * the framebuffer to transparent, use the program, bind inputs, point attributes at the client
     * buffers, run the subclass hook, then draw the four-vertex strip.
     */
    public void draw(){
        frameBuffer.setup(bounds.width, bounds.height);
        GLES20.glViewport(0, 0, bounds.width, bounds.height);
        GLES20.glClearColor(0f,0f,0f,0f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

        GLES20.glUseProgram(program);

        for(int i = 0; i < textureCount; i ++) {
            GLES20.glActiveTexture(textureUnits.get(i));
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures.get(i));
            GLES20.glUniform1i(textureUniforms[i], i);
        }

        GLES20.glEnableVertexAttribArray(posLocation);
        GLES20.glVertexAttribPointer(posLocation, 2, GLES20.GL_FLOAT, false, 0, vertexBuffer);

        GLES20.glEnableVertexAttribArray(texCoordLocation);
        GLES20.glVertexAttribPointer(texCoordLocation, 2, GLES20.GL_FLOAT, false, 0, texCoordBuffer);

        if (timeLocation >= 0) {
            GLES20.glUniform1f(timeLocation, timeValue);
        }

        // Runs after the program is bound and attributes are set, so a subclass's glUniform calls
        // target program.
        onBeforeDraw();

        //绘制标准的矩形
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        frameBuffer.restoreFramebuffer();

        //完成后的处理
        int toTexture = frameBuffer.getTextureId();
        // The listener fires only for a filter with no downstream targets, so in a chain only the
        // last filter reports.
        if(downstreamTargets.isEmpty() && onFinishListener != null){
            onFinishListener.onFinish(toTexture);
        }
        // Downstream filters only receive the texture id here; each renders when its own draw is
        // called, so draws must run in chain order.
        for(Map.Entry<GlFilter, Integer> entry : downstreamTargets.entrySet()){
            entry.getKey().setTexture(entry.getValue(), toTexture);
        }

        GLES20.glDisableVertexAttribArray(posLocation);
        GLES20.glDisableVertexAttribArray(texCoordLocation);
        // Only the last active unit, textureCount-1, is unbound; the other units keep their
        // inputs.
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        GLES20.glUseProgram(0);
    }

    /**
     * Hook for subclass uniforms; empty by default.
     */
    public void onBeforeDraw(){
    }

    /**
     * Fits a previewW by previewH shape inside renderWidth by renderHeight, centred along the axis
     * with room to spare. Example: render 1080x1920 and preview 1080x1080 give ratios 1.0 >
     * 0.5625, so width 1080, height 1080, startY (1920-1080)/2 = 420, and a viewport from (0,420)
     * to (1080,1500).
     */
    public final void computeViewport(int renderWidth, int renderHeight, int previewW, int previewH) {
        int viewWidth, viewHeight, viewStartX, viewStartY;
        float viewRatio = previewW * 1.0f / previewH;
        float renderRatio = renderWidth * 1.0f / renderHeight;
        if (viewRatio > renderRatio) {
            viewWidth = renderWidth;
            viewHeight = (int) (previewH * 1.0f / previewW * viewWidth);
            viewStartX = 0;
            viewStartY = (renderHeight - viewHeight) / 2;
        }else{
            viewHeight = renderHeight;
            viewWidth = (int) (viewHeight * viewRatio);
            viewStartX = (renderWidth - viewWidth) / 2;
            viewStartY = 0;
        }
        viewport = new Rect();
        viewport.left = viewStartX;
        viewport.top = viewStartY;
        viewport.right = viewStartX + viewWidth;
        viewport.bottom = viewStartY + viewHeight;
    }

    public void setOnFinishListener(OnFinishListener onFinishListener) {
        this.onFinishListener = onFinishListener;
    }

    /**
     * The same as setOnFinishListener: the listener gets the result texture of a filter that
     * feeds no other filter.
     */
    public void onResult(OnFinishListener listener) {
        setOnFinishListener(listener);
    }

    public void addTexture(int index, int texture){
        textures.put(index, texture);
    }

    /**
     * Direction: this filter becomes a downstream target of target, so target's draw output fills
     * this filter's input at index.
     */
    public void linkTo(int index, GlFilter target){
        target.addDownstream(this, index);
    }

    public void addDownstream(GlFilter filter, int index){
        downstreamTargets.put(filter, index);
    }

    /**
     * Reallocates a buffer only when the new array length differs, otherwise overwrites the
     * existing one; both arrays are stored by reference, and draw still issues four vertices, so
     * only the first four coordinate pairs are drawn.
     */
    public void setVertexCoords(float []coords, float[] texCoords){
        if(coords.length != vertexCoords.length) {
            vertexBuffer = ByteBuffer.allocateDirect(coords.length * 4)
                    .order(ByteOrder.nativeOrder())
                    .asFloatBuffer();
        }
        vertexCoords = coords;
        vertexBuffer.clear();
        vertexBuffer.put(vertexCoords).position(0);

        if(texCoords.length != this.texCoords.length) {
            texCoordBuffer = ByteBuffer.allocateDirect(texCoords.length * 4)
                    .order(ByteOrder.nativeOrder())
                    .asFloatBuffer();
        }
        this.texCoords = texCoords;
        texCoordBuffer.clear();
        texCoordBuffer.put(this.texCoords).position(0);
    }

    /**
     * A null current bounds counts as changed, so the first applyBounds always stores bounds and a
     * viewport.
     */
    public final boolean isBoundsChanged(Bounds bounds){
        if(this.bounds == null){
            return true;
        }
        return bounds.x != this.bounds.x
                || bounds.y != this.bounds.y
                || bounds.width != this.bounds.width
                || bounds.height != this.bounds.height;
    }

    /**
     * Receives the output texture id of a filter that has no downstream targets.
     */
    public interface OnFinishListener{
        void onFinish(int textureID);
    }
}
