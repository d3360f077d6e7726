// Blends the blurred glow (inputImageTexture) over the sticker (inputImageTexture2): the glow tinted by
// uColor and scaled by uPower is screened onto the sticker; uReserveAlpha keeps the sticker's own alpha,
// else the glow widens it.
precision mediump float;
varying vec2 textureCoordinate;
uniform sampler2D inputImageTexture;
uniform sampler2D inputImageTexture2;
uniform float uPower;
uniform float uReserveAlpha;
uniform vec4 uColor;

void main()
{
    vec4 glow = texture2D(inputImageTexture, textureCoordinate);
    vec4 base = texture2D(inputImageTexture2, textureCoordinate);
    vec3 light = clamp(glow.a * uColor.rgb * uColor.a * uPower, 0.0, 1.0);
    vec3 rgb = 1.0 - (1.0 - base.rgb) * (1.0 - light);
    float alpha = uReserveAlpha > 0.5 ? base.a : max(base.a, clamp(glow.a * uPower, 0.0, 1.0));
    gl_FragColor = vec4(rgb, alpha);
}
