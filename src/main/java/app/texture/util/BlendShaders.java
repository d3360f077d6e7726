/*
 * Maps a blend-mode name to GLSL source text, and a numeric mode code to such a name. Every string
 * defines `vec4 blend(vec4 base, vec4 overlay)`, and some also define helpers. Most formulas treat
 * colours as premultiplied by alpha. Every mode gives the union alpha `base.a + overlay.a - base.a
 * * overlay.a`. Every name that getModeName returns is a case in getShaderSource, so chaining the
 * two never reaches the default branch.
 */
package app.texture.util;

import app.util.Assertions;

/**
 * 混合着色器代码管理工具 Blend Shaders Utility
 */
public class BlendShaders {
  /** 获取用于OpenGL的shader混合方式 */
  public static String getShaderSource(String blendMode) {
    // A null name is reported through Assertions. If that call returns, the name becomes the empty
    // string, which matches no case. The default branch then reports a second time and the normal
    // source is returned.
    if (blendMode == null) {
      Assertions.assertTrueWithMessage(false, "不可为空");
      blendMode = "";
    }
    // This is the result for "normal" and for any unknown name. It is premultiplied source-over
    // with the overlay on top. Example: base (0,0,0,1) and overlay (0.5,0.5,0.5,0.5) give rgb 0 +
    // 0.5 - 0 = 0.5 and alpha 1 + 0.5 - 0.5 = 1.
    String blendShaderSource =
        "vec4 blend(vec4 base, vec4 overlay) {return base + overlay - base * overlay.a;}";
    switch (blendMode) {
      // The "normal" case only breaks, so the initial source set above is kept.
      case "normal":
        break;
      // Premultiplied multiply: the parts of each layer not covered by the other, plus
      // base*overlay where both overlap. Because the product also runs on alpha, the alpha comes
      // out as the union too.
      case "multiply":
        blendShaderSource =
            "vec4 blend(vec4 base, vec4 overlay) { return (1.0 - overlay.a) * base + (1.0 - base.a) * overlay + base * overlay; }";
        break;
      case "screen":
        // Screen acts on all four components at once, so its alpha is base.a + overlay.a -
        // base.a*overlay.a without a separate term.
        blendShaderSource = "vec4 blend(vec4 base, vec4 overlay) { return base + overlay - base * overlay; }";
        break;
      // Comparing overlay.rgb*base.a with base.rgb*overlay.a compares the straight colours, each
      // scaled by the joint coverage. The min picks the darker one, and the two remaining terms
      // add each layer's uncovered part.
      case "darken":
        blendShaderSource =
            "vec4 blend(vec4 base, vec4 overlay) { return vec4(min(overlay.rgb * base.a, base.rgb * overlay.a) + overlay.rgb * (1.0 - base.a) + base.rgb * (1.0 - overlay.a), base.a + overlay.a - base.a * overlay.a); }";
        break;
      // Both arguments of max are full source-over results, one with the overlay on top and one
      // with the base on top. Each channel takes the brighter of the two.
      case "lighten":
        blendShaderSource =
            "vec4 blend(vec4 base, vec4 overlay) { return vec4(max(overlay.rgb + (1.0 - overlay.a) * base.rgb, base.rgb + (1.0 - base.a) * overlay.rgb), base.a + overlay.a - base.a * overlay.a); }";
        break;
      case "colordodge":
        // overlay.a is clamped to at least 0.01 before dividing, and the straight overlay colour
        // is clamped to 0.99. This keeps 1.0 - overlayRGB at or above 0.01, so the second colour
        // stays finite. colorChoice is 1 where overlay.rgb*base.a + base.rgb*overlay.a is at most
        // base.a*overlay.a, and there mix takes secondBlendColor.
        blendShaderSource =
            "vec4 blend(vec4 base, vec4 overlay) { vec3 baseOverlayAlphaProduct = vec3(overlay.a * base.a); vec3 rightHandProduct = overlay.rgb * (1.0 - base.a) + base.rgb * (1.0 - overlay.a); vec3 firstBlendColor = baseOverlayAlphaProduct + rightHandProduct; vec3 overlayRGB = clamp((overlay.rgb / clamp(overlay.a, 0.01, 1.0)) * step(0.0, overlay.a), 0.0, 0.99); vec3 secondBlendColor = (base.rgb * overlay.a) / (1.0 - overlayRGB) + rightHandProduct; vec3 colorChoice = step((overlay.rgb * base.a + base.rgb * overlay.a), baseOverlayAlphaProduct); vec3 Cr = mix(firstBlendColor, secondBlendColor, colorChoice); return vec4(Cr, base.a + overlay.a - base.a * overlay.a); }";
        break;
      case "colorburn":
        // Here Cb is the base and Cs is the overlay. A zero overlay channel sets that channel's
        // overlap term to 0 rather than dividing by zero. The min caps the subtracted amount at
        // the joint alpha, so each overlap term stays at or above 0.
        blendShaderSource =
            "vec4 blend(vec4 Cb, vec4 Cs) { float CbCsAlphaProduct = Cb.a * Cs.a; float ra; if (Cs.r == 0.0) { ra = 0.0; } else { ra = CbCsAlphaProduct - min(CbCsAlphaProduct, (CbCsAlphaProduct * Cs.a - Cb.r * Cs.a * Cs.a) / Cs.r); } float rg; if (Cs.g == 0.0) { rg = 0.0; } else { rg = CbCsAlphaProduct - min(CbCsAlphaProduct, (CbCsAlphaProduct * Cs.a - Cb.g * Cs.a * Cs.a) / Cs.g); } float rb; if (Cs.b == 0.0) { rb = 0.0; } else { rb = CbCsAlphaProduct - min(CbCsAlphaProduct, (CbCsAlphaProduct * Cs.a - Cb.b * Cs.a * Cs.a) / Cs.b); } return vec4((1.0 - Cs.a) * Cb.rgb + (1.0 - Cb.a) * Cs.rgb + vec3(ra, rg, rb), Cb.a + Cs.a - Cb.a * Cs.a); }";
        break;
      case "hardlight":
        // Each channel branches on 2*overlay.c < overlay.a, which tests whether the straight
        // overlay channel is below 0.5 without dividing. Below it, the overlap is 2*Cs*Cb.
        // Otherwise it is the screen-like form written with alphas.
        blendShaderSource =
            "vec4 blend(vec4 base, vec4 overlay) { float ra; if (2.0 * overlay.r < overlay.a) { ra = 2.0 * overlay.r * base.r + overlay.r * (1.0 - base.a) + base.r * (1.0 - overlay.a); } else { ra = overlay.a * base.a - 2.0 * (base.a - base.r) * (overlay.a - overlay.r) + overlay.r * (1.0 - base.a) + base.r * (1.0 - overlay.a); } float ga; if (2.0 * overlay.g < overlay.a) { ga = 2.0 * overlay.g * base.g + overlay.g * (1.0 - base.a) + base.g * (1.0 - overlay.a); } else { ga = overlay.a * base.a - 2.0 * (base.a - base.g) * (overlay.a - overlay.g) + overlay.g * (1.0 - base.a) + base.g * (1.0 - overlay.a); } float ba; if (2.0 * overlay.b < overlay.a) { ba = 2.0 * overlay.b * base.b + overlay.b * (1.0 - base.a) + base.b * (1.0 - overlay.a); } else { ba = overlay.a * base.a - 2.0 * (base.a - base.b) * (overlay.a - overlay.b) + overlay.b * (1.0 - base.a) + base.b * (1.0 - overlay.a); } return vec4(ra, ga, ba, base.a + overlay.a - base.a * overlay.a); }";
        break;
      case "overlay":
        // The hardlight helper is called with the arguments swapped. The branch therefore tests
        // the base channel against 0.5 instead of the overlay channel.
        blendShaderSource =
            "vec3 blend_overlay_hardlight(vec4 base, vec4 overlay) { float ra; if (2.0 * overlay.r < overlay.a) { ra = 2.0 * overlay.r * base.r + overlay.r * (1.0 - base.a) + base.r * (1.0 - overlay.a); } else { ra = overlay.a * base.a - 2.0 * (base.a - base.r) * (overlay.a - overlay.r) + overlay.r * (1.0 - base.a) + base.r * (1.0 - overlay.a); } float ga; if (2.0 * overlay.g < overlay.a) { ga = 2.0 * overlay.g * base.g + overlay.g * (1.0 - base.a) + base.g * (1.0 - overlay.a); } else { ga = overlay.a * base.a - 2.0 * (base.a - base.g) * (overlay.a - overlay.g) + overlay.g * (1.0 - base.a) + base.g * (1.0 - overlay.a); } float ba; if (2.0 * overlay.b < overlay.a) { ba = 2.0 * overlay.b * base.b + overlay.b * (1.0 - base.a) + base.b * (1.0 - overlay.a); } else { ba = overlay.a * base.a - 2.0 * (base.a - base.b) * (overlay.a - overlay.b) + overlay.b * (1.0 - base.a) + base.b * (1.0 - overlay.a); } return vec3(ra, ga, ba); } vec4 blend(vec4 base, vec4 overlay) { return vec4(blend_overlay_hardlight(overlay, base), base.a + overlay.a - base.a * overlay.a); }";
        break;
      case "pinlight":
        // base.a + step(base.a, 0.0) adds 1 only when alpha is at most 0. Dividing by it
        // un-premultiplies, for example rgb 0.2 at alpha 0.5 becomes 0.4, without dividing by
        // zero. For overlay at or below 0.5, pinlight takes min(2*Cs, Cb); otherwise it takes
        // max(2*(Cs - 0.5), Cb).
        blendShaderSource =
            "float blend_pinLight_eachcomponent(float Cb, float Cs) { if (Cs <= 0.5) { return min(2.0 * Cs, Cb); } else { return max(2.0 * (Cs - 0.5), Cb); } } vec4 blend(vec4 base, vec4 overlay) { vec3 baseRGB = base.rgb / (base.a + step(base.a, 0.0)); vec3 overlayRGB = overlay.rgb / (overlay.a + step(overlay.a, 0.0)); float r = blend_pinLight_eachcomponent(baseRGB.r, overlayRGB.r); float g = blend_pinLight_eachcomponent(baseRGB.g, overlayRGB.g); float b = blend_pinLight_eachcomponent(baseRGB.b, overlayRGB.b); vec3 color = vec3(r, g, b); return vec4((1.0 - overlay.a) * base.rgb + (1.0 - base.a) * overlay.rgb + base.a * overlay.a * color, base.a + overlay.a - base.a * overlay.a); }";
        break;
      case "hardmix":
        // A channel becomes 1 when overlay.rgb*base.a + base.rgb*overlay.a is at least
        // base.a*overlay.a, which means the straight colours sum to 1 or more. Example: Cb 0.4 and
        // Cs 0.7 give 1; Cb 0.2 and Cs 0.3 give 0. The second factor forces the colour to 0 when
        // either alpha is 0.
        blendShaderSource =
            "vec4 blend(vec4 base, vec4 overlay) { float plato = base.a * overlay.a; vec3 color = step(plato, overlay.rgb * base.a + base.rgb * overlay.a) * (1.0 - step(plato, 0.0)); return vec4((1.0 - overlay.a) * base.rgb + (1.0 - base.a) * overlay.rgb + base.a * overlay.a * color, base.a + overlay.a - base.a * overlay.a); }";
        break;
      case "difference":
        // abs(overlay.a*base.rgb - base.a*overlay.rgb) equals base.a*overlay.a*|Cb - Cs| for
        // straight colours. This keeps the difference premultiplied with no division.
        blendShaderSource =
            "vec4 blend(vec4 base, vec4 overlay) { vec3 Cr = (1.0 - overlay.a) * base.rgb + (1.0 - base.a) * overlay.rgb + abs(overlay.a * base.rgb - base.a * overlay.rgb); return vec4(Cr, base.a + overlay.a - base.a * overlay.a); }";
        break;
      case "exclusion":
        // The premultiplied rgb values go straight into the exclusion formula, with no separate
        // uncovered-layer terms.
        blendShaderSource =
            "vec4 blend(vec4 base, vec4 overlay) { return vec4(base.rgb + overlay.rgb - 2.0 * base.rgb * overlay.rgb, base.a + overlay.a - base.a * overlay.a); }";
        break;
      case "color":
        // lum weights rgb by 0.3, 0.59 and 0.11. clipcolor pulls channels that fall outside 0..1
        // back toward the luminance. Adding step(x, 0.0) to the denominator turns a zero or
        // negative spread into a positive one, so the division stays finite. The result keeps the
        // overlay's hue and saturation and takes the base's luminance.
        blendShaderSource =
            "float lum(vec3 c) { return dot(c, vec3(0.3, 0.59, 0.11)); }highp vec3 clipcolor(highp vec3 c) { float l = lum(c); float n = min(min(c.r, c.g), c.b); float x = max(max(c.r, c.g), c.b); if (n < 0.0) { float ln = l - n; ln += step(ln, 0.0); c.r = l + ((c.r - l) * l) / ln; c.g = l + ((c.g - l) * l) / ln; c.b = l + ((c.b - l) * l) / ln; } if (x > 1.0) { float xl = x - l; xl += step(xl, 0.0); c.r = l + ((c.r - l) * (1.0 - l)) / xl; c.g = l + ((c.g - l) * (1.0 - l)) / xl; c.b = l + ((c.b - l) * (1.0 - l)) / xl; } return c; }highp vec3 setlum(highp vec3 c, float l) { float d = l - lum(c); c = c + vec3(d); return clipcolor(c); }vec4 blend(vec4 base, vec4 overlay) { vec3 baseRGB = base.rgb / (base.a + step(base.a, 0.0)); vec3 overlayRGB = overlay.rgb / (overlay.a + step(overlay.a, 0.0)); vec3 color = setlum(overlayRGB, lum(baseRGB) ); return vec4((1.0 - overlay.a) * base.rgb + (1.0 - base.a) * overlay.rgb + base.a * overlay.a * color, base.a + overlay.a - base.a * overlay.a); }";
        break;
      case "saturation":
        // setsat finds the largest, middle and smallest channel. It sets them to s, mid(...) and
        // 0. Example: c (0.8,0.4,0.2) with s 0.3 becomes g = 0.2*0.3/0.6 = 0.1, giving
        // (0.3,0.1,0). Here the base colour takes the overlay's saturation, and the base's
        // luminance is then put back.
        blendShaderSource =
            "float lum(vec3 c) { return dot(c, vec3(0.3, 0.59, 0.11)); }highp vec3 clipcolor(highp vec3 c) { float l = lum(c); float n = min(min(c.r, c.g), c.b); float x = max(max(c.r, c.g), c.b); if (n < 0.0) { float ln = l - n; ln += step(ln, 0.0); c.r = l + ((c.r - l) * l) / ln; c.g = l + ((c.g - l) * l) / ln; c.b = l + ((c.b - l) * l) / ln; } if (x > 1.0) { float xl = x - l; xl += step(xl, 0.0); c.r = l + ((c.r - l) * (1.0 - l)) / xl; c.g = l + ((c.g - l) * (1.0 - l)) / xl; c.b = l + ((c.b - l) * (1.0 - l)) / xl; } return c; }highp vec3 setlum(highp vec3 c, float l) { float d = l - lum(c); c = c + vec3(d); return clipcolor(c); }float sat(highp vec3 c) { float n = min(min(c.r, c.g), c.b); float x = max(max(c.r, c.g), c.b); return x - n; }float mid(float cmin, float cmid, float cmax, float s) { return ((cmid - cmin) * s) / (cmax - cmin); }highp vec3 setsat(highp vec3 c, float s) { if (c.r > c.g) { if (c.r > c.b) { if (c.g > c.b) { c.g = mid(c.b, c.g, c.r, s); c.b = 0.0; } else { c.b = mid(c.g, c.b, c.r, s); c.g = 0.0; } c.r = s; } else { c.r = mid(c.g, c.r, c.b, s); c.b = s; c.g = 0.0; } } else if (c.r > c.b) { c.r = mid(c.b, c.r, c.g, s); c.g = s; c.b = 0.0; } else if (c.g > c.b) { c.b = mid(c.r, c.b, c.g, s); c.g = s; c.r = 0.0; } else if (c.b > c.r) { c.g = mid(c.r, c.g, c.b, s); c.b = s; c.r = 0.0; } else { c = vec3(0.0); } return c; }highp vec4 blend(highp vec4 base, highp vec4 overlay) { highp vec3 baseRGB = base.rgb / (base.a + step(base.a, 0.0)); highp vec3 overlayRGB = overlay.rgb / (overlay.a + step(overlay.a, 0.0)); highp vec3 color = setlum(setsat(baseRGB, sat(overlayRGB)), lum(baseRGB)); return vec4((1.0 - overlay.a) * base.rgb + (1.0 - base.a) * overlay.rgb + base.a * overlay.a * color, base.a + overlay.a - base.a * overlay.a); }";
        break;
      case "hue":
        // The helpers are the same as in saturation, but the arguments are swapped. The overlay
        // colour takes the base's saturation, then the base's luminance, so only the overlay's hue
        // survives.
        blendShaderSource =
            "float lum(vec3 c) { return dot(c, vec3(0.3, 0.59, 0.11)); }highp vec3 clipcolor(highp vec3 c) { float l = lum(c); float n = min(min(c.r, c.g), c.b); float x = max(max(c.r, c.g), c.b); if (n < 0.0) { float ln = l - n; ln += step(ln, 0.0); c.r = l + ((c.r - l) * l) / ln; c.g = l + ((c.g - l) * l) / ln; c.b = l + ((c.b - l) * l) / ln; } if (x > 1.0) { float xl = x - l; xl += step(xl, 0.0); c.r = l + ((c.r - l) * (1.0 - l)) / xl; c.g = l + ((c.g - l) * (1.0 - l)) / xl; c.b = l + ((c.b - l) * (1.0 - l)) / xl; } return c; }highp vec3 setlum(highp vec3 c, float l) { float d = l - lum(c); c = c + vec3(d); return clipcolor(c); }float sat(highp vec3 c) { float n = min(min(c.r, c.g), c.b); float x = max(max(c.r, c.g), c.b); return x - n; }float mid(float cmin, float cmid, float cmax, float s) { return ((cmid - cmin) * s) / (cmax - cmin); }highp vec3 setsat(highp vec3 c, float s) { if (c.r > c.g) { if (c.r > c.b) { if (c.g > c.b) { c.g = mid(c.b, c.g, c.r, s); c.b = 0.0; } else { c.b = mid(c.g, c.b, c.r, s); c.g = 0.0; } c.r = s; } else { c.r = mid(c.g, c.r, c.b, s); c.b = s; c.g = 0.0; } } else if (c.r > c.b) { c.r = mid(c.b, c.r, c.g, s); c.g = s; c.b = 0.0; } else if (c.g > c.b) { c.b = mid(c.r, c.b, c.g, s); c.g = s; c.r = 0.0; } else if (c.b > c.r) { c.g = mid(c.r, c.g, c.b, s); c.b = s; c.r = 0.0; } else { c = vec3(0.0); } return c; }highp vec4 blend(highp vec4 base, highp vec4 overlay) { highp vec3 baseRGB = base.rgb / (base.a + step(base.a, 0.0)); highp vec3 overlayRGB = overlay.rgb / (overlay.a + step(overlay.a, 0.0)); highp vec3 color = setlum(setsat(overlayRGB, sat(baseRGB)), lum(baseRGB)); return vec4((1.0 - overlay.a) * base.rgb + (1.0 - base.a) * overlay.rgb + base.a * overlay.a * color, base.a + overlay.a - base.a * overlay.a); }";
        break;
      case "luminosity":
        // The base colour is shifted to the overlay's luminance and clipped back into range. No
        // saturation helpers are needed.
        blendShaderSource =
            "float lum(vec3 c) { return dot(c, vec3(0.3, 0.59, 0.11)); }highp vec3 clipcolor(highp vec3 c) { float l = lum(c); float n = min(min(c.r, c.g), c.b); float x = max(max(c.r, c.g), c.b); if (n < 0.0) { float ln = l - n; ln += step(ln, 0.0); c.r = l + ((c.r - l) * l) / ln; c.g = l + ((c.g - l) * l) / ln; c.b = l + ((c.b - l) * l) / ln; } if (x > 1.0) { float xl = x - l; xl += step(xl, 0.0); c.r = l + ((c.r - l) * (1.0 - l)) / xl; c.g = l + ((c.g - l) * (1.0 - l)) / xl; c.b = l + ((c.b - l) * (1.0 - l)) / xl; } return c; }highp vec3 setlum(highp vec3 c, float l) { float d = l - lum(c); c = c + vec3(d); return clipcolor(c); }vec4 blend(vec4 base, vec4 overlay) { vec3 baseRGB = base.rgb / (base.a + step(base.a, 0.0)); vec3 overlayRGB = overlay.rgb / (overlay.a + step(overlay.a, 0.0)); vec3 color = setlum(baseRGB, lum(overlayRGB)); return vec4((1.0 - overlay.a) * base.rgb + (1.0 - base.a) * overlay.rgb + base.a * overlay.a * color, base.a + overlay.a - base.a * overlay.a); }";
        break;
      case "lineardodge":
        // The straight colours are added and clamped to 1. Example: Cb 0.6 and Cs 0.7 give 1.0 in
        // the overlap.
        blendShaderSource =
            "vec4 blend(vec4 base, vec4 overlay) { vec3 baseRGB = base.rgb / (base.a + step(base.a, 0.0)); vec3 overlayRGB = overlay.rgb / (overlay.a + step(overlay.a, 0.0)); vec3 Cr = (1.0 - overlay.a) * base.rgb + (1.0 - base.a) * overlay.rgb + base.a * overlay.a * clamp(baseRGB + overlayRGB, 0.0, 1.0); return vec4(Cr, base.a + overlay.a - base.a * overlay.a); }";
        break;
      case "linearburn":
        // Example: straight Cb 0.6 and Cs 0.7 give clamp(0.3) = 0.3. Any pair summing to 1 or less
        // gives black in the overlap.
        blendShaderSource =
            "vec4 blend(vec4 base, vec4 overlay) { vec3 baseRGB = base.rgb / (base.a + step(base.a, 0.0)); vec3 overlayRGB = overlay.rgb / (overlay.a + step(overlay.a, 0.0)); vec3 Cr = (1.0 - overlay.a) * base.rgb + (1.0 - base.a) * overlay.rgb + base.a * overlay.a * clamp(baseRGB + overlayRGB - 1.0, 0.0, 1.0); return vec4(Cr, base.a + overlay.a - base.a * overlay.a); }";
        break;
      case "linearlight":
        // Example: Cb 0.4 and Cs 0.6 give 0.4 + 1.2 - 1.0 = 0.6, then clamp to 0..1.
        blendShaderSource =
            "vec4 blend(vec4 base, vec4 overlay) { vec3 baseRGB = base.rgb / (base.a + step(base.a, 0.0)); vec3 overlayRGB = overlay.rgb / (overlay.a + step(overlay.a, 0.0)); return vec4((1.0 - overlay.a) * base.rgb + (1.0 - base.a) * overlay.rgb + base.a * overlay.a * clamp(baseRGB + 2.0 * overlayRGB - 1.0, 0.0, 1.0), base.a + overlay.a - base.a * overlay.a); }";
        break;
      case "darker":
        // The whole colour is chosen, not each channel, by luma weights 0.299/0.587/0.114. The
        // test is strict, so equal luma keeps the base colour.
        blendShaderSource =
            "vec4 blend(vec4 base, vec4 overlay) { vec3 baseRGB = base.rgb / (base.a + step(base.a, 0.0)); vec3 overlayRGB = overlay.rgb / (overlay.a + step(overlay.a, 0.0)); float baseSum = baseRGB.r * 0.299 + baseRGB.g * 0.587 + baseRGB.b * 0.114; float overlaySum = overlayRGB.r * 0.299 + overlayRGB.g * 0.587 + overlayRGB.b * 0.114; vec3 color = overlaySum < baseSum ? overlayRGB : baseRGB; return vec4((1.0 - overlay.a) * base.rgb + (1.0 - base.a) * overlay.rgb + base.a * overlay.a * color, base.a + overlay.a - base.a * overlay.a); }";
        break;
      case "lighter":
        // This mirrors darker with a strict greater-than test, so equal luma again keeps the base
        // colour.
        blendShaderSource =
            "vec4 blend(vec4 base, vec4 overlay) { vec3 baseRGB = base.rgb / (base.a + step(base.a, 0.0)); vec3 overlayRGB = overlay.rgb / (overlay.a + step(overlay.a, 0.0)); float baseSum = baseRGB.r * 0.299 + baseRGB.g * 0.587 + baseRGB.b * 0.114; float overlaySum = overlayRGB.r * 0.299 + overlayRGB.g * 0.587 + overlayRGB.b * 0.114; vec3 color = overlaySum > baseSum ? overlayRGB : baseRGB; return vec4((1.0 - overlay.a) * base.rgb + (1.0 - base.a) * overlay.rgb + base.a * overlay.a * color, base.a + overlay.a - base.a * overlay.a); }";
        break;
      case "subtract":
        // Negative channel differences become 0, so the overlap is never below black.
        blendShaderSource =
            "vec4 blend(vec4 base, vec4 overlay) { vec3 baseRGB = base.rgb / (base.a + step(base.a, 0.0)); vec3 overlayRGB = overlay.rgb / (overlay.a + step(overlay.a, 0.0)); vec3 color = max(baseRGB - overlayRGB, 0.0); return vec4((1.0 - overlay.a) * base.rgb + (1.0 - base.a) * overlay.rgb + base.a * overlay.a * color, base.a + overlay.a - base.a * overlay.a); }";
        break;
      case "divide":
        // odin is overlay.a/base.a, so base.r/overlay.r*odin cancels both alphas and gives
        // straight Cb/Cs. When an overlay channel is at most 0, the quotient is replaced by 1 if
        // the base channel is positive and by 0 otherwise. The result is clamped to 0..1.
        blendShaderSource =
            "vec4 blend(vec4 base, vec4 overlay) { float odin = 1.0; if (base.a > 0.0) { odin = overlay.a / base.a; } float ra = 1.0 - step(base.r, 0.0); if (overlay.r > 0.0) { ra = base.r / overlay.r * odin; } float rg = 1.0 - step(base.g, 0.0); if (overlay.g > 0.0) { rg = base.g / overlay.g * odin; } float rb = 1.0 - step(base.b, 0.0); if (overlay.b > 0.0) { rb = base.b / overlay.b * odin; } vec3 color = clamp(vec3(ra, rg, rb), 0.0, 1.0); return vec4((1.0 - overlay.a) * base.rgb + (1.0 - base.a) * overlay.rgb + base.a * overlay.a * color, base.a + overlay.a - base.a * overlay.a); }";
        break;
      case "softlight":
        // For overlay at or below 0.5, the base is darkened. Otherwise it is pushed toward a
        // curve: a cubic polynomial in Cb up to 0.25 and sqrt(Cb) above. The final clamp keeps the
        // channel in 0..1.
        blendShaderSource =
            "float blend_softlight_eachcomponent(float Cb, float Cs) { if (Cs <= 0.5) { return Cb - (1.0 - 2.0 * Cs) * Cb * (1.0 - Cb); } else { float zeus = 0.0; if (Cb <= 0.25) { zeus = ((16.0 * Cb - 12.0) * Cb + 4.0) * Cb; } else { zeus = sqrt(Cb); } return Cb + (2.0 * Cs - 1.0) * (zeus - Cb); } } vec4 blend(vec4 base, vec4 overlay) { vec3 baseRGB = base.rgb / (base.a + step(base.a, 0.0)); vec3 overlayRGB = overlay.rgb / (overlay.a + step(overlay.a, 0.0)); float r = blend_softlight_eachcomponent(baseRGB.r, overlayRGB.r); float g = blend_softlight_eachcomponent(baseRGB.g, overlayRGB.g); float b = blend_softlight_eachcomponent(baseRGB.b, overlayRGB.b); vec3 color = clamp(vec3(r, g, b), 0.0, 1.0); return vec4((1.0 - overlay.a) * base.rgb + (1.0 - base.a) * overlay.rgb + base.a * overlay.a * color, base.a + overlay.a - base.a * overlay.a); }";
        break;
      case "vividlight":
        // The helper un-premultiplies its own inputs. It then returns 0 or 1 when the straight
        // overlay is within 1e-6 of 0 or 1, which avoids dividing by zero. Example: Cb 0.5 and Cs
        // 0.75 give 0.5/(2*0.25) = 1.0.
        blendShaderSource =
            "float blend_vividLight_eachcomponent(float Cb, float Cs, float Ab, float As) { float nonPremultiplyCb = Cb / (Ab + step(Ab, 0.0)); float nonPremultiplyCs = Cs / (As + step(As, 0.0)); if (nonPremultiplyCs <= 0.5) {  if (abs(nonPremultiplyCs) < 1e-6) { return 0.0; } else { return 1.0 - (1.0 - nonPremultiplyCb) / (2.0 * nonPremultiplyCs); } } else { if (abs(nonPremultiplyCs - 1.0) < 1e-6) { return 1.0; } else { return nonPremultiplyCb / (2.0 * (1.0 - nonPremultiplyCs)); } } } vec4 blend(vec4 base, vec4 overlay) { float r = blend_vividLight_eachcomponent(base.r, overlay.r, base.a, overlay.a); float g = blend_vividLight_eachcomponent(base.g, overlay.g, base.a, overlay.a); float b = blend_vividLight_eachcomponent(base.b, overlay.b, base.a, overlay.a); vec3 color = clamp(vec3(r, g, b), 0.0, 1.0); return vec4((1.0 - overlay.a) * base.rgb + (1.0 - base.a) * overlay.rgb + base.a * overlay.a * color, base.a + overlay.a - base.a * overlay.a); }";
        break;
      // An unknown name is reported, and the normal source set before the switch is returned.
      default:
        Assertions.assertTrueWithMessage(false, "未定义");
        break;
    }
    return blendShaderSource;
  }

  /** 根据混合模式编号获取对应的着色器混合模式名称，未知编号返回 normal */
  public static String getModeName(int glMode) {
    // Only the listed codes map to a mode. Any other int, including gaps such as 14 to 16, returns
    // "normal". pinlight, linearlight, darker, subtract, divide and vividlight have no code here,
    // so they reach getShaderSource only when passed by name.
    return switch (glMode) {
      case 2 -> "multiply";
      case 3 -> "screen";
      case 4 -> "overlay";
      case 5 -> "darken";
      case 6 -> "lighten";
      case 7 -> "colordodge";
      case 8 -> "colorburn";
      case 9 -> "hardlight";
      case 10 -> "softlight";
      case 11 -> "difference";
      case 12 -> "exclusion";
      case 13 -> "hardmix";
      case 17 -> "lighter";
      case 18 -> "linearburn";
      case 19 -> "lineardodge";
      case 23 -> "hue";
      case 24 -> "saturation";
      case 25 -> "color";
      case 26 -> "luminosity";
      default -> "normal";
    };
  }
}
