package app.face.reshape;

import android.opengl.GLES20;

import app.gl.GlUtil;
import app.gl.model.GlTexture;
import app.gl.model.TextureManager;

/**
 * The reshape shader programs: the face mesh (vertices where the warped landmarks are, texture
 * coordinates where they were), the landmarks, the face's roll and the per-type intensities go in,
 * and renderFrame draws the input through them into a new texture the caller owns.
 */
public abstract class ReshapeRendererBase {

    public int programId;
    public int positionLocation;
    public int texCoordLocation;

    /**
     * The shader text of an asset; null when the asset cannot be read.
     */
    public String loadShaderAsset(String dir, String name) {
        return GlUtil.getShaderString(dir + name);
    }

    public void initProgram(String vertexShader, String fragmentShader) {
        programId = GlUtil.createProgram(vertexShader, fragmentShader);
        initLocations();
    }

    public abstract void initLocations();

    public abstract GlTexture renderFrame(int textureId, int w, int h, TextureManager textureManager);

    public abstract void setFaceRadian(float radian);

    public abstract void setPoints(float[] points);

    public abstract void setReshapeIntensities(float[] intensitys, float[] intensitys2);

    public abstract void setTexCoords(float[] texCoords);

    public abstract void setVertexCoords(float[] vertexCoords);

    public abstract void setIndices(short[] indices);

    public void release() {
        GLES20.glDeleteProgram(programId);
        programId = 0;
    }
}
