// One horizontal Gaussian pass of the sticker glow: sigma in pixels of the output (size), up to 15 taps a side.
precision mediump float;
varying vec2 textureCoordinate;
uniform sampler2D inputImageTexture;
uniform vec2 size;
uniform float sigma;

void main()
{
    vec2 step = vec2(1.0 / size.x, 0.0);
    float s = max(sigma, 0.001);
    vec4 sum = vec4(0.0);
    float total = 0.0;
    for (int i = -15; i <= 15; i++) {
        float x = float(i);
        if (abs(x) > ceil(3.0 * s)) continue;
        float w = exp(-x * x / (2.0 * s * s));
        sum += w * texture2D(inputImageTexture, textureCoordinate + x * step);
        total += w;
    }
    gl_FragColor = sum / total;
}
