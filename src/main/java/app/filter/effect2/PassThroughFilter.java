/*
 * Draws the input with BaseGlFilter's default vertex and fragment shaders and no extra uniforms.
 */
package app.filter.effect2;

public class PassThroughFilter extends BaseGlFilter { }
