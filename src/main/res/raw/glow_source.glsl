// Glow source for the sticker glow: the sticker's colour, weighted by its alpha (uTa) and lifted by its
// brightness (uTi).
precision mediump float;
varying vec2 textureCoordinate;
uniform sampler2D inputImageTexture;
uniform float uTi;
uniform float uTa;

void main()
{
    vec4 color = texture2D(inputImageTexture, textureCoordinate);
    float luma = dot(color.rgb, vec3(0.299, 0.587, 0.114));
    float weight = uTa + uTi * luma;
    gl_FragColor = vec4(color.rgb * weight, color.a * uTa);
}
