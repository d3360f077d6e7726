package app.effect.process;

import android.graphics.PointF;

import com.weltetec.xt.effect.bean.EffectSticker;

/**
 * Where an effect sticker goes on the frame, worked out on the CPU: the sticker routines of the
 * face sticker renderer (EffectPipeline.getFaceStickerRenderer) draw the sticker texture as a quad
 * at these corners.
 * <p>
 * Quads are 8 floats in the order of GlUtil.cubeVertices (left-bottom, right-bottom, left-top,
 * right-top of the sticker picture) in normalized device coordinates, so they pair with
 * GlUtil.textureCoordsFlipped for a picture uploaded from a Bitmap (its first row on top).
 * Pixel positions are top-down (y grows downwards), like the landmarks once scaled to the frame.
 * <p>
 * Face landmarks (EffectSticker.faceLandmarks) hold a leading count, then per face a 4-value
 * header and 106 points as 212 values in -1..1: face i starts at (i + 1) * 4 + 1 + i * 212, the
 * layout app.sticker.face.FaceStickerRenderer reads.
 */
public final class StickerLayout {
    public static final int FACE_FLOATS = 212;
    public static final int FACE_HEADER = 4;

    private StickerLayout() {
    }

    public static int faceOffset(int face) {
        return (face + 1) * FACE_HEADER + 1 + face * FACE_FLOATS;
    }

    public static int faceCount(float[] landmarks) {
        if (landmarks == null) {
            return 0;
        }
        int n = 0;
        while (faceOffset(n) + FACE_FLOATS <= landmarks.length) {
            n++;
        }
        return n;
    }

    /**
     * One face's 106 points in top-down pixels of a width x height frame: -1..1 maps onto
     * 0..size, so x 0.5 in a 1000 px wide frame is 750.
     */
    public static float[] facePixels(float[] landmarks, int face, int width, int height) {
        float[] out = new float[FACE_FLOATS];
        System.arraycopy(landmarks, faceOffset(face), out, 0, FACE_FLOATS);
        for (int j = 0; j < FACE_FLOATS / 2; j++) {
            out[j * 2] = width / 2f + out[j * 2] * width / 2f;
            out[j * 2 + 1] = height / 2f + out[j * 2 + 1] * height / 2f;
        }
        return out;
    }

    public static PointF point(float[] pixels, int index) {
        return new PointF(pixels[index * 2], pixels[index * 2 + 1]);
    }

    public static PointF average(float[] pixels, int[] indexes) {
        float x = 0f, y = 0f;
        for (int index : indexes) {
            x += pixels[index * 2];
            y += pixels[index * 2 + 1];
        }
        return new PointF(x / indexes.length, y / indexes.length);
    }

    /**
     * A box of boxW x boxH pixels whose point at (anchorX, anchorY) (fractions of the box, 0..1
     * from its left and top) sits on (cx, cy), turned by angle radians about that point
     * (clockwise on screen for a positive angle, since y grows downwards).
     */
    public static float[] box(float cx, float cy, float boxW, float boxH, float anchorX, float anchorY, float angle, int width, int height) {
        float left = -anchorX * boxW;
        float right = (1f - anchorX) * boxW;
        float top = -anchorY * boxH;
        float bottom = (1f - anchorY) * boxH;
        // left-bottom, right-bottom, left-top, right-top
        float[] xs = {left, right, left, right};
        float[] ys = {bottom, bottom, top, top};
        float cos = (float) Math.cos(angle);
        float sin = (float) Math.sin(angle);
        float[] quad = new float[8];
        for (int i = 0; i < 4; i++) {
            float px = cx + xs[i] * cos - ys[i] * sin;
            float py = cy + xs[i] * sin + ys[i] * cos;
            quad[i * 2] = px / width * 2f - 1f;
            quad[i * 2 + 1] = 1f - py / height * 2f;
        }
        return quad;
    }

    /**
     * A top-down pixel rectangle of the frame as a quad.
     */
    public static float[] frameRect(float left, float top, float right, float bottom, int width, int height) {
        return box(left, top, right - left, bottom - top, 0f, 0f, 0f, width, height);
    }

    /**
     * The sticker covers the frame, cropped on the longer side, centred.
     */
    public static float[] centerCrop(int assetW, int assetH, int width, int height) {
        float s = Math.max((float) width / assetW, (float) height / assetH);
        return box(width / 2f, height / 2f, assetW * s, assetH * s, 0.5f, 0.5f, 0f, width, height);
    }

    /**
     * The whole sticker inside the frame, centred, times scale.
     */
    public static float[] centerInside(int assetW, int assetH, int width, int height, float scale) {
        float s = Math.min((float) width / assetW, (float) height / assetH) * scale;
        return box(width / 2f, height / 2f, assetW * s, assetH * s, 0.5f, 0.5f, 0f, width, height);
    }

    /**
     * The frame's width, the picture's own ratio, against the top edge.
     */
    public static float[] fitTop(int assetW, int assetH, int width, int height) {
        float h = (float) width * assetH / assetW;
        return box(width / 2f, 0f, width, h, 0.5f, 0f, 0f, width, height);
    }

