/*
 * Two-input tone filter that, before each draw, uploads a shadows and a highlights amount and
 * binds curveTexture as the second input. Both amounts start at the neutral 0.5.
 */
package app.filter.effect2;

import com.cherisher.face.beauty.editor.R;

import app.gl.GlUtil;
import app.gl.model.GlTexture;

import java.util.ArrayList;
import java.util.List;

/**
 * 阴影和高光色调映射
 */
public class ShadowHighlightFilter extends TwoInputFilter {

    public final float neutralValue = 0.5f;
    public final float minValue = 0f;
    public final float maxValue = 1f;

    public int shadowsLocation;
    public int highlightsLocation;
    public int sampleCount = 1000;
    /**
     * Identity curve: five evenly spaced points where y equals x.
     */
    public float[] curveX = new float[]{0f, 0.25f, 0.5f, 0.75f, 1f};
    public float[] curveY = new float[]{0f, 0.25f, 0.5f, 0.75f, 1f};
    public int curvePointCount = curveX.length;
    public List<Float> shadowsCurve = new ArrayList<>();
    public List<Float> highlightsCurve = new ArrayList<>();

    public float shadowsAmount;
    public float highlightsAmount;

    public GlTexture curveTexture;

    public ShadowHighlightFilter() {
        super(GlUtil.readShaderFromRaw(R.raw.filter_shadowhighlight_fs));
        shadowsAmount = neutralValue;
        highlightsAmount = neutralValue;
    }

    @Override
    public boolean onInit() {
        super.onInit();
        shadowsLocation = getUniformLocation("uShadows");
        highlightsLocation = getUniformLocation("uHighlights");
        return true;
    }

    @Override
    public void onPreDraw() {
        super.onPreDraw();
        setFloat(highlightsLocation, highlightsAmount);
        setFloat(shadowsLocation, shadowsAmount);
        // The second input is rebound on every draw, so it follows whatever curveTexture holds at
        // that moment.
        setSecondInput(curveTexture);
    }

}
