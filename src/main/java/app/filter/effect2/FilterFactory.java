/*
 * Builds a filter object for an effect key. One shared factory is reached through getInstance, and
 * create maps each known key string to a newly constructed filter, so every call gives a separate
 * instance with its own state.
 */
package app.filter.effect2;

public class FilterFactory {

    /**
     * Holder idiom: INSTANCE is created when FilterHolder is first initialised, which the JVM does
     * lazily and once, on the first getInstance call.
     */
    public static class FilterHolder {
        public static final FilterFactory INSTANCE = new FilterFactory();

        public static FilterFactory getInstance() {
            return INSTANCE;
        }
    }

    public static FilterFactory getInstance() {
        return FilterHolder.getInstance();
    }

    /**
     * Returns null for any key not listed, such as "dispersion" or "fade", which BlurTypeCheck
     * still counts as blur effects. A null key throws NullPointerException from the string switch.
     */
    public BaseGlFilter create(String key) {
        BaseGlFilter filter = null;
        switch (key) {
            case "blur":
                filter = new GaussianBlurFilter();
                break;
            case "vignette":
                filter = new VignetteFilter();
                break;
            case "brightness":
                filter = new BrightnessFilter();
                break;
            case "nomoBlur":
                filter = new NomoBlurFilter();
                break;
            case "nomoGrain":
                filter = new NomoGrainFilter();
                break;
            case "highlightsShadows":
                filter = new ShadowHighlightGroup();
                break;
            case "contrast":
                filter = new ContrastFilter();
                break;
            case "sharpen":
                filter = new SharpenFilter();
                break;
            case "grain":
                filter = new GrainFilter();
                break;
            case "koDispersion":
                filter = new PrismFilter();
                break;
            case "koBlurDispersion":
                filter = new PrismBlurFilter();
                break;
            case "grainpro":
                filter = new KlGrainFilter();
                break;
            case "exposure":
                filter = new ExposureFilter();
                break;
            case "glow":
                filter = new GlowFilter();
                break;
            case "structure":
                filter = new StructureFilter();
                break;
            case "radialBlur":
                filter = new PrequelRadialBlurFilter();
                break;
            case "motion":
                filter = new MotionBlurFilter();
                break;
        }

        return filter;
    }
}
