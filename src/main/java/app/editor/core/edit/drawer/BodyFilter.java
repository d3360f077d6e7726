package app.editor.core.edit.drawer;

import app.filter.round.BaseFilter;
import app.render.pipeline.RenderContext;

/**
 * The kind of pass the shared filter pool keeps its body-shape filters under.
 */
public abstract class BodyFilter extends BaseFilter {

    public BodyFilter(RenderContext context) {
        super(context);
    }
}
