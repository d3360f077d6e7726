/*
 * Hands out one shared renderer per fixedMode, creating each on first request and reusing it
 * afterwards, so all callers share its paint and font state.
 */
package app.effect.text.render;

public class TextRendererFactory {
    /**
     * Volatile, together with the double check in getInstance, so that another thread sees a fully
     * built factory and only one factory is created.
     */
    public static volatile TextRendererFactory instance;

    public TimeTextRenderer timeRenderer;
    public ScaledTextRenderer scaledRenderer;
    public StrokedTextRenderer strokedRenderer;

    public static TextRendererFactory getInstance() {
        if (instance == null) {
            synchronized (TextRendererFactory.class) {
                if (instance == null) {
                    instance = new TextRendererFactory();
                }
            }
        }
        return instance;
    }

    /**
     * 1 gives the scaled renderer, 2 the time renderer, and 0 or any other value the stroked one.
     */
    public TextRenderer getRenderer(int fixedMode) {
        switch (fixedMode) {
            case 1:
                return getScaledRenderer();
            case 2:
                return getTimeRenderer();
            case 0:
            default:
                return getStrokedRenderer();
        }
    }

    public TimeTextRenderer getTimeRenderer() {
        if (timeRenderer == null) {
            timeRenderer = new TimeTextRenderer();
        }
        return timeRenderer;
    }

    public ScaledTextRenderer getScaledRenderer() {
        if (scaledRenderer == null) {
            scaledRenderer = new ScaledTextRenderer();
        }
        return scaledRenderer;
    }

    public StrokedTextRenderer getStrokedRenderer() {
        if (strokedRenderer == null) {
            strokedRenderer = new StrokedTextRenderer();
        }
        return strokedRenderer;
    }
}
