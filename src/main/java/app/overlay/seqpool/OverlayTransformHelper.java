/*
 * Keeps a textured quad's vertices in normalized GL coordinates and moves the quad in pixel space
 * for zoom, centering and alignment. frameToScreen maps a normalized value to pixels using the
 * surface center in offset and the frame half-sizes, and screenToFrame inverts that mapping. Each
 * transform converts to pixels, changes the values and converts back. setSurface must run first,
 * and setDisplaySize must run before the zoom and align calls. syncVertices copies the working
 * vertices into currentVertices, which later transforms read, and then refreshes bounds.
 */
package app.overlay.seqpool;

import android.graphics.PointF;
import android.graphics.RectF;

import app.face.contour.FloatGeometry;
import app.gl.GlUtil;

public class OverlayTransformHelper {

    public final String logTag = "OverlayTransformHelper";

    /**
     * Product of every deltaScale that scaleVertices accepted; it is only compared with the new
     * product to tell growth from shrinking.
     */
    public float scale = 1f;
    public float[] vertices = GlUtil.cubeVertices.clone();
    /**
     * Pixel offset from the surface center, set to (-centerX, centerY) so that normalized -1..1
     * maps to pixels with y pointing down.
     */
    public PointF offset = new PointF();
    public int displayWidth, displayHeight;
    public float[] currentVertices = GlUtil.cubeVertices.clone();
    public float[] initialVertices = GlUtil.cubeVertices.clone();
    public float[] backupVertices = GlUtil.cubeVertices.clone();
    public int surfaceWidth, surfaceHeight;

    public int frameWidth, frameHeight;
    public float rotation;
    public boolean rotated, mirrored, flippedX, flippedY;
    public RectF bounds = new RectF();
    public float viewRatio, frameRatio;

    public boolean initialized;
    public float centerX, centerY;
    public float halfFrameWidth, halfFrameHeight;

    public OverlayTransformHelper() {
    }

    public void reset() {
        initialized = false;
        rotation = 0;
        this.scale = 1f;
        resetFlips();
        restoreInitialState();
    }

    public final void zoomAtPoint(float centerX, float centerY) {
        final float displaySize, frameSize;
        // Scales along the axis that computeDisplaySize fitted to the view: a 1080×1920 frame and
        // a 1920×1080 view give a 1080×607 display, so the factor is 1.01 × 1920 / 607 ≈ 3.19.
        if (viewRatio > frameRatio) {
            displaySize = 1.01f * frameHeight;
            frameSize = displayHeight;
        } else {
            displaySize = 1.01f * frameWidth;
            frameSize = displayWidth;
        }
        float scale = displaySize / frameSize;
        // Point coordinates below 0 make scaleVertices use the bounds center instead.
        scaleVertices(scale, centerX, centerY);
    }

    public void centerAndZoom() {
        center();
        zoomAtPoint(halfFrameWidth, halfFrameHeight);
    }

    public void zoomAtOrigin() {
        refreshVertices();
        zoomAtPoint(0f, 0f);
    }

    public void zoomAtWidth() {
        refreshVertices();
        zoomAtPoint(surfaceWidth, 0f);
    }

    public void center() {
        refreshVertices();
        // This uses integer division: a frame height of 1920 and a display height of 607 give 960
        // − 303 = 657 pixels down.
        float offsetX = frameWidth / 2 - displayWidth / 2;
        float offsetY = frameHeight / 2 - displayHeight / 2;
        translateVertices(offsetX, offsetY);
    }

