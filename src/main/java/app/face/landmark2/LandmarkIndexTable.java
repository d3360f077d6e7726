/*
 * Holds one fixed table of 72 int indices; some values repeat, such as 78 and 79, and the largest
 * is 105.
 */
package app.face.landmark2;

public class LandmarkIndexTable {
    public static final int[] indexTable = {
            0, 3, 6, 9, 12, 14, 16, 18, 20, 23, 26, 29, 32, 52, 53, 72, 54, 55, 56, 73, 57, 104, 33,
            34, 35, 36, 67, 66, 65, 64, 58, 59, 75, 60, 61, 62, 76, 63, 105, 68, 39, 40, 41, 42,
            71, 70, 69, 78, 78, 80, 82, 48, 50, 83, 81, 79, 79, 46, 84, 85, 87, 89, 90, 91, 93, 95,
            97, 98, 99, 101, 102, 103
    };
}
