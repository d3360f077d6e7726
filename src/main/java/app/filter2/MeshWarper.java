/*
 * Keeps a 126 by 126 grid of points over the unit square, deforms it by dragging and turns it into
 * a triangle list. resize sets the aspect ratios and resets gridPoints and the static baseGrid to
 * an even lattice. It also fills the static triangleVertices with those undeformed 0..1
 * coordinates and sets the static triangleCount at which every triangle loop stops. applyDrag
 * pulls nearby points toward a touch point, then rebuilds warpedVertices, which hold the same
 * triangles mapped to -1..1. resize must run before the other methods, because triangleCount
 * starts at 0.
 */
package app.filter2;

import android.graphics.PointF;

public class MeshWarper {
    /**
     * There are 125 by 125 cells with two triangles each, and each triangle has three vertices of
     * two floats: 125*125*2*6 = 187500 floats.
     */
    public static float[] triangleVertices = new float[187500];
    public static float[][][] baseGrid = new float[126][126][2];
    public float aspectX;
    public float aspectY;
    public float[][][] gridPoints;
    public PointF scratchPoint;
    public float scale;
    /**
     * Static and shared by all instances. Before any resize it is 0, so the triangle loops stop
     * after writing the first triangle (idx 6 >= 0).
     */
    public static int triangleCount;
    public float[][][] warpedGrid;
    public float[] warpedVertices;
    public float[][] weightMap;

    public MeshWarper() {
        this.gridPoints = new float[126][126][2];
        this.warpedGrid = new float[126][126][2];
        this.warpedVertices = new float[187500];
        this.weightMap = new float[1001][1001];
        this.scale = 1.0f;
        this.aspectY = 1.0f;
        this.aspectX = 1.0f;
        this.scratchPoint = new PointF();
    }

    /**
     * Returns a new array of the grid's triangles with each coordinate mapped from 0..1 to -1..1,
     * for example 0.5 to 0 and 1.0 to 1. points must be at least 126 by 126 by 2 and is not
     * changed.
     */
    public static float[] buildVertices(float[][][] points) {
        float[][][] vertices = new float[126][126][2];
        float[] result = new float[187500];
        
        for (int i = 0; i < 126; i++) {
            for (int j = 0; j < 126; j++) {
                vertices[i][j][0] = (points[i][j][0] * 2.0f) - 1.0f;
                vertices[i][j][1] = (points[i][j][1] * 2.0f) - 1.0f;
            }
        }
        
        // Each grid cell is split into two triangles; each row holds the corner offsets of one triangle
        int[][] indices = {{0, 0, 1, 0, 0, 1}, {1, 0, 0, 1, 1, 1}};
        // The first row gives corners (i,j), (i+1,j), (i,j+1) and the second gives (i+1,j),
        // (i,j+1), (i+1,j+1), so the cell's two triangles share one diagonal.
        int idx = 0;
        for (int i = 0; i < 125; i++) {
            for (int j = 0; j < 125; j++) {
                for (int k = 0; k < 2; k++) {
                    result[idx] = vertices[i + indices[k][0]][j + indices[k][1]][0];
                    result[idx + 1] = vertices[i + indices[k][0]][j + indices[k][1]][1];
                    result[idx + 2] = vertices[i + indices[k][2]][j + indices[k][3]][0];
                    result[idx + 3] = vertices[i + indices[k][2]][j + indices[k][3]][1];
                    result[idx + 4] = vertices[i + indices[k][4]][j + indices[k][5]][0];
                    result[idx + 5] = vertices[i + indices[k][4]][j + indices[k][5]][1];
                    idx += 6;
                    // Stops once triangleCount triangles are written. This break only leaves the k
                    // loop, so the j and i loops test the count again to finish.
                    if (idx >= triangleCount * 6) {
                        break;
                    }
                }
                if (idx >= triangleCount * 6) break;
            }
            if (idx >= triangleCount * 6) return result;
        }
        return result;
    }

