/*
 * Wraps one GLES 2.0 program that draws a four-vertex triangle strip covering the viewport. setup
 * builds the vertex, texture coordinate and identity matrix buffers, creates the program once and
 * looks up its locations; the constructors differ only in whether the shader sources are given as
 * text or loaded by name. drawQuad binds the program, calls the bindUniforms, beforeDraw and
 * afterDraw hooks that subclasses override, draws, and then unbinds the program. setUniform and
 * bindTexture look up each location by name on every call and act on the program that is currently
 * in use.
 */
package app.beauty.face2;

import android.opengl.GLES20;

import app.gl.GlUtil;
import app.gl.GlResources;
import app.gl.model.GlTexture;

import java.nio.FloatBuffer;

/**
 * The Class GlShaderProgram. Encapsulates shader program handling in a graphics pipeline.
 */
public class GlShaderProgram {


    /**
     * Each buffer is built from the matching values array below and is rewound before each draw.
     */
    public  FloatBuffer vertexBuffer;
    public FloatBuffer texCoordBuffer;
    public FloatBuffer vertexMatrixBuffer;
    public FloatBuffer textureMatrixBuffer;

    public  float[] vertexValues;
    public  float[] texCoordValues;
    public  float[] vertexMatrixValues;
    public  float[] textureMatrixValues;

    /**
     * 0 means there is no program; createProgram builds one only while it is 0, and release sets
     * it back to 0.
     */
    public int program = 0;

    public  int positionLocation;
    public int texCoordLocation;

    /**
     * Both stay -1 until fetchLocations runs, and drawQuad skips the matrix uploads while they are
     * -1.
     */
    public int vertexMatrixLocation = -1;
    public int textureMatrixLocation = -1;

    /**
     * Returns the loaded source text of a shader in the beauty directory, not a path.
     */
    public static String beautyShaderPath(String name){
        return resolveShaderPath("shader/beauty/", name);
    }
    /**
     * Pass-through shaders: the quad is drawn with inputImageTexture sampled unchanged.
     */
    public GlShaderProgram(){
        String vss = "precision highp float;\n" +
                "attribute vec4 position;\n" +
                "attribute vec2 aTextureCoord;\n" +
                "varying vec2 textureCoordinate;\n" +
                "uniform mat4 vertexMatrix;\n" +
                "uniform mat4 textureMatrix;\n" +
                "void main()\n" +
                "{\n" +
                "    gl_Position = vertexMatrix * position;\n" +
                "    textureCoordinate = (textureMatrix * vec4(aTextureCoord, 0.0, 1.0)).xy;" +
                "}";

        String fss = "precision highp float;\n" +
                "varying vec2 textureCoordinate;"+
                "uniform sampler2D inputImageTexture;" +
                "void main()\n" +
                "{\n" +
                "     gl_FragColor = texture2D(inputImageTexture, textureCoordinate);\n" +
                "}";
        initProgram(vss, fss);

    }