    /**
     * The frame's width, the picture's own ratio, against the bottom edge.
     */
    public static float[] fitBottom(int assetW, int assetH, int width, int height) {
        float h = (float) width * assetH / assetW;
        return box(width / 2f, height, width, h, 0.5f, 1f, 0f, width, height);
    }

    /**
     * The face-anchored placement the sticker's own fields describe, for one face:
     * <ul>
     * <li>size: the distance between points faceDisLeftIdx and faceDisRightIdx times scaleFactor
     * (useWidth: the frame width times scaleFactor) is the width, times scale and stretchX; the
     * height follows the picture's ratio, times scale and stretchY;</li>
     * <li>angle: the direction from point faceAngleLeftIdx to faceAngleRightIdx, plus angleOffset
     * degrees;</li>
     * <li>anchor: the mean of centerIndexes (or x of centerXIndexes, y of centerYIndexes), else
     * the middle of the two distance points; useFaceTop lifts it by faceTopFactor times the face
     * width (points 0 to 32) along the face's up direction; centerH / centerV put it on the
     * frame's middle instead; offsetHFactor / offsetVFactor move it by that share of the
     * sticker's size;</li>
     * <li>which point of the sticker sits on the anchor: useLeftTop takes (leftFactor, topFactor)
     * as fractions of the sticker; otherwise left:right and top:bottom split it (the middle when
     * both are 0).</li>
     * </ul>
     */
    public static float[] config(EffectSticker sticker, float[] face, int width, int height, float scale, float stretchX, float stretchY) {
        return config(sticker, face, width, height, scale, stretchX, stretchY, Float.NaN, Float.NaN, 0f);
    }

    /**
     * As above; a routine's own anchor fractions (anchorX, anchorY; NaN keeps the sticker's) and
     * an extra downward shift of the anchor by shiftY times the sticker height.
     */
    public static float[] config(EffectSticker sticker, float[] face, int width, int height, float scale, float stretchX, float stretchY,
                                 float anchorX, float anchorY, float shiftY) {
        PointF a = point(face, sticker.faceDisLeftIdx);
        PointF b = point(face, sticker.faceDisRightIdx);
        float distance = (float) Math.hypot(b.x - a.x, b.y - a.y);
        PointF l = point(face, sticker.faceAngleLeftIdx);
        PointF r = point(face, sticker.faceAngleRightIdx);
        float angle = (float) Math.atan2(r.y - l.y, r.x - l.x) + (float) Math.toRadians(sticker.angleOffset);

        int assetW = sticker.width > 0 ? sticker.width : 1;
        int assetH = sticker.height > 0 ? sticker.height : 1;
        float base = sticker.useWidth ? width * sticker.scaleFactor : distance * sticker.scaleFactor;
        float boxW = base * scale * stretchX;
        float boxH = base * assetH / assetW * scale * stretchY;

        PointF anchor;
        if (sticker.centerIndexes != null && sticker.centerIndexes.length > 0) {
            anchor = average(face, sticker.centerIndexes);
        } else if (sticker.centerXIndexes != null && sticker.centerYIndexes != null
                && sticker.centerXIndexes.length > 0 && sticker.centerYIndexes.length > 0) {
            anchor = new PointF(average(face, sticker.centerXIndexes).x, average(face, sticker.centerYIndexes).y);
        } else {
            anchor = new PointF((a.x + b.x) / 2f, (a.y + b.y) / 2f);
        }
        if (sticker.useFaceTop) {
            PointF j0 = point(face, 0);
            PointF j32 = point(face, 32);
            float lift = (float) Math.hypot(j32.x - j0.x, j32.y - j0.y) * sticker.faceTopFactor;
            // up on the face: the jaw direction turned a quarter towards the top of the frame
            anchor.x += (float) Math.sin(angle) * lift;
            anchor.y -= (float) Math.cos(angle) * lift;
        }
        if (sticker.centerH) {
            anchor.x = width / 2f;
        }
        if (sticker.centerV) {
            anchor.y = height / 2f;
        }
        anchor.x += sticker.offsetHFactor * boxW;
        anchor.y += (sticker.offsetVFactor + shiftY) * boxH;

        float ax, ay;
        if (sticker.useLeftTop) {
            ax = sticker.leftFactor;
            ay = sticker.topFactor;
        } else {
            float lr = sticker.leftFactor + sticker.rightFactor;
            float tb = sticker.topFactor + sticker.bottomFactor;
            ax = lr > 0f ? sticker.leftFactor / lr : 0.5f;
            ay = tb > 0f ? sticker.topFactor / tb : 0.5f;
        }
        if (!Float.isNaN(anchorX)) {
            ax = anchorX;
        }
        if (!Float.isNaN(anchorY)) {
            ay = anchorY;
        }
        return box(anchor.x, anchor.y, boxW, boxH, ax, ay, angle, width, height);
    }
}
