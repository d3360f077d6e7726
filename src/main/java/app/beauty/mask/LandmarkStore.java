/*
 * Warps a texture with a triangle mesh built from two landmark sets: the source points become
 * texture coordinates and the destination points become vertex positions, so each triangle of the
 * image is stretched from its source shape to its destination shape. Both arrays come from
 * buildVertexData with the same layout, so one index in drawOrder picks matching points from each.
 * The shader program is created on the first draw and dropped by release, while the vertex buffers
 * are rebuilt on every call.
 */
package app.beauty.mask;

import android.opengl.GLES20;

import app.gl.GlUtil;
import app.face.contour.LandmarkGeometry;
import app.gl.model.GlTexture;
import app.gl.model.ShaderProgram;

import java.nio.ShortBuffer;

public class LandmarkStore {
    public ShaderProgram program;
    /**
     * The four corners of the unit square, appended last to every vertex array; because they are
     * identical in the source and destination arrays, those corner vertices stay fixed while the
     * landmark vertices move.
     */
    public static float[] defaultTexCoords= new float[]{0.0f,0.0f,
            1.0f,0.0f,
            1.0f,1.0f,
            0.0f,1.0f};
    /**
     * Creates the program only when the field is null; release resets it, so the next draw
     * rebuilds it.
     */
    public final void initProgram(){
        if(program==null){
            String vertexShader = GlUtil.getTmpShaderString("86115e837e6f9a1c7acee33207d11125");
            String fragmentShader= GlUtil.getTmpShaderString("a229eac4a306ef400569389649fecfa3");
            program = new ShaderProgram(vertexShader,fragmentShader);
        }
    }
    // srcLandmarks feed the texture coordinates, dstLandmarks the vertex positions
    public void draw(GlTexture texture, float[] srcLandmarks, float[] dstLandmarks){
        // Both arrays pass through the same builder, so vertex i names the same mesh point in
        // each; the warp only makes sense when the two landmark arrays list the same points in the
        // same order.
        float[] coordData=buildVertexData(srcLandmarks);
        float[] vertexData=buildVertexData(dstLandmarks);
        // Runs after the arrays are built but before any GL state is set, so the program exists
        // before use() is called.
        initProgram();
        program.use();
        GLES20.glClearColor(0.0F, 0.0F, 0.0F, 0.0F);
        // The target is cleared to transparent black, so anything the mesh does not cover stays
        // empty.
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        // The source image sits on unit 0 and is sampled at the coordinates built from
        // srcLandmarks.
        program.setTexture("inputImageTexture", 0, texture.getTextureId());
        {
            int positionLocation=program.getAttribLocation( "position");
            // Each vertex is two floats read tightly packed from a client-side buffer, which is
            // rebuilt on every draw.
            GLES20.glVertexAttribPointer(positionLocation, 2, GLES20.GL_FLOAT,false,0, GlUtil.createFloatBuffer(vertexData));
            GLES20.glEnableVertexAttribArray(positionLocation);
        }
        {
            int texCoordLocation=program.getAttribLocation( "inputTextureCoordinate");
            GLES20.glVertexAttribPointer(texCoordLocation, 2, GLES20.GL_FLOAT,false,0, GlUtil.createFloatBuffer(coordData));
            GLES20.glEnableVertexAttribArray(texCoordLocation);
        }
        // wrap shares the static drawOrder array instead of copying it, and capacity() then gives
        // its full length as the index count.
        ShortBuffer drawListBuffer = ShortBuffer.wrap(drawOrder);
        // Every three entries of drawOrder form one triangle.
        GLES20.glDrawElements(GLES20.GL_TRIANGLES, drawListBuffer.capacity(), GLES20.GL_UNSIGNED_SHORT, drawListBuffer);
    }
    /**
     * Lays out one vertex array as the raw landmark pairs, then the extra points from
     * LandmarkGeometry, then the eight floats of defaultTexCoords. For example, 140 landmark
     * floats and 40 extra floats give 140 + 40 + 8 = 188 floats, that is 94 vertices, with the
     * corners at vertices 90 to 93.
     */
    public final float[] buildVertexData(float[] landmarks){
        // The extra points are derived from the same landmarks with fixed 2000, 2000 arguments
        // that do not follow the texture or target size.
        float[]data=LandmarkGeometry.toEyebrowFloats(landmarks,2000,2000);
        // The 8 extra floats are the four corner pairs copied in last.
        int len=landmarks.length+data.length+8;
        float[] vertexData = new float[len];
        System.arraycopy(landmarks, 0, vertexData, 0, landmarks.length);
        System.arraycopy(data, 0, vertexData, landmarks.length, data.length);
        // arraycopy copies the shared static corners into the new array, so later changes to
        // vertexData never reach defaultTexCoords.
        float[] texCoords = defaultTexCoords;
        System.arraycopy(texCoords, 0, vertexData, landmarks.length+data.length, texCoords.length);
        return vertexData;
    }
    /**
     * Triangle list over the vertex layout of buildVertexData, three indices per triangle; the
     * largest index in the table is 88, so each vertex array must hold at least 89 vertices, 178
     * floats, for every index to refer to a real vertex.
     */
    public static final short drawOrder[] = new short[]{
            (short)25, (short)77, (short)78, (short)77, (short)25, (short)76, (short)85, (short)1, (short)88, (short)1, (short)85, (short)72, (short)49, (short)18, (short)48, (short)18, (short)49, (short)50, (short)88, (short)1, (short)2, (short)72, (short)85, (short)0, (short)20, (short)1, (short)13, (short)1, (short)20, (short)58, (short)88, (short)3, (short)4, (short)3, (short)88, (short)2, (short)2, (short)1, (short)58, (short)16, (short)18,
            (short)21, (short)18, (short)16, (short)17, (short)88, (short)4, (short)5, (short)3, (short)2, (short)58, (short)18, (short)50, (short)19, (short)88, (short)5, (short)6, (short)4, (short)3, (short)65, (short)16, (short)21, (short)15, (short)87, (short)88, (short)6, (short)5, (short)4, (short)71, (short)48, (short)18,
            (short)17, (short)6, (short)5, (short)64, (short)7, (short)87, (short)6, (short)87, (short)7, (short)8, (short)7, (short)6, (short)64, (short)87, (short)8, (short)9, (short)8, (short)7, (short)69, (short)51, (short)50, (short)49, (short)50, (short)51, (short)59, (short)87, (short)10, (short)11, (short)10, (short)87, (short)9,
            (short)9, (short)8, (short)63, (short)55, (short)48, (short)47, (short)48, (short)55, (short)57, (short)86, (short)87, (short)11, (short)10, (short)9, (short)62, (short)21, (short)18, (short)19, (short)11, (short)10, (short)62, (short)48, (short)17, (short)47, (short)12, (short)86, (short)11, (short)86, (short)12, (short)84,
            (short)12, (short)11, (short)34, (short)28, (short)29, (short)24, (short)29, (short)28, (short)14, (short)13, (short)72, (short)22, (short)72, (short)13, (short)1, (short)37, (short)53, (short)54, (short)53, (short)37, (short)36, (short)13, (short)22, (short)29, (short)26, (short)16, (short)27, (short)16, (short)26, (short)17, (short)13, (short)14, (short)20, (short)14,
            (short)13, (short)29, (short)29, (short)22, (short)23, (short)28, (short)27, (short)15, (short)27, (short)28, (short)24, (short)14, (short)15, (short)21, (short)15, (short)14, (short)28, (short)53, (short)35, (short)62, (short)35, (short)53, (short)36, (short)16, (short)15, (short)27, (short)57, (short)55, (short)54, (short)57,
            (short)54, (short)52, (short)49, (short)57, (short)51, (short)57, (short)49, (short)48, (short)19, (short)50, (short)20, (short)21, (short)20, (short)14, (short)20, (short)21, (short)19, (short)20, (short)50, (short)58, (short)24, (short)29, (short)23, (short)0, (short)22, (short)72, (short)22, (short)0, (short)73,
            (short)22, (short)73, (short)23, (short)27, (short)24, (short)25, (short)23, (short)74, (short)24, (short)74, (short)23, (short)73, (short)78, (short)26, (short)25, (short)26, (short)78, (short)40, (short)24, (short)75, (short)25, (short)75, (short)24, (short)74, (short)26, (short)27, (short)25, (short)39, (short)40, (short)46,
            (short)40, (short)39, (short)26, (short)17, (short)26, (short)47, (short)39, (short)30, (short)56, (short)30, (short)39, (short)31, (short)33, (short)38, (short)32, (short)38, (short)33, (short)35, (short)56, (short)26, (short)39, (short)26, (short)56, (short)47, (short)35, (short)33, (short)34, (short)30, (short)31, (short)37, (short)38, (short)35, (short)36,
            (short)31, (short)32, (short)38, (short)32, (short)31, (short)46, (short)46, (short)45, (short)32, (short)45, (short)46, (short)41, (short)41, (short)46, (short)40, (short)35, (short)11, (short)62, (short)11, (short)35, (short)34, (short)33, (short)32, (short)45, (short)41, (short)44, (short)45, (short)44, (short)41, (short)42, (short)34, (short)33,
            (short)44, (short)12, (short)34, (short)43, (short)31, (short)38, (short)37, (short)53, (short)62, (short)61, (short)36, (short)37, (short)38, (short)9, (short)63, (short)62, (short)30, (short)37, (short)55, (short)39, (short)46, (short)31, (short)45, (short)44, (short)33, (short)25, (short)75, (short)76, (short)41, (short)40, (short)81, (short)44, (short)43,
            (short)34, (short)43, (short)44, (short)42, (short)42, (short)41, (short)82, (short)40, (short)80, (short)81, (short)80, (short)40, (short)79, (short)42, (short)82, (short)83, (short)43, (short)42, (short)83, (short)12, (short)43, (short)84, (short)56, (short)30, (short)55, (short)51, (short)66,
            (short)59, (short)66, (short)51, (short)60, (short)71, (short)59, (short)66, (short)59, (short)71, (short)65, (short)71, (short)4, (short)65, (short)50, (short)59, (short)58, (short)69, (short)7, (short)64, (short)69, (short)67, (short)68, (short)67, (short)69, (short)70, (short)57, (short)60,
            (short)51, (short)60, (short)57, (short)52, (short)37, (short)54, (short)55, (short)68, (short)60, (short)52, (short)60, (short)68, (short)67, (short)52, (short)53, (short)61, (short)53, (short)52, (short)54, (short)55, (short)47, (short)56, (short)3, (short)58, (short)65, (short)58, (short)59, (short)65, (short)5, (short)71, (short)64, (short)8, (short)69, (short)63,
            (short)52, (short)61, (short)68, (short)61, (short)62, (short)63, (short)61, (short)63, (short)69, (short)71, (short)70, (short)64, (short)70, (short)71, (short)67, (short)66, (short)60, (short)67, (short)67, (short)71, (short)66, (short)61, (short)69, (short)68, (short)69, (short)64, (short)70, (short)73, (short)0, (short)85, (short)74,
            (short)73, (short)85, (short)40, (short)78, (short)79, (short)75, (short)74, (short)85, (short)76, (short)85, (short)77, (short)85, (short)76, (short)75, (short)77, (short)85, (short)78, (short)86, (short)78, (short)85, (short)78, (short)86, (short)79, (short)41, (short)81, (short)82, (short)80,
            (short)86, (short)81, (short)86, (short)80, (short)79, (short)81, (short)86, (short)82, (short)82, (short)86, (short)83, (short)43, (short)83, (short)84, (short)83, (short)86, (short)84
    };

    /**
     * Frees the program and clears the field, so a later draw creates a new one through
     * initProgram.
     */
    public void release(){
        if(program!=null){
            program.release();
            program=null;
        }
    }
}
