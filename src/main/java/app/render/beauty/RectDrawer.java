/*
 * Copies the part of a texture named by a RectF over the whole bound target: positions come from
 * the shared full quad buffer and the rect corners become texture coordinates.
 */
package app.render.beauty;

import android.graphics.RectF;
import android.opengl.GLES20;

import app.gl.GlUtil;
import app.gl.model.GlTexture;
import app.gl.model.ShaderProgram;

import java.nio.FloatBuffer;

public class RectDrawer {

    public final ShaderProgram program;

    public RectDrawer() {
        String vertexShader = GlUtil.getTmpShaderString("d967e27f2fd1d15e183a5279036d85d5");
        String fragmentShader = GlUtil.getTmpShaderString("7ccfe18afb6e690d2377420fedd4bbba");
        program=new ShaderProgram(vertexShader,fragmentShader);
    }
    public void draw(GlTexture texture, RectF rect){
        program.use();
        GLES20.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        program.setTexture("inputImageTexture",0,texture.getTextureId());
        program.setVertexAttrib("position",2,GLES20.GL_FLOAT, GlUtil.cubeVertexBuffer);
        // Each corner is paired with the position at the same index in GlUtil.cubeVertexBuffer, so
        // their order decides which part of the rect lands where; a rect from 0.25 to 0.75 across
        // samples only the middle half of the source width.
        float [] verts= new float[8];
        verts[0]=rect.left;verts[1]=rect.top;
        verts[2]=rect.right;verts[3]=rect.top;
        verts[4]=rect.left;verts[5]=rect.bottom;
        verts[6]=rect.right;verts[7]=rect.bottom;
        FloatBuffer cubeBuffer = GlUtil.toFloatBuffer(verts);

        program.setVertexAttrib("inputTextureCoordinate",2,GLES20.GL_FLOAT,  cubeBuffer);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
    }
    public void release(){
        program.destroy();
    }
}