    // Rescales the current vertices from the frame size to the display size.
    public final void refreshVertices() {
        float viewRatioX = (float) displayWidth / frameWidth;
        float viewRatioY = (float) displayHeight / frameHeight;
        // Works from currentVertices, so each call shrinks the already shrunk quad toward pixel
        // (0, 0) again; with a ratio of 607/1920, pixel y 1920 becomes about 607.
        for (int i = 0; i < vertices.length; i++) {
            if (i % 2 == 0) {
                float screenX = frameToScreen(currentVertices[i], true);
                vertices[i] = screenToFrame(screenX * viewRatioX, true);
            } else {
                float screenY = frameToScreen(currentVertices[i], false);
                vertices[i] = screenToFrame(screenY * viewRatioY, false);
            }
        }
        syncVertices();
    }

    public void alignBottom() {
        refreshVertices();
        // When the quad filled the frame, refreshVertices leaves it spanning 0..displayHeight, and
        // this shift moves that span so it ends at frameHeight.
        float offsetY = frameHeight - displayHeight;
        translateVertices(0, offsetY);
    }

    public void alignBottomRight() {
        refreshVertices();
        float offsetX = frameWidth - displayWidth;
        float offsetY = frameHeight - displayHeight;
        translateVertices(offsetX, offsetY);
    }

    public float[] getScreenVertices() {
        float[] screenVertices = new float[vertices.length];
        for (int i = 0; i < vertices.length; i++) {
            if (i % 2 == 0) {
                screenVertices[i] = frameToScreen(vertices[i], true);
            } else {
                screenVertices[i] = frameToScreen(vertices[i], false);
            }
        }
        return screenVertices;
    }

    /**
     * Returns a reordered copy and leaves vertices unchanged. mirrored swaps the first two points
     * with the last two, and rotated then swaps point 0 with 1 and point 2 with 3; at least eight
     * floats are read.
     */
    public float[] getTransformedVertices() {
        float[] transformed = vertices.clone();
        if (mirrored) {
            float[] mirror = transformed;
            transformed = new float[]{mirror[4], mirror[5], mirror[6], mirror[7], mirror[0], mirror[1], mirror[2], mirror[3]};
        }
        if (rotated) {
            float[] rotated = transformed;
            transformed = new float[]{rotated[2], rotated[3], rotated[0], rotated[1], rotated[6], rotated[7], rotated[4], rotated[5]};
        }
        return transformed;
    }

    public void setSurface(int surfaceWidth, int surfaceHeight) {
        // Only the first call after construction or reset() takes effect.
        if (initialized) return;
        this.surfaceWidth = surfaceWidth;
        this.surfaceHeight = surfaceHeight;
        centerX = surfaceWidth / 2.0f;
        centerY = surfaceHeight / 2.0f;
        // y is negated because screen y grows downward: on a 1080×1920 surface, normalized (-1, 1)
        // maps to pixel (0, 0) and (1, -1) maps to (1080, 1920).
        offset.set(0f - centerX, -(0f - centerY));
        setFrameSize(surfaceWidth, surfaceHeight);
        ensureBackups();
        initialized = true;
    }

    public final void ensureBackups() {
        if (currentVertices == null) {
            currentVertices = vertices.clone();
        }
        if (backupVertices == null) {
            backupVertices = vertices.clone();
        }
    }

    public final void computeDisplaySize(int viewWidth, int viewHeight) {
        viewRatio = (float) viewWidth / viewHeight;
        // Fits the view's aspect ratio inside the frame, using the frame's full width when the
        // view is relatively wider and its full height otherwise; the other side is truncated to
        // int. setFrameSize must already have set frameRatio.
        if (viewRatio > frameRatio) {
            displayWidth = frameWidth;
            displayHeight = (int) (displayWidth / viewRatio);
        } else {
            displayHeight = frameHeight;
            displayWidth = (int) (displayHeight * viewRatio);
        }
    }

    public final void setFrameSize(int frameWidth, int frameHeight) {
        this.frameWidth = frameWidth;
        this.frameHeight = frameHeight;
        halfFrameWidth = frameWidth / 2.0f;
        halfFrameHeight = frameHeight / 2.0f;
        frameRatio = (float) frameWidth / frameHeight;
    }

