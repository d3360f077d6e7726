/*
 * Draws one full quad from the shared GlUtil buffers with a shader program that samples two
 * textures, the first on texture unit 0 and the second on unit 1. The program is created on the
 * first draw and kept until release drops it.
 */
package app.beauty.mask;

import android.opengl.GLES20;

import app.gl.GlUtil;
import app.gl.model.ShaderProgram;

public class DualTextureDrawer {
    public ShaderProgram program;

    /**
     * Builds the program only when none exists, so repeated draws reuse one instance until release
     * sets the field back to null.
     */
    public final void initProgram(){
        if (program==null){
            String vertexShader = GlUtil.getTmpShaderString("257601bd86c57707cece17c4fa787061");
            String fragmentShader = GlUtil.getTmpShaderString("8698950507e7b2a4c52cfa76feb466d9");
            program=new ShaderProgram(vertexShader,fragmentShader);
        }
    }
    public void draw(int texId0,int texId1){
        initProgram();
        program.use();
        GLES20.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        program.setTexture("inputImageTexture",0,texId0);
        program.setTexture("inputImageTexture2",1,texId1);
        {
            int positionLocation=program.getAttribLocation("position");
            GLES20.glVertexAttribPointer(positionLocation, 2, GLES20.GL_FLOAT, false, 0, GlUtil.cubeVertexBuffer);
            GLES20.glEnableVertexAttribArray(positionLocation);
        }
        {
            int texCoordLocation=program.getAttribLocation("inputTextureCoordinate");
            GLES20.glVertexAttribPointer(texCoordLocation, 2, GLES20.GL_FLOAT, false, 0, GlUtil.textureCoordBuffer);
            GLES20.glEnableVertexAttribArray(texCoordLocation);
        }
        // The four vertices come from the shared GlUtil quad buffers.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP,0,4);
    }
    /**
     * After release the next draw builds a fresh program through initProgram.
     */
    public void release(){
        if(program!=null){
            program.release();
            program=null;
        }
    }
}
