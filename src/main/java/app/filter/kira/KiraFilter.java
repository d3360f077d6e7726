/*
 * Runs a fixed multi-pass effect on one input texture. The constructor builds the pass graph once
 * through initGraph. onSizeChanged then gives each pass its input size: full image size for the
 * blend stages, and reduced sizes worked out from the screen width and the shared ShaderParams
 * values for the edge and blur stages. drawFrame binds the input texture to the passes that read
 * it directly and evaluates the graph. setMode swaps the shared preset and reruns sizing with the
 * stored size.
 */
package app.filter.kira;

import app.filter.params.Margins;
import app.util.ScreenUtils;

import java.util.LinkedList;
import java.util.List;

public class KiraFilter {
    public PassGraph graph;
    public GrayScaleFilter pass0;
    public DerivativePass pass1;
    public HarrisCornerFilter pass2;
    public MultiplyPass pass3;
    public BlendAddFilter pass4;
    public BlendAddFilter pass5;
    public BlendAddFilter pass6;
    public BlendAddFilter pass7;
    public BlendScreenPass pass8;
    public ColorMatrixPass pass9;
    public ColorToneFilter pass10;
    public SharpenPass pass19;
    public GaussianBlurFilter pass20;
    public GaussianBlurFilter pass21;
    public LanczosPass pass22;
    public LanczosPass pass23;
    public KawaseBlurFilter pass24;
    public List<MotionBlurPass> pass18;
    public List<MotionBlurPass> pass17;
    public List<MotionBlurPass> pass16;
    public List<MotionBlurPass> pass15;
    public GammaFilter pass25;
    public float brightness;
    public int width = 0;
    public int height = 0;
    public boolean animation = false;
    public int preset = 1;
    public float value = -1;

    public KiraFilter() {
        graph = new PassGraph();
        initGraph();
    }

    public final void initGraph() {
        ShaderParams.applyPreset(preset);

        pass0 = new GrayScaleFilter();
        pass1 = new DerivativePass();
        pass2 = new HarrisCornerFilter();
        pass3 = new MultiplyPass();
        pass4 = new BlendAddFilter();
        pass5 = new BlendAddFilter();
        pass6 = new BlendAddFilter();
        pass7 = new BlendAddFilter();
        pass8 = new BlendScreenPass();
        pass9 = new ColorMatrixPass();
        pass10 = new ColorToneFilter();
        pass19 = new SharpenPass();
        pass20 = new GaussianBlurFilter(1.5f);
        pass21 = new GaussianBlurFilter(1.5f);
        pass22 = new LanczosPass();
        pass23 = new LanczosPass();
        pass24 = new KawaseBlurFilter();
        pass25 = new GammaFilter();

        // Edge chain: pass0 feeds pass1, the two Gaussian passes and pass2, which ends in slot 0
        // of pass3; slot 1 of pass3 receives the raw input in drawFrame.
        graph.beginChain(pass0)
                .append(pass1)
                .append(pass21)
                .append(pass20)
                .append(pass2)
                // multiply
                .appendAt(pass3, 0)
        ;
        graph.beginBranch(pass3)
                .append(pass23)
                .append(pass22)
        ;

        // blur far strength
        pass18 = new LinkedList<>();
        pass17 = new LinkedList<>();
        pass16 = new LinkedList<>();
        pass15 = new LinkedList<>();
        PassGraph tmpGraph;
        tmpGraph = graph.beginBranch(pass22);
        for (int i = 0; i < 8; i++) {
            MotionBlurPass pass = new MotionBlurPass();
            tmpGraph = tmpGraph.append(pass);
            pass18.add(pass);
        }
        // Both eight-pass groups end in pass4, on slots 0 and 1, and the three-pass groups below
        // end in pass5. pass24 is appended twice with the same input, and evaluate renders it once
        // per frame.
        tmpGraph.appendAt(pass4, 0);

        tmpGraph = graph.beginBranch(pass22);
        for (int i = 0; i < 8; i++) {
            MotionBlurPass pass = new MotionBlurPass();
            tmpGraph = tmpGraph.append(pass);
            pass17.add(pass);
        }
        tmpGraph.appendAt(pass4, 1);

        // blur near strength
        tmpGraph = graph.beginBranch(pass22)
                .append(pass24);
        for (int i = 0; i < 3; i++) {
            MotionBlurPass pass = new MotionBlurPass();
            tmpGraph = tmpGraph.append(pass);
            pass16.add(pass);
        }
        tmpGraph.appendAt(pass5, 0);

        tmpGraph = graph.beginBranch(pass22)
                .append(pass24);
        for (int i = 0; i < 3; i++) {
            MotionBlurPass pass = new MotionBlurPass();
            tmpGraph = tmpGraph.append(pass);
            pass15.add(pass);
        }
        tmpGraph.appendAt(pass5, 1);

        // blend sharp and blur
        graph.beginBranch(pass4)
                .append(pass19)
                .appendAt(pass6, 0);
        graph.beginBranch(pass5)
                .appendAt(pass6, 1);

        // pass25 reads the raw input and fills slot 0 of pass7. The blended blur result goes
        // through pass10 into slot 1, and pass7 is the final output.
        graph.beginChain(pass25)
                .appendAt(pass7, 0);
        graph.beginBranch(pass6)
                .append(pass10)
                .appendAt(pass7, 1);

        graph.setOutput(pass7);

        pass10.setOpacity(0.65f);
        pass10.setTone(new float[]{1, 1, 1}, false);
    }

