/*
 * Plain holder for four integer edge offsets: left, top, right and bottom.
 */
package app.filter.params;

public class Margins {
  public int left, top;
  public int right, bottom;
}
