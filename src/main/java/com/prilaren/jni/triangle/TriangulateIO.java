/*
 * Mutable holder of point and triangle arrays with their counts for TriangleUtil.triangulate.
 */
package com.prilaren.jni.triangle;

public class TriangulateIO {
    public float[] pointlist;
    public int numberofpoints;

    public int[] trianglelist;
    public int numberoftriangles;
}