    public final float frameToScreen(float value, boolean isX) {
        return isX ? value * halfFrameWidth - offset.x : -(value * halfFrameHeight - offset.y);
    }

    public final float screenToFrame(float value, boolean isX) {
        return isX ? (value + offset.x) / halfFrameWidth : (-value + offset.y) / halfFrameHeight;
    }

    public final void syncVertices() {
        for (int i = 0; i < currentVertices.length; i++) {
            currentVertices[i] = vertices[i];
        }
        updateBounds();
    }

    public void resetFlips() {
        mirrored = false;
        rotated = false;
        flippedY = false;
        flippedX = false;
    }

    public void saveInitialVertices() {
        // Copies initialVertices, not the current vertices, into backupVertices; vertices only
        // supplies the length when backupVertices is null.
        if (backupVertices == null) {
            backupVertices = new float[vertices.length];
        }
        for (int i = 0; i < initialVertices.length; i++) {
            backupVertices[i] = initialVertices[i];
        }
    }

    public void restoreInitialState() {
        if (initialVertices == null || vertices == null) return;
        if (currentVertices == null) {
            currentVertices = new float[initialVertices.length];
        }
        for (int i = 0; i < initialVertices.length; i++) {
            vertices[i] = initialVertices[i];
            currentVertices[i] = initialVertices[i];
        }
    }

    // Scales around the given point; negative coordinates use the bounds' center.
    public void scaleVertices(float deltaScale, float offsetX, float offsetY) {
        float newScale = scale * deltaScale;
        float[] screenVertices = getScreenVertices();
        // area holds the pixel distance between the first two points. Shrinking below 80 or
        // growing past 10,000 is refused before any change, so a single step can still cross a
        // limit: a 100-pixel edge scaled by 0.5 is allowed and ends at 50.
        float area = FloatGeometry.distanceXY(screenVertices[0], screenVertices[1], screenVertices[2], screenVertices[3]);
        if ((newScale < scale && area < 80) || (newScale > scale && area > 10000)) {
            return;
        }
        scale *= deltaScale;
        if (offsetX < 0) {
            offsetX = bounds.centerX();
        }
        if (offsetY < 0) {
            offsetY = bounds.centerY();
        }
        // Moves the points so the pivot becomes the origin, scales them, then moves them back:
        // pivot (540, 960), point (0, 0) and deltaScale 2 give (-540, -960).
        for (int i = 0; i < screenVertices.length; i += 2) {
            screenVertices[i] -= offsetX;
            screenVertices[i + 1] -= offsetY;
        }
        for (int i = 0; i < vertices.length; i++) {
            screenVertices[i] *= deltaScale;
            if (i % 2 == 0) {
                screenVertices[i] += offsetX;
                vertices[i] = screenToFrame(screenVertices[i], true);
            } else {
                screenVertices[i] += offsetY;
                vertices[i] = screenToFrame(screenVertices[i], false);
            }
        }
        syncVertices();
    }

    public void setDisplaySize(int width, int height) {
        computeDisplaySize(width, height);
    }

    public void translateVertices(float offsetX, float offsetY) {
        for (int i = 0; i < vertices.length; i += 2) {
            // Starts from currentVertices, so offsets apply to the last synced state and any
            // unsynced change in vertices is discarded.
            float posX = frameToScreen(currentVertices[i], true) + offsetX;
            vertices[i] = screenToFrame(posX, true);
            float posY = frameToScreen(currentVertices[i + 1], false) + offsetY;
            vertices[i + 1] = screenToFrame(posY, false);
        }
        syncVertices();
    }

    public final void updateBounds() {
        // Builds a rectangle in pixels from the first and fourth points; scaleVertices uses its
        // center as the default pivot.
        bounds.set(frameToScreen(currentVertices[0], true),
                frameToScreen(currentVertices[1], false),
                frameToScreen(currentVertices[6], true),
                frameToScreen(currentVertices[7], false));
    }
}
