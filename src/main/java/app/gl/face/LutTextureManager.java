package app.gl.face;

import android.opengl.GLES20;
import android.opengl.GLES30;

import app.filter2.ShowFilter;
import app.gl.effect2.TexturedRect;
import app.gl.model.GlTexture;
import app.gl.model.TextureManager;
import app.pose.EyeKeypoints;
import app.pose.FaceResult;
import app.pose.FrameResult;
import app.pose.ObjectBox;
import app.pose.SceneResult;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The makeup editor's per-face textures: the face masks of a segmentation result (one byte a
 * pixel, uploaded as single-channel textures) and the region masks of the frame's boxes, each with
 * the rect it covers. It owns them all until release.
 */
public class LutTextureManager {
    public TextureManager framebufferManager;
    public ShowFilter drawer;
    public FaceResult faceResult;
    public EyeKeypoints eyeKeypoints;
    public FrameResult frameResult;
    /**
     * The segmentation result the face masks were made from.
     */
    public SceneResult sceneResult;
    public final List<GlTexture> faceMasks = new ArrayList<>();
    public final Map<Integer, TexturedRect> regionMasks = new HashMap<>();

    public void loadBundle(SceneResult scene) {
        releaseMasks();
        sceneResult = scene;
        if (scene == null) {
            return;
        }
        for (int i = 0; i < scene.count; i++) {
            faceMasks.add(upload(scene.boxes[i]));
        }
    }

    private static GlTexture upload(ObjectBox box) {
        return new GlTexture(GLES20.GL_TEXTURE_2D, 0, GLES30.GL_R8, box.width, box.height, 0, GLES30.GL_RED,
                GLES20.GL_UNSIGNED_BYTE, ByteBuffer.wrap(box.mask));
    }

    /**
     * The mask of face index, or a 10x10 stand-in texture 0 when the result has no such face.
     */
    public GlTexture loadTexture(int index) {
        return index >= 0 && index < faceMasks.size() ? faceMasks.get(index) : GlTexture.placeholder(0, 10, 10);
    }

    /**
     * The region mask of box index of the frame with its rect (left, top, right, bottom), or null.
     */
    public TexturedRect getTexture(int index) {
        TexturedRect region = regionMasks.get(index);
        if (region == null && frameResult != null && index >= 0 && index < frameResult.count) {
            ObjectBox box = frameResult.boxes[index];
            region = new TexturedRect(new float[]{box.rect[0], box.rect[1], box.rect[0] + box.rect[2],
                    box.rect[1] + box.rect[3]}, upload(box));
            regionMasks.put(index, region);
        }
        return region;
    }

    private void releaseMasks() {
        for (GlTexture mask : faceMasks) {
            mask.release();
        }
        faceMasks.clear();
        for (TexturedRect region : regionMasks.values()) {
            region.release();
        }
        regionMasks.clear();
    }

    public void release() {
        releaseMasks();
    }
}
