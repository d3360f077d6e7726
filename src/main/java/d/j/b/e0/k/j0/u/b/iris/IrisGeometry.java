/*
 * Turns normalized eye-outline points and face landmarks into pixel-space data for a single frame.
 * The constructor scales 20 points per eye to the resolution, pushes the 19 outline points away
 * from point 19 (the center), and then derives centers, average radii and padded bounds. The
 * build*Mask methods rasterize a soft alpha mask the size of each eye's bounds by intersecting the
 * eye polygon with an eroded landmark polygon, then blurring it. The getters and masks mirror y
 * when flipped is set. The masks are cached and must be freed with release.
 */
package d.j.b.e0.k.j0.u.b.iris;

import android.graphics.Bitmap;

import app.face.contour.FloatGeometry;
import app.gl.model.GlTexture;

import org.opencv.android.Utils;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint;
import org.opencv.core.Point;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

public class IrisGeometry {
    public final float[] landmarks;
    /**
     * Pixel coordinates for 20 points per eye: indices 0..18 form the outline and index 19 is the
     * center.
     */
    public final float[][] leftEyePoints;
    public final float[][] rightEyePoints;
    public final float[] frameSize;
    public final boolean flipped;

    public float[] leftCenterBase;
    public float[] rightCenterBase;
    public float leftScale;
    public float rightScale;
    /**
     * Each bounds array is {x, y, width, height} in pixels and defines the pixel size and origin
     * of the matching mask texture.
     */
    public float[] leftBounds;
    public float[] rightBounds;
    public float[] leftMouthBox;
    public float[] rightMouthBox;

    public GlTexture leftMask;
    public GlTexture rightMask;

    /**
     * irisPoints holds normalized x,y pairs: floats 0..39 belong to the left eye and 40..79 to the
     * right. Each pair is multiplied by resolution width and height to get pixels.
     */
    public IrisGeometry(float[] landmarks, float[] irisPoints, float[] resolution, boolean flipped) {
        this.landmarks = landmarks;
        this.leftEyePoints = new float[20][2];
        this.rightEyePoints = new float[20][2];

        // Compute eye  points
        for (int i = 0; i < 20; ++i) {
            // left
            this.leftEyePoints[i][0] = irisPoints[i* 2] * resolution[0];
            this.leftEyePoints[i][1] = irisPoints[i* 2+1] * resolution[1];

            // right
            this.rightEyePoints[i][0] = irisPoints[i* 2 + 20* 2] * resolution[0];
            this.rightEyePoints[i][1] = irisPoints[i* 2 + 20* 2+ 1] * resolution[1];
        }

        // lerp points 0~18 from the center point 19 by 1.2
        float[] leftEyeCenter = this.leftEyePoints[19];
        for (int i = 0; i <= 18; ++i) {
            this.leftEyePoints[i][0] = FloatGeometry.lerpFloat(leftEyeCenter[0], this.leftEyePoints[i][0], 1.2f);
            this.leftEyePoints[i][1] = FloatGeometry.lerpFloat(leftEyeCenter[1], this.leftEyePoints[i][1], 1.2f);
        }
        float[] rightEyeCenter = this.rightEyePoints[19];
        for (int i = 0; i <= 18; ++i) {
            this.rightEyePoints[i][0] = FloatGeometry.lerpFloat(rightEyeCenter[0], this.rightEyePoints[i][0], 1.2f);
            this.rightEyePoints[i][1] = FloatGeometry.lerpFloat(rightEyeCenter[1], this.rightEyePoints[i][1], 1.2f);
        }

        // These fields must be set before computeGeometry, which scales the landmark boxes by
        // frameSize.
        this.flipped = flipped;
        this.frameSize = resolution;

        // compute geometry props
        this.computeGeometry();
    }

    /**
     * Unflipped, this returns the stored array itself, so callers must not modify it.
     */
    public float[] getLeftBounds() {
        if (!this.flipped) {
            return leftBounds;
        }

        float[] flippedBox = leftBounds.clone();
        // Mirrors the box's top edge. For example, with frame height 1000, y 200 and height 100,
        // the new y is 1000 - 300 = 700.
        flippedBox[1] = this.frameSize[1] - (flippedBox[1] + flippedBox[3]);

        return flippedBox;
    }

