package app.core;

/**
 * Optional listener that AppInitializer hands to AppHelper.init; the start-up code passes none.
 */
public interface ShaderCallback {
}
