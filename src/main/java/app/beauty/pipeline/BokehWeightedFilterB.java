/*
 * Renders one GL pass with a program linked from the refocus fragment asset named in the
 * constructor, sampling realTex, imagTex and depthTexture. The setters store size, focus depth,
 * maximum radius and a two-value weight. Each of these becomes a uniform in onDrawStart, which
 * ShaderFilter.draw calls once the program is in use, alongside the static
 * FacePipeline.lookupTable.
 */
package app.beauty.pipeline;

import android.opengl.GLES20;

public class BokehWeightedFilterB extends ShaderFilter {

    public int width;
    public int height;

    public float focusDepth;
    public float maxRadius;

    public float[] weight;

    public int totalLoc;

    public BokehWeightedFilterB() {
        initVertexShader("jfwqzxrh");
    }

    @Override
    public void findLocations() {
        super.findLocations();

        // Texture order for draw is texIds[0] to realTex, texIds[1] to imagTex and texIds[2] to
        // depthTexture.
        textureLocs = new int[3];
        textureLocs[0] = GLES20.glGetUniformLocation(program, "realTex");
        textureLocs[1] = GLES20.glGetUniformLocation(program, "imagTex");
        textureLocs[2] = GLES20.glGetUniformLocation(program, "depthTexture");

        totalLoc = GLES20.glGetUniformLocation(program, "total");
    }


    @Override
    public void onDrawStart() {
        super.onDrawStart();

        setFloat2("size", width, height);

        // Only the first two entries are read, so weight must hold at least two values and be set
        // before draw, or this throws.
        setFloat2("weight", weight[0], weight[1]);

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

    public void setWeight(float[] weight) {
        this.weight = weight;
    }
}