    public float getLeftScale() {
        return leftScale;
    }

    public float[] getLeftCenter() {
        if (!this.flipped) {
            return leftCenterBase;
        }

        float[] flippedCenter = leftCenterBase.clone();
        // Mirrors only y. For example, a center at y 300 in a 1000-pixel-high frame becomes 700.
        flippedCenter[1] = this.frameSize[1] - flippedCenter[1];

        return flippedCenter;
    }

    /**
     * Built on first call and cached, so the same texture returns until release. Its pixel size is
     * leftBounds' width and height truncated to ints.
     */
    public GlTexture buildLeftMask() {
        if (this.leftMask == null) {
            float left = this.leftBounds[0];
            float top = this.leftBounds[1];
            int width = (int) this.leftBounds[2];
            int height = (int) this.leftBounds[3];

            // fill eyes
            Mat eyeMask = Mat.zeros(height, width, CvType.CV_8UC1);
            // Offsets the polygon by the bounds origin so it lands in mask-local pixels. Parts
            // outside the mask are clipped by the fill.
            MatOfPoint eyePolygon = this.buildEyePolygon(this.leftEyePoints, left, top);
            Imgproc.fillConvexPoly(
                    eyeMask, eyePolygon,
                    Scalar.all(255), Imgproc.LINE_AA
            );

            // landmark polygon, eroded by a fifth of the scale
            Mat mouthMask = Mat.zeros(height, width, CvType.CV_8UC1);
            // The landmark indices are normalized, so buildPolygon scales them by the frame size
            // before shifting them by the bounds origin.
            MatOfPoint mouthPolygon = this.buildPolygon(
                    this.landmarks,
                    new int[] {52, 53, 72, 54, 55, 56, 73, 57},
                    left, top, this.frameSize[0], this.frameSize[1]
            );
            Imgproc.fillConvexPoly(mouthMask, mouthPolygon, Scalar.all(255), Imgproc.LINE_AA);
            // Erosion shrinks the landmark shape by a width tied to eye size. For example, a scale
            // of 30 gives a 6x6 kernel. A scale under 2.5 rounds to 0 and skips erosion.
            int erodeSize = Math.round(this.leftScale*0.2f);
            if (erodeSize > 0) {
                Mat kernel = Imgproc.getStructuringElement(Imgproc.MORPH_RECT, new Size(erodeSize, erodeSize));
                Imgproc.erode(mouthMask, mouthMask, kernel);
                kernel.release();
            }

            // keep only the overlap
            Core.bitwise_and(eyeMask, mouthMask, eyeMask);

            // blur edge
            float blur = Math.round(this.leftScale*0.2f);
            Imgproc.GaussianBlur(eyeMask, eyeMask, new Size(blur* 2+ 1,blur* 2+ 1), blur*0.5f);

            if (this.flipped) {
                // Flip code 0 mirrors rows, matching the y mirroring applied by getLeftBounds and
                // getLeftCenter.
                Core.flip(eyeMask, eyeMask, 0);
            }

            // convert to gl texture format
            Bitmap pngBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Utils.matToBitmap(eyeMask, pngBitmap);

            // The texture is created from the bitmap before it is recycled, and the Mats are
            // released afterwards.
            GlTexture texture = new GlTexture(pngBitmap);

            // clean up
            pngBitmap.recycle();
            eyeMask.release();
            mouthMask.release();
            eyePolygon.release();
            mouthPolygon.release();

            // cache
            this.leftMask = texture;
        }

        return this.leftMask;
    }


    public float[] getRightBounds() {
        if (!this.flipped) {
            return rightBounds;
        }

        float[] flippedBox = rightBounds.clone();
        flippedBox[1] = this.frameSize[1] - (flippedBox[1] + flippedBox[3]);

        return flippedBox;
    }

    public float getRightScale() {
        return rightScale;
    }

