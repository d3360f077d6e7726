package app.filter.kira;

import android.opengl.GLES20;

/**
 * 高斯模糊的主体调用类
 */
public class GaussianBlurFilter extends KiraBaseFilter {
    public float sigma = 1.5f;

    /**
     * super(1) loads nothing; both shaders are generated from sigma and compiled here. A sigma
     * below 1.0 leaves the radius at 0.
     */
    public GaussianBlurFilter(float f) {
        super(1);
        sigma = f;
        int i = 0;
        if (sigma >= 1.0f) {
            // radius at which the gaussian weight drops below 1/256, rounded up to an even number
            double d = f;
            // Example: sigma 2 gives sqrt(31.46) = 5.6, floored to 5 and bumped to 6. Above about
            // sigma 102 the log turns positive, the sqrt is NaN and the cast gives 0.
            i = (int) Math.floor(Math.sqrt(Math.pow(d, 2.0d) * (-2.0d) * Math.log((1.0f / 256.0f) * Math.sqrt(Math.pow(d, 2.0d) * 2.0d * 3.141592653589793d))));
            if (i % 2 == 1) {
                i++;
            }
        }
        String fsShaderString = buildFragmentShader(i, f);
        String vsShaderString = buildVertexShader(i, f);
        createProgram(vsShaderString, fsShaderString);
    }

    public int texelWidthLocation;
    public int texelHeightLocation;
    public boolean vertical;

    public static String buildFragmentShader(int i, float f) {
        // A radius below 1 returns this marker instead of shader source.
        if (i < 1) {
            return "NO_FILTER_FRAGMENT_SHADER";
        }
        // Holds i + 1 one-sided weights. The total counts every non-centre weight twice, so after
        // dividing, centre + 2 x rest = 1.
        float[] fArr = new float[i + 1];
        float f2 = 0.0f;
        double d = f;
        for (int i2 = 0; i2 < fArr.length; i2++) {
            fArr[i2] = (float) ((1.0d / Math.sqrt(Math.pow(d, 2.0d) * 2.0d * 3.141592653589793d)) * Math.exp((-Math.pow(i2, 2.0d)) / (2.0d * Math.pow(d, 2.0d))));
            if (i2 == 0) {
                f2 += fArr[i2];
            } else {
                f2 = (float) (f2 + (fArr[i2] * 2.0d));
            }
        }
        for (int i3 = 0; i3 < fArr.length; i3++) {
            fArr[i3] = fArr[i3] / f2;
        }
        // ceil(i / 2) sample pairs, at most 7 of them passed as varyings (15 blurCoordinates); i =
        // 6 gives 3 pairs and 7 coordinates. i must be even, because for odd i the last pair reads
        // fArr[i + 1], past the end.
        int i4 = i / 2;
        int ceil = i4 + (i % 2 == 0 ? 0 : 1);
        int i5 = ceil > 7 ? 7 : ceil;
        String str = "uniform sampler2D sTexture;\nuniform lowp  float texelWidthOffset;\nuniform lowp  float texelHeightOffset;\n\nvarying highp vec2 blurCoordinates[" + ((i5 * 2) + 1) + "];\nvarying highp vec2 textureCoordinate;\n\nvoid main()\n{\n   lowp  vec3 sum = vec3(0.0);\n   lowp  vec4 fragColor=texture2D(sTexture,textureCoordinate);\n";
        String str2 = str + "    sum += texture2D(sTexture, blurCoordinates[0]).rgb * " + fArr[0] + ";\n";
        for (int i6 = 0; i6 < i5; i6++) {
            // Each pair merges taps 2k+1 and 2k+2 into one sample between them with their summed
            // weight. That blends both texels only under linear texture filtering.
            float f3 = fArr[(i6 * 2) + 1] + fArr[(i6 * 2) + 2];
            String str3 = str2 + "    sum += texture2D(sTexture, blurCoordinates[" + ((i6 * 2) + 1) + "]).rgb * " + f3 + ";\n";
            str2 = str3 + "    sum += texture2D(sTexture, blurCoordinates[" + ((i6 * 2) + 2) + "]).rgb * " + f3 + ";\n";
        }
        // Pairs beyond 7 get their offsets computed here from blurCoordinates[0] instead of from
        // varyings.
        if (ceil > i5) {
            String str4 = str2 + "    highp vec2 singleStepOffset = vec2(texelWidthOffset, texelHeightOffset);\n";
            for (int i7 = i5; i7 < ceil; i7++) {
                float f4 = fArr[(i7 * 2) + 1] + fArr[(i7 * 2) + 2];
                float f5 = (((i7 * 2) + 1) * fArr[(i7 * 2) + 1]) + (((i7 * 2) + 2) * fArr[(i7 * 2) + 2]);
                float f6 = f5 / f4;
                String str5 = str4 + "    sum += texture2D(sTexture, blurCoordinates[0] + singleStepOffset * " + f6 + ").rgb * " + f4 + ";\n";
                str4 = str5 + "    sum += texture2D(sTexture, blurCoordinates[0] - singleStepOffset * " + f6 + ").rgb * " + f4 + ";\n";
            }
            str2 = str4;
        }
        // Only rgb is blurred; alpha comes from the unblurred centre sample.
        return str2 + "    gl_FragColor = vec4(sum,fragColor.a);\n}\n";
    }