    public static String tmpPath(String name) {
        return GlResources.getShaderString("tmp/" + name);
    }
    /**
     * No separator is added, so dir must end with a slash, as "shader/beauty/" does.
     */
    public static String resolveShaderPath(String dir, String name) {
        String shaderPath = dir + name;
        return GlResources.getShaderString(shaderPath);
    }
    //set int float uniform
    public void setUniform(String name, String type, Object value){
        switch (type){
            case "1f":
                int loc1f = GLES20.glGetUniformLocation(program, name);
                float v1f = (float)value;
                GLES20.glUniform1f(loc1f, v1f);
                break;
            case "2f":
                int loc2f = GLES20.glGetUniformLocation(program, name);
                float[] v2f = (float[])value;
                GLES20.glUniform2f(loc2f, v2f[0], v2f[1]);
                break;
            case "3f":
                int loc3f = GLES20.glGetUniformLocation(program, name);
                float[] v3f = (float[])value;
                GLES20.glUniform3f(loc3f, v3f[0], v3f[1], v3f[2]);
                break;
            case "4f":
                int loc4f = GLES20.glGetUniformLocation(program, name);
                float[] v4f = (float[])value;
                GLES20.glUniform4f(loc4f, v4f[0], v4f[1], v4f[2], v4f[3]);
                break;
            case "1fv":
                int loc1fv = GLES20.glGetUniformLocation(program, name);
                float[] v1fv = (float[])value;
                GLES20.glUniform1fv(loc1fv, v1fv.length, v1fv, 0);
                break;
            // The count is length / 2, e.g. 6 floats upload three vec2 values, and a 7th float
            // would be dropped.
            case "2fv":
                int loc2fv = GLES20.glGetUniformLocation(program, name);
                float[] v2fv = (float[])value;
                GLES20.glUniform2fv(loc2fv, v2fv.length / 2, v2fv, 0);
                break;
            case "3fv":
                int loc3fv = GLES20.glGetUniformLocation(program, name);
                float[] v3fv = (float[])value;
                GLES20.glUniform3fv(loc3fv, v3fv.length / 3, v3fv, 0);
                break;
            case "4fv":
                int loc4fv = GLES20.glGetUniformLocation(program, name);
                float[] v4fv = (float[])value;
                GLES20.glUniform4fv(loc4fv, v4fv.length / 4, v4fv, 0);
                break;
            // Uploads one 3x3 matrix without transposing, so the array needs at least 9 floats.
            case "3mfv":
                int loc3mfv = GLES20.glGetUniformLocation(program, name);
                GLES20.glUniformMatrix3fv(loc3mfv, 1, false, (float[])value, 0);
                break;
            case "1i":
                int loc1i = GLES20.glGetUniformLocation(program, name);
                int v1i = (int)value;
                GLES20.glUniform1i(loc1i, v1i);
                break;
            default:break;
        }
    }
    //bind texture
    public void bindTexture(String uTextureName, int textureId, int textureUnit) {
        int location = GLES20.glGetUniformLocation(program,uTextureName);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + textureUnit);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
        GLES20.glUniform1i(location, textureUnit);
    }

    /**
     * Texture parameters are stored on the texture object, so these settings stay in place for
     * every later user of textureId.
     */
    public void bindTextureWithParams(String uTextureName, int textureId, int textureUnit, GlTexture.TextureOptions options) {
        int location = GLES20.glGetUniformLocation(program, uTextureName);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + textureUnit);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
        GLES20.glUniform1i(location, textureUnit);

        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, options.minFilter);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, options.magFilter);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, options.wrapS);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, options.wrapT);
    }

    // deletes the texture with the given id
    public void deleteProgram(int programID){
        if(programID != -1){
            GlUtil.deleteTexture(programID);
        }
    }
    //draw full screen
    public void draw() {
        drawQuad(true, false);
    }

    /**
     * Order matters: use the program, run the bindUniforms hook, upload matrices and attributes,
     * run beforeDraw, draw, then run afterDraw.
     */
    public void drawQuad(boolean clearColorBuffer, boolean enableBlending) {
        if (clearColorBuffer){
            GLES20.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        }

        if(enableBlending){
            GLES20.glEnable(GLES20.GL_BLEND);
            // ONE with ONE_MINUS_SRC_ALPHA composites colors that are already multiplied by alpha.
            GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        }

        GLES20.glUseProgram(program);

        // Runs after glUseProgram so that uniforms set by subclasses go to this program.
        bindUniforms();

        if (vertexMatrixLocation != -1) {
            textureMatrixBuffer.position(0);
            GLES20.glUniformMatrix4fv(vertexMatrixLocation, 1, false, textureMatrixBuffer);
        }
        if (textureMatrixLocation != -1) {
            vertexMatrixBuffer.position(0);
            GLES20.glUniformMatrix4fv(textureMatrixLocation, 1, false, vertexMatrixBuffer);
        }

        vertexBuffer.position(0);
        // The stride of 8 bytes is two floats per vertex.
        GLES20.glVertexAttribPointer(positionLocation, 2, GLES20.GL_FLOAT, false, 2 * 4, vertexBuffer);

        texCoordBuffer.position(0);
        GLES20.glVertexAttribPointer(texCoordLocation, 2, GLES20.GL_FLOAT, false, 2 * 4, texCoordBuffer);


        GLES20.glEnableVertexAttribArray(positionLocation);
        GLES20.glEnableVertexAttribArray(texCoordLocation);

        beforeDraw();

        // Always four vertices, so only the first four vertex pairs in the buffers are drawn.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);

        afterDraw();


        GLES20.glDisableVertexAttribArray(positionLocation);
        GLES20.glDisableVertexAttribArray(texCoordLocation);

        if(enableBlending){
            GLES20.glDisable(GLES20.GL_BLEND);
        }
        // Leaves no program bound, so code that sets uniforms outside drawQuad must call
        // glUseProgram first, as RadialBlurProgram does.
        GLES20.glUseProgram(0);
    }

    public void bindUniforms() {}
    public void beforeDraw() {}
    public void afterDraw() {}

    /**
     * Each lookup returns -1 for a name the linked program does not have.
     */
    public void fetchLocations() {
        vertexMatrixLocation = GLES20.glGetUniformLocation(program, "vertexMatrix");
        textureMatrixLocation = GLES20.glGetUniformLocation(program, "textureMatrix");

        positionLocation = GLES20.glGetAttribLocation(program, "position");
        texCoordLocation = GLES20.glGetAttribLocation(program, "aTextureCoord");
    }
    /**
     * Does nothing while a program exists, so repeated setup calls keep the first program until
     * release.
     */
    public final void createProgram(String vertexSource, String fragmentSource) {
        if (program == 0) {
            program =  GlUtil.createProgram(vertexSource, fragmentSource);
        }
    }

    public final void initProgram(String vSource, String fSource) {
        setup(vSource, fSource);
    }

    //create program and buffer
    public void initWithAssetPrefix(String vsPath, String fsPath, String assetPrefix) {
        String vss = assetPrefix + vsPath;
        String fss = assetPrefix + fsPath;
        initProgram(GlResources.getShaderString(vss), GlResources.getShaderString(fss));
    }

    /**
     * Buffers are built first, then the program, then the locations, because fetchLocations reads
     * from the program.
     */
    public void setup(String vss, String fss) {
        // Clip-space corners in strip order top-left, top-right, bottom-left, bottom-right; each
        // one is paired with the texture coordinate at the same index, so (-1, 1) samples (0, 1).
        vertexValues = new float[]{
                -1.0f, 1.0f,
                1.0f, 1.0f,
                -1.0f, -1.0f,
                1.0f, -1.0f
        };
        vertexBuffer = GlUtil.createFloatBuffer(vertexValues);

        texCoordValues = new float[]{
                0.0f, 1.0f,
                1.0f, 1.0f,
                0.0f, 0.0f,
                1.0f, 0.0f,
        };
        texCoordBuffer = GlUtil.createFloatBuffer(texCoordValues);

        textureMatrixValues = GlUtil.createIdentityMatrix();
        textureMatrixBuffer = GlUtil.createFloatBuffer(textureMatrixValues);

        vertexMatrixValues = GlUtil.createIdentityMatrix();
        vertexMatrixBuffer = GlUtil.createFloatBuffer(vertexMatrixValues);

        createProgram(vss, fss);
        fetchLocations();
    }
    /**
     * true treats vss and fss as source text; false treats them as file names under
     * shader/beauty/.
     */
    public GlShaderProgram(String vss, String fss, boolean isFile){
        if(isFile){
            initProgram(vss, fss);
        }else{
            //file path
            initWithAssetPrefix(vss, fss, "shader/beauty/");
        }
    }
    //assetPrefix-path
    public GlShaderProgram(String vsPath, String fsPath, String assetPrefix) {
        initWithAssetPrefix(vsPath, fsPath, assetPrefix);
    }

    //delete program
    public void release() {
        // GL ignores deleting program 0, so calling release again does no harm, and the reset lets
        // setup create a new program.
        GLES20.glDeleteProgram(program);
        program = 0;
    }

    /**
     * An array of the same length reuses the existing buffer, e.g. 8 floats replacing 8; any other
     * length allocates a new buffer. The values arrays then refer to the caller's arrays.
     */
    public void updateVertices(float[] vertices, float[] texCoords) {
        if (vertexValues.length != vertices.length) {
            vertexValues = vertices;
            vertexBuffer = GlUtil.createFloatBuffer(vertices);
        } else {
            vertexValues = vertices;
            vertexBuffer.clear();
            vertexBuffer.put(vertexValues).position(0);
        }

        if (texCoordValues.length != texCoords.length) {
            texCoordValues = texCoords;
            texCoordBuffer = GlUtil.createFloatBuffer(texCoordValues);
        } else {
            texCoordValues = texCoords;
            texCoordBuffer.clear();
            texCoordBuffer.put(texCoordValues).position(0);
        }
    }
    public void setTextureMatrix(float[] matrix) {
        // The values field keeps a copy, so later changes to matrix do not affect it.
        textureMatrixValues = matrix.clone();
        textureMatrixBuffer = GlUtil.createFloatBuffer(matrix);
    }


    /**
     * Returns -1 when the program has no active uniform with that name.
     */
    public int getUniformLocation(String name) {
        return GLES20.glGetUniformLocation(program, name);
    }
}
