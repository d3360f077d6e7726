package app.gl;

import com.weltetec.xt.media.util.Rotation;

/**
 * Texture coordinates for the corners of GlUtil.cubeVertices (bottom-left, bottom-right,
 * top-left, top-right), turned and mirrored.
 */
public class RotationCoords {

    /**
     * Each quarter turn maps (u, v) to (1 - v, u); the flips then mirror u or v.
     */
    public static float[] getRotatedTextureCoords(Rotation rotation, boolean flipHorizontal, boolean flipVertical) {
        float[] coords = {0f, 0f, 1f, 0f, 0f, 1f, 1f, 1f};
        for (int turn = 0; turn < rotation.ordinal(); turn++) {
            for (int i = 0; i < coords.length; i += 2) {
                float u = coords[i];
                coords[i] = 1f - coords[i + 1];
                coords[i + 1] = u;
            }
        }
        for (int i = 0; i < coords.length; i += 2) {
            if (flipHorizontal) {
                coords[i] = 1f - coords[i];
            }
            if (flipVertical) {
                coords[i + 1] = 1f - coords[i + 1];
            }
        }
        return coords;
    }
}
