/*
 * Maps layout data onto pixel rectangles in three ways: scaleRectToCanvas rescales design-space
 * coordinates to a target size, computeElementRect resolves an element's constraints against a
 * container using -100000 as an "unset" sentinel, and fitCenteredRect sizes a rectangle of a given
 * aspect ratio to cover a container. All three return the mutable Rect defined here.
 */
package com.weltetec.xt.util;

import com.weltetec.xt.bean.template.BaseElement;
import app.util.ScreenUtils;
import com.weltetec.xt.bean.template.Constraints;
import com.weltetec.xt.bean.template.ConstraintsUnit;
import com.weltetec.xt.bean.template.MediaElement;


import java.io.Serializable;

public class TemplateUtil {
    /**
     * Both paddings are converted from dp to pixels once, when the class loads.
     */
    public static final int scaledPadding20 = ScreenUtils.dpToPx(20.0f);
    public static final int scaledPadding2 = ScreenUtils.dpToPx(2.0f);

    /**
     * Mutable float rectangle; right and bottom are derived as x + width and y + height rather
     * than stored.
     */
    public static class Rect implements Serializable {

        public float x;
        public float y;
        public float width;
        public float height;

        public Rect() {
        }

        public Rect(float x, float y, float width, float height) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
        }

        public void init(float x, float y, float width, float height) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
        }

        public float getTop() {
            return y;
        }

        public float getBottom() {
            return y + height;
        }

        public float getLeft() {
            return x;
        }

        public float getRight() {
            return x + width;
        }

        public float getWidth() {
            return width;
        }

        public float getHeight() {
            return height;
        }

        public float getX() {
            return x;
        }

        public float getY() {
            return y;
        }

        /**
         * Overwrites all four fields from rect, which must be non-null.
         */
        public void copy(Rect rect) {
            this.x = rect.x;
            this.y = rect.y;
            this.width = rect.width;
            this.height = rect.height;
        }
    }

    public static Rect scaleRectToCanvas(int x, int y, int width, int height, int resultWidth, int resultHeight, int type) {
        Rect result = new Rect(0, 0, 0, 0);

        // Design size is 1242×2208 by default; type 1 is 1242×1242, type 2 is 1242×1552, type 3 is
        // 1552×1242. Example: x 621, type 0, resultWidth 540 gives x 270.
        int androidWidth = 1242;
        int androidHeight = 2208;
        if (type == 1) {
            androidHeight = 1242;
        } else if (type == 2) {
            androidHeight = 1552;
        } else if (type == 3) {
            androidWidth = 1552;
            androidHeight = 1242;
        }

        // The float cast keeps the ratio fractional; in int arithmetic 621 / 1242 would give 0.
        // Any type other than 1, 2 or 3 uses the default size.
        result.x = x / (float) androidWidth * (float) resultWidth;
        result.y = y / (float) androidHeight * (float) resultHeight;
        // width and height are sizes, not far-edge coordinates.
        result.width = width / (float) androidWidth * (float) resultWidth;
        result.height = height / (float) androidHeight * (float) resultHeight;

        return result;
    }

    /**
     * Each constraint resolves as constant + percentage × container size, rounded up. Example with
     * width 1000: left {10, 0.1} gives 110, right {20, 0} gives 980, no width constraint gives
     * width 870, so x is 109 and width 872 after padding.
     */
    public static Rect computeElementRect(BaseElement element, int width, int height) {
        Rect rect = new Rect(0, 0, 0, 0);
        // Every value starts at the sentinel, and isValidConstraint counts only values above it as
        // set.
        int top = -100000;
        int left = -100000;
        int right = -100000;
        int bottom = -100000;
        int centerX = -100000;
        int centerY = -100000;

        int rectWidth = -100000;
        int rectHeight = -100000;

        Constraints constraints = element.constraints;
        // With null constraints the all-zero rect is returned.
        if (constraints != null) {
            if (constraints.top != null) {
                top = (int) Math.ceil(constraints.top.constant + constraints.top.percentage * (float) height);
            }
            if (constraints.left != null) {
                left = (int) Math.ceil(constraints.left.constant + constraints.left.percentage * (float) width);
            }
            if (constraints.width != null) {
                rectWidth = (int) Math.ceil(constraints.width.constant + constraints.width.percentage * (float) width);
            }
            if (constraints.height != null) {
                rectHeight = (int) Math.ceil(constraints.height.constant + constraints.height.percentage * (float) height);
            }
            if (constraints.right != null) {
                // right and bottom are insets from the far edge, turned into coordinates by
                // subtracting from the container size.
                right = width - (int) Math.ceil(constraints.right.constant + constraints.right.percentage * (float) width);
            }
            if (constraints.bottom != null) {
                bottom = height - (int) Math.ceil(constraints.bottom.constant + constraints.bottom.percentage * (float) height);
            }
            if (constraints.centerX != null)
                centerX = (int) Math.ceil(constraints.centerX.constant + constraints.centerX.percentage * (float) width);
            if (constraints.centerY != null)
                centerY = (int) Math.ceil(constraints.centerY.constant + constraints.centerY.percentage * (float) height);

            // x prefers left, then right minus an explicit width, else stays unset.
            if (isValidConstraint(left)) {
                rect.x = left;
            } else if (isValidConstraint(right) && isValidConstraint(rectWidth)) {
                rect.x = right - rectWidth;
            } else {
                rect.x = -100000;
            }
            if (isValidConstraint(top)) {
                rect.y = top;
            } else if (isValidConstraint(bottom) && isValidConstraint(rectHeight)) {
                rect.y = bottom - rectHeight;
            } else {
                rect.y = -100000;
            }
            // Width is derived from left and right only when no explicit width was given.
            if (!isValidConstraint(rectWidth) && isValidConstraint(left) && isValidConstraint(right)) {
                rectWidth = right - left;
            }
            if (!isValidConstraint(rectHeight) && isValidConstraint(bottom) && isValidConstraint(top)) {
                rectHeight = bottom - top;
            }
            // Centering is the last fallback and may use the derived width; rectWidth / 2 is
            // integer division, so 101 gives 50.
            if (!isValidConstraint((int) rect.x) && isValidConstraint(centerX) && isValidConstraint(rectWidth)) {
                rect.x = centerX - (rectWidth / 2);
            }
            if (!isValidConstraint((int) rect.y) && isValidConstraint(centerY) && isValidConstraint(rectHeight)) {
                rect.y = centerY - (rectHeight / 2);
            }
            // A nonzero iosAngle on a non-media element always positions from the centre values
            // and copies the angle into constraints.rotation, changing the element's own
            // constraints object.
            if (constraints.iosAngle != 0.0f && !(element instanceof MediaElement)) {
                rect.x = centerX - (rectWidth / 2);
                rect.y = centerY - (rectHeight / 2);
                constraints.rotation = constraints.iosAngle;
            }

            // Grows the rect by one pixel on each side; height is set only when known, otherwise
            // it stays 0.
            rect.x = rect.x - 1;
            rect.y = rect.y - 1;
            rect.width = rectWidth + 2;
            if (isValidConstraint(rectHeight)) {
                rect.height = rectHeight + 2;
            }
        }

        return rect;
    }

    public static boolean isValidConstraint(int value) {
        return value > -100000;
    }

    //设置fitCenter后的rect
    public static Rect fitCenteredRect(float width, float height, float constant) {
        // constant is the target width / height ratio. With 200×100 and constant 1, the ratio 2
        // exceeds 1, so the rect is 200 wide, 200 tall, at y -50, overflowing the container
        // vertically.
        if (width / height > constant) {
            // 使用宽度匹配
            float fitHeight = width / constant;
            return new Rect(0, (height - fitHeight) / 2f, width, fitHeight);
        } else {
            // Here the container is relatively taller, so the full height is kept and the extra
            // width is split evenly, giving a zero or negative x.
            float fitWidth = height * constant;
            return new Rect((width - fitWidth) / 2f, 0, fitWidth, height);
        }
    }
}