    public void onSizeChanged(int width, int height) {
        // A zero width or height would make the integer division for pass24Size.bottom throw
        // ArithmeticException, so sizing waits for a real size.
        if (pass0 == null
                || width * height == 0) return;
        this.width = width;
        this.height = height;
        int dpWidth = ScreenUtils.pxToDp(ScreenUtils.getScreenWidth());
        Margins imageSize = new Margins();
        imageSize.left = width;
        imageSize.top = height;
        imageSize.right = width;
        imageSize.bottom = height;
        Margins pass23Size = new Margins();
        pass23Size.left = imageSize.left;
        pass23Size.top = imageSize.top;
        // Example with preset 1, a 400 dp screen and a 1080×1920 image: right = (int)(400 / 1.25)
        // = 320, and bottom = (int)(320.0 × 1920 / 1080) = 568.
        pass23Size.right = (int) (dpWidth / (ShaderParams.params[111] + 1.0));
        pass23Size.bottom = (int) (dpWidth / (ShaderParams.params[111] + 1.0) * imageSize.bottom / imageSize.right);
        Margins pass24Size = new Margins();
        pass24Size.left = imageSize.left;
        pass24Size.top = imageSize.top;
        pass24Size.right = (int) (dpWidth * ShaderParams.params[109] * 4.0f);
        // The cast comes before the multiply, so this is integer math: (int)(400 × 0.375 × 4) =
        // 600, then 600 × 1920 / 1080 = 1066.
        pass24Size.bottom = (int) (dpWidth * ShaderParams.params[109] * 4.0f) * imageSize.bottom / imageSize.right;
        Margins pass21Size = new Margins();
        pass21Size.left = 1920;
        pass21Size.top = 1080;
        pass21Size.right = 1920;
        pass21Size.bottom = 1080;

        pass0.setInputNoReset(pass24Size);
        pass1.setInputNoReset(pass24Size);
        pass2.setInputNoReset(pass24Size);
        pass20.setInputNoReset(pass24Size);
        pass20.setVertical(false);
        pass21.setInputNoReset(pass24Size);
        pass21.setVertical(true);
        // rgba texture in #1
        pass3.setInputNoReset(pass24Size);
        // pass23 takes the width from pass24Size and the height from pass23Size. Both Lanczos
        // passes get pass24Size as their image size, so in the example above their offsets are
        // 1/1066 on y for pass23 and 1/600 on x for pass22.
        Margins pass23Input = new Margins();
        pass23Input.left = pass23Size.left;
        pass23Input.top = pass23Size.top;
        pass23Input.right = pass24Size.right;
        pass23Input.bottom = pass23Size.bottom;
        pass23.setInputNoReset(pass23Input);
        pass23.setHorizontal(true);
        pass23.setImageSize(pass24Size.right, pass24Size.bottom);
        pass22.setInputNoReset(pass23Size);
        pass22.setHorizontal(false);
        pass22.setImageSize(pass24Size.right, pass24Size.bottom);
        pass24.setInputNoReset(pass23Size);
        pass4.setInputNoReset(imageSize);
        pass5.setInputNoReset(imageSize);
        pass9.setInputNoReset(imageSize);
        pass19.setInputNoReset(imageSize);
        pass6.setInputNoReset(imageSize);
        pass7.setInputNoReset(imageSize);
        pass8.setInputNoReset(imageSize);
        pass10.setInputNoReset(imageSize);
        pass25.setInputNoReset(imageSize);

        // Radius 1.0 sends the eight-pass groups down the params 105/107 path in MotionBlurPass,
        // and radius 0.4 sends the three-pass groups down the 106/108/112 path.
        for (MotionBlurPass pass : pass18) {
            pass.setInputNoReset(pass23Size);
            pass.setRadiusAngle(1.0f, 45.0f);
        }
        for (MotionBlurPass pass : pass17) {
            pass.setInputNoReset(pass23Size);
            pass.setRadiusAngle(1.0f, 135.0f);
        }
        for (MotionBlurPass pass : pass16) {
            pass.setInputNoReset(pass23Size);
            pass.setRadiusAngle(0.4f, 45.0f);
        }
        for (MotionBlurPass pass : pass15) {
            pass.setInputNoReset(pass23Size);
            pass.setRadiusAngle(0.4f, 135.0f);
        }
    }

