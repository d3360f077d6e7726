/*
 * Single-input shader filter that makes the weight map ShadowHighlightGroup blurs for tone
 * mapping.
 */
package app.filter.effect2;

import com.cherisher.face.beauty.editor.R;

import app.filter.params.BufferUtils;

/**
 * 加权图滤镜
 */
public class WeightFilter extends BaseGlFilter {

    public WeightFilter() {
        super(BufferUtils.readRawText(R.raw.koloro_cse_weight_fs));
    }
}
