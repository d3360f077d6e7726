/*
 * Generates a one-axis gaussian blur shader pair from sigma at construction. The radius and the
 * normalised weights are computed in Java, and neighbouring taps are merged into pairs that are
 * sampled at weighted offsets. Up to seven pairs get coordinates computed in the vertex shader,
 * and further pairs are offset in the fragment shader. Both builders recompute the same weights
 * and pair counts, so their blurCoordinates arrays agree in size, and bindUniforms sets a
 * one-texel step along x or along y.
 */
package app.filter.kira;

import android.opengl.GLES20;

/**
 * 高斯模糊的主体调用类
 */
public class GaussianBlurFilter extends KiraBaseFilter {
    public float sigma = 1.5f;

    public GaussianBlurFilter(float sigma) {
        // This constructor loads no shader files; the program comes from createProgram below,
        // which also looks up the texel uniform locations.
        super(1);
        this.sigma = sigma;
        int radius = 0;
        // A sigma below 1 leaves radius 0, so both builders return their placeholder strings
        // instead of shader source.
        if (sigma >= 1.0f) {
            // radius at which the gaussian weight drops below 1/256, rounded up to an even number
            double sigmaD = sigma;
            // Example: sigma 1.5 gives sqrt(-2 x 2.25 x ln(sqrt(2.25 x 2 x pi) / 256)) =
            // sqrt(18.99), about 4.36, which floors to 4 and is already even.
            radius = (int) Math.floor(Math.sqrt(Math.pow(sigmaD, 2.0d) * (-2.0d) * Math.log((1.0f / 256.0f) * Math.sqrt(Math.pow(sigmaD, 2.0d) * 2.0d * Math.PI))));
            if (radius % 2 == 1) {
                radius++;
            }
        }
        String fsShaderString = buildFragmentShader(radius, sigma);
        String vsShaderString = buildVertexShader(radius, sigma);
        createProgram(vsShaderString, fsShaderString);
    }

    public int texelWidthLocation;
    public int texelHeightLocation;
    public boolean vertical;

    public static String buildFragmentShader(int radius, float sigma) {
        if (radius < 1) {
            return "NO_FILTER_FRAGMENT_SHADER";
        }
        // Holds radius + 1 one-sided weights. The total counts every non-centre weight twice, so after
        // dividing, centre + 2 x rest = 1.
        float[] weights = new float[radius + 1];
        float weightSum = 0.0f;
        double sigmaD = sigma;
        for (int tap = 0; tap < weights.length; tap++) {
            // Unnormalised gaussian density at distance tap; only the ratios matter after the
            // division below.
            weights[tap] = (float) ((1.0d / Math.sqrt(Math.pow(sigmaD, 2.0d) * 2.0d * Math.PI)) * Math.exp((-Math.pow(tap, 2.0d)) / (2.0d * Math.pow(sigmaD, 2.0d))));
            if (tap == 0) {
                weightSum += weights[tap];
            } else {
                weightSum = (float) (weightSum + (weights[tap] * 2.0d));
            }
        }
        for (int tap = 0; tap < weights.length; tap++) {
            weights[tap] = weights[tap] / weightSum;
        }
        // ceil(radius / 2) sample pairs, at most 7 of them passed as varyings (15 blurCoordinates); radius =
        // 6 gives 3 pairs and 7 coordinates. radius must be even, because for odd radius the last pair reads
        // weights[radius + 1], past the end.
        int halfRadius = radius / 2;
        int pairCount = halfRadius + (radius % 2 == 0 ? 0 : 1);
        int varyingPairs = pairCount > 7 ? 7 : pairCount;
        String header = "uniform sampler2D sTexture;\nuniform lowp  float texelWidthOffset;\nuniform lowp  float texelHeightOffset;\n\nvarying highp vec2 blurCoordinates[" + ((varyingPairs * 2) + 1) + "];\nvarying highp vec2 textureCoordinate;\n\nvoid main()\n{\n   lowp  vec3 sum = vec3(0.0);\n   lowp  vec4 fragColor=texture2D(sTexture,textureCoordinate);\n";
        String shader = header + "    sum += texture2D(sTexture, blurCoordinates[0]).rgb * " + weights[0] + ";\n";
        for (int pair = 0; pair < varyingPairs; pair++) {
            // Taps 2p+1 and 2p+2 share one read on each side, so the read carries their combined
            // weight; for radius 4, pair 0 uses weights 1 and 2 and pair 1 uses weights 3 and 4.
            float pairWeight = weights[(pair * 2) + 1] + weights[(pair * 2) + 2];
            shader = shader + "    sum += texture2D(sTexture, blurCoordinates[" + ((pair * 2) + 1) + "]).rgb * " + pairWeight + ";\n";
            shader = shader + "    sum += texture2D(sTexture, blurCoordinates[" + ((pair * 2) + 2) + "]).rgb * " + pairWeight + ";\n";
        }
        // Reached only when pairCount exceeds 7, for example radius 16 with 8 pairs; these extra
        // reads build their offsets from blurCoordinates[0] inside the fragment shader.
        if (pairCount > varyingPairs) {
            shader = shader + "    highp vec2 singleStepOffset = vec2(texelWidthOffset, texelHeightOffset);\n";
            for (int pair = varyingPairs; pair < pairCount; pair++) {
                float pairWeight = weights[(pair * 2) + 1] + weights[(pair * 2) + 2];
                float weightedTapSum = (((pair * 2) + 1) * weights[(pair * 2) + 1]) + (((pair * 2) + 2) * weights[(pair * 2) + 2]);
                // Weighted mean of the two tap distances, matching the vertex shader's offsets;
                // for example, weights 0.3 at distance 1 and 0.1 at distance 2 give (0.3 + 0.2) /
                // 0.4 = 1.25.
                float pairOffset = weightedTapSum / pairWeight;
                shader = shader + "    sum += texture2D(sTexture, blurCoordinates[0] + singleStepOffset * " + pairOffset + ").rgb * " + pairWeight + ";\n";
                shader = shader + "    sum += texture2D(sTexture, blurCoordinates[0] - singleStepOffset * " + pairOffset + ").rgb * " + pairWeight + ";\n";
            }
        }
        // Only rgb is blurred; alpha is taken from the unblurred texel at the fragment's own
        // coordinate.
        return shader + "    gl_FragColor = vec4(sum,fragColor.a);\n}\n";
    }

