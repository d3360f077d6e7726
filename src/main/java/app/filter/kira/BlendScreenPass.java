/*
 * Subclasses the base filter, passing only a count of 2 and two shader names.
 */
package app.filter.kira;

public class BlendScreenPass extends KiraBaseFilter {
    public BlendScreenPass() {
        super(2, "kira_default_vs", "kira_blend_screen_fs");
    }
}