    /**
     * Gives a deep copy, so later drags on the original don't change the result; null input
     * returns null.
     */
    public static float[][][] copyGrid(float[][][] input) {
        if (input == null) {
            return null;
        }
        float[][][] output = new float[126][126][2];
        for (int i = 0; i < 126; i++) {
            for (int j = 0; j < 126; j++) {
                System.arraycopy(input[i][j], 0, output[i][j], 0, 2);
            }
        }
        return output;
    }

    /**
     * Uses the same mapping and triangle order as buildVertices, but writes into this instance's
     * warpedGrid and warpedVertices in place, so no arrays are allocated per drag.
     */
    public void updateWarpedVertices() {
        for (int i = 0; i < 126; i++) {
            for (int j = 0; j < 126; j++) {
                this.warpedGrid[i][j][0] = (this.gridPoints[i][j][0] * 2.0f) - 1.0f;
                this.warpedGrid[i][j][1] = (this.gridPoints[i][j][1] * 2.0f) - 1.0f;
            }
        }
        
        int[][] indices = {{0, 0, 1, 0, 0, 1}, {1, 0, 0, 1, 1, 1}};
        int idx = 0;
        for (int i = 0; i < 125; i++) {
            for (int j = 0; j < 125; j++) {
                for (int k = 0; k < 2; k++) {
                    this.warpedVertices[idx] = this.warpedGrid[i + indices[k][0]][j + indices[k][1]][0];
                    this.warpedVertices[idx + 1] = this.warpedGrid[i + indices[k][0]][j + indices[k][1]][1];
                    this.warpedVertices[idx + 2] = this.warpedGrid[i + indices[k][2]][j + indices[k][3]][0];
                    this.warpedVertices[idx + 3] = this.warpedGrid[i + indices[k][2]][j + indices[k][3]][1];
                    this.warpedVertices[idx + 4] = this.warpedGrid[i + indices[k][4]][j + indices[k][5]][0];
                    this.warpedVertices[idx + 5] = this.warpedGrid[i + indices[k][4]][j + indices[k][5]][1];
                    idx += 6;
                    if (idx >= triangleCount * 6) {
                        break;
                    }
                }
                if (idx >= triangleCount * 6) break;
            }
            if (idx >= triangleCount * 6) return;
        }
    }

    /**
     * Returns the squared distance with no square root, stretching the axis that spans more pixels
     * by the ratio of the sides. For a view 1000 wide and 2000 high, aspectY is 2, so a y gap of
     * 0.1 counts as 0.2 and adds 0.04.
     */
    public final float weightedDistance(PointF point, PointF point2) {
        if (this.aspectY > 1.0f) {
            return ((point.x - point2.x) * (point.x - point2.x)) + 
                   ((point.y - point2.y) * (point.y - point2.y) * this.aspectY * this.aspectY);
        } else {
            return ((point.x - point2.x) * (point.x - point2.x) * this.aspectX * this.aspectX) + 
                   ((point.y - point2.y) * (point.y - point2.y));
        }
    }

    /**
     * Returns the live array, so a caller's edits change the mesh, but warpedVertices only show
     * them after updateWarpedVertices.
     */
    public float[][][] getGridPoints() {
        return this.gridPoints;
    }

