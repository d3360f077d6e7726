/*
 * Plain holder of a float array with count, size and scale values, and no behavior of its own.
 */
package app.face.contour;

public class PointData {

    public float scale;
    public int count;
    public float[] values;
    public int size;
}
