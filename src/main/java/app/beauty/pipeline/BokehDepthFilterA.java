/*
 * Renders one GL pass with a program linked from a fixed vertex shader and the refocus fragment
 * asset named in the constructor, sampling an input image and a depth texture. The setters store
 * size, focus depth and maximum radius. ShaderFilter.draw calls onDrawStart with the program in
 * use, and onDrawStart uploads those values as uniforms together with the whole static
 * FacePipeline.lookupTable.
 */
package app.beauty.pipeline;

import android.opengl.GLES20;

public class BokehDepthFilterA extends ShaderFilter {

    public int width;
    public int height;

    public float focusDepth;
    public float maxRadius;

    public int totalLoc;

    public BokehDepthFilterA() {
        initVertexShader("jfwqzxrl");
    }

    @Override
    public void findLocations() {
        super.findLocations();

        // draw binds texIds[i] to unit i for textureLocs[i], so callers pass the image first and
        // the depth texture second.
        textureLocs = new int[2];
        textureLocs[0] = GLES20.glGetUniformLocation(program, "inputImageTexture");
        textureLocs[1] = GLES20.glGetUniformLocation(program, "depthTexture");

        totalLoc = GLES20.glGetUniformLocation(program, "total");
    }


    @Override
    public void onDrawStart() {
        super.onDrawStart();

        setFloat2("size", width, height);

        setFloat("focusDepth", focusDepth);
        setFloat("maxRadius", maxRadius);

        GLES20.glUniform1fv(totalLoc, FacePipeline.lookupTable.length, FacePipeline.lookupTable, 0);
    }

    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public void setFocusDepth(float focusDepth) {
        this.focusDepth = focusDepth;
    }

    public void setMaxRadius(float maxRadius) {
        this.maxRadius = maxRadius;
    }
}
