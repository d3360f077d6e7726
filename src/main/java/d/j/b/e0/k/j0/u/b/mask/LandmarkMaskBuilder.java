/*
 * Builds a soft-edged alpha mask around face landmarks 208..239 and reports the pixel rectangle it
 * covers. The constructor computes padded pixel bounds for those 32 points. getMaskTexture
 * rasterizes their polygon into a fixed 128x128 mask mapped onto those bounds, blurs it, and
 * caches it as a texture. getBounds returns a copy of the rectangle, with y mirrored when flipped
 * is set, to match the mask's row flip.
 */
package d.j.b.e0.k.j0.u.b.mask;

import android.graphics.Bitmap;

import app.face.contour.FloatGeometry;
import app.gl.model.GlTexture;
import app.util.Assertions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.opencv.android.Utils;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

public class LandmarkMaskBuilder {
    /**
     * The mask is always this many pixels square, whatever the size of the bounds, so the renderer
     * stretches it over the bounds rectangle.
     */
    private static final int MASK_SIZE = 128;

    public final float[] landmarks;
    public final int width;
    public final int height;
    public final boolean flipped;

    public float[] bounds;
    public GlTexture cachedMask;

    public LandmarkMaskBuilder (float[] landmarks, int width, int height, boolean flipped) {
        // 560 floats means 280 x,y pairs; the highest pair read is landmark 239, at floats 478 and
        // 479.
        Assertions.assertTrue(landmarks != null && landmarks.length >= 560);
        Assertions.assertTrue(width > 0 && height > 0);

        this.landmarks = landmarks;
        this.width = width;
        this.height = height;
        this.flipped = flipped;

        this.computeBounds();
    }

    /**
     * Both branches return a copy, so callers may modify the result freely.
     */
    public float[] getBounds() {
        if (!this.flipped) {
            return this.bounds.clone();
        }

        float[] flippedBounds = this.bounds.clone();
        // flip y
        flippedBounds[1] = this.height - (flippedBounds[1] + flippedBounds[3]);

        return flippedBounds;
    }

    /**
     * Rasterized once and cached. Each call returns an extra reference, which the caller must
     * release, while the builder keeps its own reference until release.
     */
    public GlTexture getMaskTexture() {
        if (this.cachedMask == null) {
            List<org.opencv.core.Point> monalisaFace = new ArrayList<>();

            for (int i = 208; i <= 239; ++i) {
                float x = this.landmarks[i * 2] * this.width;
                float y = this.landmarks[i * 2 + 1] * this.height;

                // Maps pixel coordinates into mask space. For example, a point 30 px right of
                // bounds x on a 120 px-wide box lands at 30/120*128 = 32.
                x = (x - this.bounds[0]) / this.bounds[2] * MASK_SIZE;
                y = (y - this.bounds[1]) / this.bounds[3] * MASK_SIZE;

                monalisaFace.add(new org.opencv.core.Point(x, y));
            }

            MatOfPoint matOfPoint = new MatOfPoint();
            matOfPoint.fromList(monalisaFace);

            // fill the landmark polygon
            Mat alphaMask = Mat.zeros(MASK_SIZE, MASK_SIZE, CvType.CV_8UC1);
            // fillPoly is used here, unlike the fillConvexPoly calls in IrisGeometry, so the
            // landmark outline need not be convex.
            Imgproc.fillPoly(
                    alphaMask, Collections.singletonList(matOfPoint),
                    Scalar.all(255), Imgproc.LINE_AA
            );

            // blur the edge
            float blurSize = 11;
            float blurSigma = 5;
            Imgproc.GaussianBlur(
                    alphaMask, alphaMask,
                    new Size(blurSize, blurSize),
                    blurSigma
            );

            // Mirrors rows so the mask matches the y-flipped rectangle returned by getBounds.
            if (this.flipped) {
                Core.flip(alphaMask, alphaMask, 0);
            }

            // convert to gl texture
            Bitmap pngBitmap = Bitmap.createBitmap(MASK_SIZE, MASK_SIZE, Bitmap.Config.ARGB_8888);
            Utils.matToBitmap(alphaMask, pngBitmap);

            GlTexture texture = new GlTexture(pngBitmap);

            // clean up
            pngBitmap.recycle();

            // cache
            this.cachedMask = texture;
        }

        return this.cachedMask.retain();
    }

    /**
     * Drops only the builder's reference; textures already handed out by getMaskTexture still need
     * their own release.
     */
    public void release() {
        if (this.cachedMask != null) {
            this.cachedMask.release();
            this.cachedMask = null;
        }
    }

    /**
     * Computes the padded enclosing bounds of the landmarks
     */
    public final void computeBounds() {
        float minX = Float.MAX_VALUE;
        float minY = Float.MAX_VALUE;
        float maxX = Float.MIN_VALUE;
        float maxY = Float.MIN_VALUE;

        // only landmarks 208..239 contribute
        for (int i = 208; i <= 239; ++i) {
            float x = this.landmarks[i * 2] * this.width;
            float y = this.landmarks[i * 2 + 1] * this.height;

            minX = Math.min(minX, x);
            maxX = Math.max(maxX, x);
            minY = Math.min(minY, y);
            maxY = Math.max(maxY,  y);
        }

        // Local width and height are the landmark extent in pixels and shadow the frame-size
        // fields.
        float width = maxX - minX;
        float height = maxY - minY;

        // add some padding
        float padding = 0.1f * Math.max(width, height);
        this.bounds = new float[] {
                minX - padding,
                minY- padding,
                width + 2 * padding,
                height+ 2 * padding,
        };

        FloatGeometry.coverRect(MASK_SIZE, MASK_SIZE, this.bounds, this.bounds);
        FloatGeometry.roundValues(this.bounds);
    }
}