    public void release() {
        graph.release();
    }

    public int drawFrame(int index, int length, int inputTexture) {
        if (animation) {
            // value flips sign every animated frame and Math.random is uniform in [0, 1). About
            // 80% of frames therefore nudge pass2's scale by ±0.002, and about 90% turn every blur
            // by ±0.72 degrees (0.002 × 360).
            float random = (float) Math.random();
            value *= -1;
            if (random > 0.2f) pass2.setScale(1.0f + 0.002f * value);
            if (random > 0.1f) setBlurStrength(0.002f * value);
        }

        pass0.setTexture(0, inputTexture);
        pass25.setTexture(0, inputTexture);
        pass3.setTexture(1, inputTexture);
        // Only values at or below zero reach the passes: 0.3 becomes 0, while -0.2 stays -0.2.
        return graph.evaluate(Math.min(this.brightness, 0.0f));
    }

    public void setAnimated(boolean animation) {
        this.animation = animation;
    }

    public void setTint(float[] tone) {
        // A null tone applies a zero array immediately, which gives r = g = b = 0.
        if (tone == null) applyTint(new float[3], true);
        applyTint(tone, false);
    }

    public final void applyTint(float[] tone, boolean immediate) {
        if (pass10 == null || tone == null) return;
        float degree = 0;
        // tone[0] is a phase in turns (6.28319 ≈ 2π), with the channels offset by 0, 2/3 and 1/3
        // turn. tone[1] sets the depth and tone[2] scales all three. Tone {0, 1, 1} yields about
        // {1, 0.055, 0.055}, because cos(4π/3) = cos(2π/3) = -0.5.
        float r = (float) (tone[2] * (tone[1] * 0.63 * (Math.cos((tone[0] + degree) * 6.28319) - 1.0) + 1.0));
        float g = (float) (tone[2] * (tone[1] * 0.63 * (Math.cos((tone[0] + 2.0 / 3.0 + degree) * 6.28319) - 1.0) + 1.0));
        float b = (float) (tone[2] * (tone[1] * 0.63 * (Math.cos((tone[0] + 1.0 / 3.0 + degree) * 6.28319) - 1.0) + 1.0));
        pass10.setTone(new float[]{r, g, b}, immediate);
    }

    /**
     * Applies one strength to all 22 motion-blur passes; MotionBlurPass turns it into an angle
     * offset of strength × 360 degrees.
     */
    public final void setBlurStrength(float increament) {
        if (pass18 == null) return;
        for (MotionBlurPass pass : pass18) {
            pass.setStrength(increament);
        }
        for (MotionBlurPass pass : pass17) {
            pass.setStrength(increament);
        }
        for (MotionBlurPass pass : pass16) {
            pass.setStrength(increament);
        }
        for (MotionBlurPass pass : pass15) {
            pass.setStrength(increament);
        }
    }

    public void setMode(int modeId) {
        // A repeated preset returns early. Otherwise sizes are recomputed, because params[109] and
        // params[111] feed onSizeChanged, while the motion-blur values are read on every bind
        // anyway.
        if (preset == modeId) return;
        preset = modeId;
        ShaderParams.applyPreset(preset);
        onSizeChanged(width, height);
    }

    public void setIntensity(float intensity) {
        if (pass2 == null) return;
        // Example: intensity 0.4 sets the threshold to 0.2.
        pass2.setThreshold(0.5f * intensity);
    }

    public void setBrightness(float brightness) {
        this.brightness = brightness;
    }
}