    public static String buildVertexShader(int radius, float sigma) {
        if (radius < 1) {
            return "NO_FILTER_VERTEX_SHADER";
        }
        float[] weights = new float[radius + 1];
        float weightSum = 0.0f;
        double sigmaD = sigma;
        for (int tap = 0; tap < weights.length; tap++) {
            weights[tap] = (float) ((1.0d / Math.sqrt(Math.pow(sigmaD, 2.0d) * 2.0d * Math.PI)) * Math.exp((-Math.pow(tap, 2.0d)) / (2.0d * Math.pow(sigmaD, 2.0d))));
            if (tap == 0) {
                weightSum += weights[tap];
            } else {
                weightSum = (float) (weightSum + (weights[tap] * 2.0d));
            }
        }
        for (int tap = 0; tap < weights.length; tap++) {
            weights[tap] = weights[tap] / weightSum;
        }
        // Same count as in buildFragmentShader, so the varying array sizes declared by the two
        // shaders match.
        int pairCount = radius / 2 + radius % 2;
        int varyingPairs = pairCount > 7 ? 7 : pairCount;
        // offsets of the merged sample pairs, weighted by their gaussian weights
        float[] offsets = new float[varyingPairs];
        for (int pair = 0; pair < varyingPairs; pair++) {
            float innerWeight = weights[(pair * 2) + 1];
            float outerWeight = weights[(pair * 2) + 2];
            // The offset lies between the two taps, nearer the one with the larger weight.
            offsets[pair] = ((((pair * 2) + 1) * innerWeight) + (((pair * 2) + 2) * outerWeight)) / (innerWeight + outerWeight);
        }
        String header = "attribute vec4 aPosition;\nattribute vec4 aTexCoord;\n\nuniform lowp  float texelWidthOffset;\nuniform lowp  float texelHeightOffset;\n\nvarying vec2 textureCoordinate;\nvarying vec2 blurCoordinates[" + ((varyingPairs * 2) + 1) + "];\n\nvoid main()\n{\n    gl_Position = aPosition;\n   textureCoordinate = aTexCoord.xy;\n    \n    vec2 singleStepOffset = vec2(texelWidthOffset, texelHeightOffset);\n";
        // Slot 0 is the centre texel; slots 2p+1 and 2p+2 hold the pair on the positive and the
        // negative side.
        String shader = header + "    blurCoordinates[0] = aTexCoord.xy;\n";
        for (int pair = 0; pair < varyingPairs; pair++) {
            shader = shader + "    blurCoordinates[" + ((pair * 2) + 1) + "] = aTexCoord.xy + singleStepOffset * " + offsets[pair]
                    + ";\n    blurCoordinates[" + ((pair * 2) + 2) + "] = aTexCoord.xy - singleStepOffset * " + offsets[pair]
                    + ";\n";
        }
        return shader + "}\n";
    }

    @Override
    public void initLocations() {
        super.initLocations();
        texelWidthLocation = GLES20.glGetUniformLocation(program, "texelWidthOffset");
        texelHeightLocation = GLES20.glGetUniformLocation(program, "texelHeightOffset");
    }

    @Override
    public void bindUniforms() {
        super.bindUniforms();
        // Each pass blurs along one axis only: vertical steps one texel in y, otherwise one texel
        // in x, both sized from the viewport set by setInput.
        if (vertical) {
            GLES20.glUniform1f(texelWidthLocation, 0.0f);
            GLES20.glUniform1f(texelHeightLocation, 1.0f / viewport.height());
        } else {
            GLES20.glUniform1f(texelWidthLocation, 1.0f / viewport.width());
            GLES20.glUniform1f(texelHeightLocation, 0.0f);
        }
    }

    public void setVertical(boolean vertical) {
        this.vertical = vertical;
    }
}
