/*
 * Base-filter subclass with count 2; KiraFilter feeds it on texture slots 0 and 1.
 */
package app.filter.kira;

public class MultiplyPass extends KiraBaseFilter {
    public MultiplyPass() {
        super(2, "kira_default_vs", "kira_multiply2_fs");
    }
}
