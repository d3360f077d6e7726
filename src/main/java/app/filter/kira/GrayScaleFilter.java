/*
 * Single-input filter that runs the kira gray scale shader with no uniforms of its own.
 */
package app.filter.kira;

/**
 * 灰度
 */
public class GrayScaleFilter extends KiraBaseFilter {
    public GrayScaleFilter() {
        super(1, "kira_default_vs", "kira_gray_scale_fs");
    }
}
