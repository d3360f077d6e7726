/*
 * Holds a grain amount and a reference frame size, and uploads grain, width and height as float
 * uniforms before each draw; setFrameSize fits the frame's aspect ratio to a 1080-pixel long side.
 */
package filter.render.pass;

import android.opengl.GLES20;

public class GrainFilter extends BaseFilter {
    public float grain;
    public int grainLocation;
    public int height;
    public int heightLocation;
    public int width;
    public int widthLocation;

    public GrainFilter() {
        super("hgosvbfx");
        this.grain = 0.0f;
    }

    public void initLocations() {
        super.initLocations();
        this.grainLocation = GLES20.glGetUniformLocation(this.programId, "grain");
        this.widthLocation = GLES20.glGetUniformLocation(this.programId, "width");
        this.heightLocation = GLES20.glGetUniformLocation(this.programId, "height");
    }

    public void setUniforms() {
        setFloat(this.grainLocation, this.grain);
        setFloat(this.widthLocation, (float) this.width);
        setFloat(this.heightLocation, (float) this.height);
    }

    public void setGrain(float progress) {
        // Progress 0 gives 0, 0.5 gives 10 and 1 gives 20.
        this.grain = scaleToRange(progress, 0.0f, 20.0f);
    }

    // Fits the frame's aspect ratio into a 1080 long side.
    public void setFrameSize(int width, int height) {
        float ratio = ((float) width) / ((float) height);
        // A 1920x1080 frame gives a ratio of about 1.78 and stores 1080x607, truncating 607.5; a
        // square frame takes the branch below and stores 1080x1080.
        if (ratio > 1.0f) {
            this.width = 1080;
            this.height = (int) (((float) 1080) / ratio);
            return;
        }
        this.height = 1080;
        // A portrait 1080x1920 frame gives a ratio of 0.5625 and stores width 607 and height 1080.
        this.width = (int) (((float) 1080) * ratio);
    }
}