    public float[] getRightCenter() {
        if (!this.flipped) {
            return this.rightCenterBase;
        }

        float[] flippedCenter = this.rightCenterBase.clone();
        flippedCenter[1] = this.frameSize[1] - flippedCenter[1];

        return flippedCenter;
    }

    /**
     * Same steps as buildLeftMask, using rightBounds, rightScale, the right eye points and the
     * right landmark index set.
     */
    public GlTexture buildRightMask() {
        if (this.rightMask == null) {
            float left = this.rightBounds[0];
            float top = this.rightBounds[1];
            int width = (int) this.rightBounds[2];
            int height = (int) this.rightBounds[3];

            // fill eyes
            Mat eyeMask = Mat.zeros(height, width, CvType.CV_8UC1);
            MatOfPoint eyePolygon = this.buildEyePolygon(this.rightEyePoints, left, top);
            Imgproc.fillConvexPoly(
                    eyeMask, eyePolygon,
                    Scalar.all(255), Imgproc.LINE_AA
            );

            // landmark polygon, eroded by a fifth of the scale
            Mat mouthMask = Mat.zeros(height, width, CvType.CV_8UC1);
            MatOfPoint mouthPolygon = this.buildPolygon(
                    this.landmarks,
                    new int[] {58, 59, 75, 60, 61, 62, 76, 63},
                    left, top, this.frameSize[0], this.frameSize[1]
            );
            Imgproc.fillConvexPoly(mouthMask, mouthPolygon, Scalar.all(255), Imgproc.LINE_AA);
            int erodeSize = Math.round(this.rightScale*0.2f);
            if (erodeSize > 0) {
                Mat kernel = Imgproc.getStructuringElement(Imgproc.MORPH_RECT, new Size(erodeSize, erodeSize));
                Imgproc.erode(mouthMask, mouthMask, kernel);
                kernel.release();
            }

            // keep only the overlap
            Core.bitwise_and(eyeMask, mouthMask, eyeMask);

            // blur edge
            float blur = Math.round(this.rightScale*0.2f);
            Imgproc.GaussianBlur(eyeMask, eyeMask, new Size(blur * 2+ 1,blur * 2+ 1), blur*0.5f);

            if (this.flipped) {
                Core.flip(eyeMask, eyeMask, 0);
            }

            // convert to gl texture
            Bitmap pngBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Utils.matToBitmap(eyeMask, pngBitmap);

            GlTexture texture = new GlTexture(pngBitmap);

            // clean up
            pngBitmap.recycle();
            eyeMask.release();
            mouthMask.release();
            eyePolygon.release();
            mouthPolygon.release();

            // cache
            this.rightMask = texture;
        }

        return this.rightMask;
    }

    /**
     * Maps each listed landmark from normalized coordinates to pixels in the rectangle whose
     * origin is left,top. For example, x 0.5, w 1000 and left 480 gives 20.
     */
    public final MatOfPoint buildPolygon(float[] points, int[] indeces, float left, float top, float w, float h) {
        Point[] polyPoints = new Point[indeces.length];
        for (int i = 0; i < indeces.length; ++i) {
            float x = points[indeces[i]* 2]* w - left;
            float y = points[indeces[i]* 2+ 1]* h - top;

            polyPoints[i] = new Point(x, y);
        }

        return new MatOfPoint(polyPoints);
    }

    /**
     * Uses only the 19 outline points. The center point 19 is left out so the polygon is the eye
     * contour.
     */
    public final MatOfPoint buildEyePolygon(float[][] points, float left, float top) {
        Point[] polyPoints = new Point[19];
        for (int i = 0; i < 19; ++i) {
            float x = points[i][0] - left;
            float y = points[i][1] - top;

            polyPoints[i] = new Point(x, y);
        }

        return new MatOfPoint(polyPoints);
    }

    /**
     * Frees whichever masks were built. A later build call would rasterize them again.
     */
    public void release() {
        if (this.leftMask != null) {
            this.leftMask.release();
            this.leftMask = null;
        }

        if (this.rightMask != null) {
            this.rightMask.release();
            this.rightMask = null;
        }
    }