    public static String buildVertexShader(int i, float f) {
        if (i < 1) {
            return "NO_FILTER_VERTEX_SHADER";
        }
        float[] fArr = new float[i + 1];
        float f2 = 0.0f;
        double d = f;
        for (int i2 = 0; i2 < fArr.length; i2++) {
            fArr[i2] = (float) ((1.0d / Math.sqrt(Math.pow(d, 2.0d) * 2.0d * 3.141592653589793d)) * Math.exp((-Math.pow(i2, 2.0d)) / (2.0d * Math.pow(d, 2.0d))));
            if (i2 == 0) {
                f2 += fArr[i2];
            } else {
                f2 = (float) (f2 + (fArr[i2] * 2.0d));
            }
        }
        for (int i3 = 0; i3 < fArr.length; i3++) {
            fArr[i3] = fArr[i3] / f2;
        }
        // Must yield the same pair count and offsets as buildFragmentShader, which indexes
        // blurCoordinates the same way.
        int ceil = i / 2 + i % 2;
        int i5 = ceil > 7 ? 7 : ceil;
        // offsets of the merged sample pairs, weighted by their gaussian weights
        float[] offsets = new float[i5];
        for (int i6 = 0; i6 < i5; i6++) {
            float f3 = fArr[(i6 * 2) + 1];
            float f4 = fArr[(i6 * 2) + 2];
            // Example with sigma 2: the weights are in ratio 0.8825 : 0.6065, so pair 0 sits at
            // (0.8825 + 2 x 0.6065) / 1.489 = 1.41 texels.
            offsets[i6] = ((((i6 * 2) + 1) * f3) + (((i6 * 2) + 2) * f4)) / (f3 + f4);
        }
        String str = "attribute vec4 aPosition;\nattribute vec4 aTexCoord;\n\nuniform lowp  float texelWidthOffset;\nuniform lowp  float texelHeightOffset;\n\nvarying vec2 textureCoordinate;\nvarying vec2 blurCoordinates[" + ((i5 * 2) + 1) + "];\n\nvoid main()\n{\n    gl_Position = aPosition;\n   textureCoordinate = aTexCoord.xy;\n    \n    vec2 singleStepOffset = vec2(texelWidthOffset, texelHeightOffset);\n";
        String str2 = str + "    blurCoordinates[0] = aTexCoord.xy;\n";
        for (int i6 = 0; i6 < i5; i6++) {
            str2 = str2 + "    blurCoordinates[" + ((i6 * 2) + 1) + "] = aTexCoord.xy + singleStepOffset * " + offsets[i6]
                    + ";\n    blurCoordinates[" + ((i6 * 2) + 2) + "] = aTexCoord.xy - singleStepOffset * " + offsets[i6]
                    + ";\n";
        }
        return str2 + "}\n";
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
        // Each pass steps one texel along a single axis, so a full 2D blur needs a vertical and a
        // horizontal instance.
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