    /**
     * A zero width or height gives infinite or NaN aspect ratios, because float division does not
     * throw.
     */
    public void resize(int width, int height) {
        if (baseGrid == null) {
            baseGrid = new float[126][126][2];
        }
        if (triangleVertices == null) {
            triangleVertices = new float[187500];
        }
        
        float h = height;
        float w = width;
        this.aspectY = h / w;
        this.aspectX = w / h;
        triangleCount = 31250;
        
        for (int i = 0; i < 126; i++) {
            for (int j = 0; j < 126; j++) {
                // 125 * 0.008 = 1.0, so the lattice spans 0..1 on both axes in equal steps.
                float x = (float)i * 0.008f;
                float y = (float)j * 0.008f;
                baseGrid[i][j][0] = x;
                baseGrid[i][j][1] = y;
                this.gridPoints[i][j][0] = x;
                this.gridPoints[i][j][1] = y;
            }
        }
        
        int[][] indices = {{0, 0, 1, 0, 0, 1}, {1, 0, 0, 1, 1, 1}};
        int idx = 0;
        for (int i = 0; i < 125; i++) {
            for (int j = 0; j < 125; j++) {
                for (int k = 0; k < 2; k++) {
                    // Unlike warpedVertices, these coordinates stay in 0..1 and follow the lattice
                    // just reset, not later drags.
                    triangleVertices[idx] = this.gridPoints[i + indices[k][0]][j + indices[k][1]][0];
                    triangleVertices[idx + 1] = this.gridPoints[i + indices[k][0]][j + indices[k][1]][1];
                    triangleVertices[idx + 2] = this.gridPoints[i + indices[k][2]][j + indices[k][3]][0];
                    triangleVertices[idx + 3] = this.gridPoints[i + indices[k][2]][j + indices[k][3]][1];
                    triangleVertices[idx + 4] = this.gridPoints[i + indices[k][4]][j + indices[k][5]][0];
                    triangleVertices[idx + 5] = this.gridPoints[i + indices[k][4]][j + indices[k][5]][1];
                    idx += 6;
                    if (idx >= triangleCount * 6) {
                        break;
                    }
                }
                if (idx >= triangleCount * 6) break;
            }
            if (idx >= triangleCount * 6) break;
        }
        
        // Rebuilds warpedVertices from the reset grid so they no longer show earlier drags.
        updateWarpedVertices();
        
        for (int i = 0; i < 1001; i++) {
            for (int j = 0; j < 1001; j++) {
                this.weightMap[i][j] = 0.0f;
            }
        }
    }

    /**
     * Only interior points (indices 1 to 124) move, so the grid's border stays fixed. radius is
     * compared with weightedDistance, which is squared, so radius is in squared units. Each point
     * moves toward point by (1 - strength) * weight of the gap: with strength 0 at distance 0 it
     * moves 40% of the way, and strength 1 moves nothing.
     */
    public void applyDrag(PointF point, float strength, float radius) {
        for (int i = 1; i < 125; i++) {
            for (int j = 1; j < 125; j++) {
                this.scratchPoint.set(this.gridPoints[i][j][0], this.gridPoints[i][j][1]);
                float distance = weightedDistance(this.scratchPoint, point);
                if (distance < radius) {
                    float x = this.gridPoints[i][j][0];
                    float y = this.gridPoints[i][j][1];
                    
                    if (!isPinned(x, y)) {
                        // Quadratic falloff: 0.4 at the drag point, 0 at the radius
                        float weight = ((0.4f / (radius * radius)) * distance * distance) - 
                                      ((0.8f / radius) * distance) + 0.4f;
                        
                        // Example: radius 0.01 and distance 0.0025 give weight 0.4 * (1 - 0.25)^2
                        // = 0.225. With strength 0.5 the point moves 11.25% of the way to point.
                        float newX = x + ((point.x - x) * (1.0f - strength) * weight);
                        float newY = y + ((point.y - y) * (1.0f - strength) * weight);
                        
                        if (!isPinned(newX, newY)) {
                            this.gridPoints[i][j][0] = newX;
                            this.gridPoints[i][j][1] = newY;
                        }
                    }
                }
            }
        }
        updateWarpedVertices();
    }

    /**
     * Stores the array itself, which must be at least 126 by 126 by 2. warpedVertices are not
     * rebuilt until updateWarpedVertices or applyDrag runs.
     */
    public void setGridPoints(float[][][] grid) {
        this.gridPoints = grid;
    }

    // No grid point is pinned; every point may move.
    public static boolean isPinned(float x, float y) {
        return false;
    }
}