    /**
     * Works in whatever units base uses; computeGeometry passes normalized landmarks and scales
     * the box afterwards. The box is {minX, minY, width, height}.
     */
    public final void computeIndexBox(float[] base, int[] indeces, float[] box) {
        float minX = Float.MAX_VALUE;
        float minY = Float.MAX_VALUE;
        float maxX = Float.MIN_VALUE;
        float maxY = Float.MIN_VALUE;

        for (int index: indeces) {
            float x = base[index* 2];
            float y = base[index* 2+ 1];

            if (x < minX) {
                minX = x;
            }
            if (x > maxX) {
                maxX = x;
            }

            if (y < minY) {
                minY = y;
            }
            if (y > maxY) {
                maxY = y;
            }
        }


        box[0] = minX;
        box[1] = minY;
        box[2] = maxX - minX;
        box[3] = maxY - minY;
    }

    /**
     * Spans all points given, including the eye center. For example, x values from 100 to 140 give
     * box[0] = 100 and box[2] = 40.
     */
    public final void computeBox(float[][] points, float[] box) {
        float minX = Float.MAX_VALUE;
        float minY = Float.MAX_VALUE;
        float maxX = Float.MIN_VALUE;
        float maxY = Float.MIN_VALUE;

        for (float[] point: points) {
            if (point[0] < minX) {
                minX = point[0];
            }
            if (point[0] > maxX) {
                maxX = point[0];
            }
            if (point[1] < minY) {
                minY = point[1];
            }
            if (point[1] > maxY) {
                maxY = point[1];
            }
        }

        box[0] = minX;
        box[1] = minY;
        box[2] = maxX - minX;
        box[3] = maxY - minY;
    }

    public final void computeGeometry() {
        // The centers alias point 19 of each eye array, so they share storage with the eye points.
        this.leftCenterBase = this.leftEyePoints[19];
        this.rightCenterBase = this.rightEyePoints[19];

        float leftScaleSum = 0;
        float rightScaleSum = 0;

        // find scale as avg
        for (int i = 0; i < 19; ++i) {
            // Scale is the mean distance from the center to the 19 outline points. For example, if
            // every point sits 10 px away, the scale is 10.
            leftScaleSum += FloatGeometry.distance2D(this.leftCenterBase, this.leftEyePoints[i]);
            rightScaleSum += FloatGeometry.distance2D(this.rightCenterBase, this.rightEyePoints[i]);
        }
        this.leftScale = leftScaleSum / 19;
        this.rightScale = rightScaleSum / 19;

        float[] box = new float[4];

        // find eye surround box
        this.computeBox(this.leftEyePoints, box);
        // One scratch box is reused for all four boxes. Each result is taken through insetRect
        // with -16 before the scratch box is overwritten.
        FloatGeometry.roundValues(box);
        this.leftBounds = FloatGeometry.insetRect(box, -16, -16);
        this.computeBox(this.rightEyePoints, box);
        FloatGeometry.roundValues(box);
        this.rightBounds = FloatGeometry.insetRect(box, -16, -16);

        // find landmark polygon boxes
        this.computeIndexBox(
                this.landmarks, new int[] {52, 53, 72, 54, 55, 56, 73, 57},
                box
        );
        // Converts the normalized landmark box to pixels, x and width by frame width and y and
        // height by frame height.
        box[0] *= this.frameSize[0];
        box[1] *= this.frameSize[1];
        box[2] *= this.frameSize[0];
        box[3] *= this.frameSize[1];
        FloatGeometry.roundValues(box);
        this.leftMouthBox = FloatGeometry.insetRect(box, -16, -16);
        this.computeIndexBox(
                this.landmarks, new int[] {58, 59, 75, 60, 61, 62, 76, 63},
                box
        );
        box[0] *= this.frameSize[0];
        box[1] *= this.frameSize[1];
        box[2] *= this.frameSize[0];
        box[3] *= this.frameSize[1];
        FloatGeometry.roundValues(box);
        this.rightMouthBox = FloatGeometry.insetRect(box, -16, -16);
    }
}
