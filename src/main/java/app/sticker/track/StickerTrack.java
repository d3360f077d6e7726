/*
 * Keeps one GL texture showing the current frame of a sticker's image sequence. updateFrame picks
 * the frame from the time elapsed since startTime. A single-frame sticker is decoded once, preview
 * mode decodes the chosen frame on the spot, and otherwise the frame comes from the BitmapLoader
 * cache while the next one is queued. The first valid bitmap fills the sticker's size when unset,
 * and release deletes the texture and hands the layer's bitmaps back to the loader.
 */
package app.sticker.track;

import android.graphics.Bitmap;

import com.weltetec.xt.effect.bean.EffectSticker;
import com.weltetec.xt.util.BitmapUtil;

import app.gl.GlUtil;
import app.texture.cache.BitmapLoader;
import app.texture.cache.CachedBitmap;
import app.texture.cache.LoadRequest;

import java.util.List;

public class StickerTrack extends MantleTrack {
    public int sequence;
    public EffectSticker sticker;
    /**
     * -1 means nothing has been uploaded; release and the single-frame path both test for it.
     */
    public int textureId = -1;
    public String key;
    public int frameWidth;
    public int frameHeight;

    public StickerTrack(int layer, String key) {
        this.layer = layer;
        this.key = key;
    }

    public int getTextureId() {
        return textureId;
    }

    public int getFrameHeight() {
        return frameHeight;
    }

    public int getFrameWidth() {
        return frameWidth;
    }

    public void release() {
        if (textureId != -1) {
            GlUtil.deleteTexture(textureId);
            textureId = -1;
        }
        if (sticker != null && sticker.frames != null) {
            BitmapLoader.getInstance().releaseBitmaps(layer, sticker.frames);
        }
    }

    /**
     * Wraps to frame 0 after the last, so index 4 of 5 queues 0; frames must be non-empty, since
     * modulo by zero throws.
     */
    public void scheduleFrame(int frameIndex) {
        int nextFrame = (frameIndex + 1) % sticker.frames.size();
        // sequence is incremented before each request, so every request carries a larger number
        // than the one before.
        LoadRequest request = new LoadRequest(++sequence, sticker.frames, nextFrame);
        BitmapLoader.getInstance().enqueue(request);
    }

    public void loadFrame(int i) {
        // Indices at or past the frame count, or a missing sticker or list, return early and leave
        // the current texture in place.
        if (sticker == null || sticker.frames == null || sticker.frames.isEmpty() || i >= sticker.frames.size()) {
            return;
        }
        Bitmap bitmap = BitmapUtil.decodeScaledBitmap(sticker.frames.get(i));
        if (BitmapUtil.isBitmapValid(bitmap)) {
            // Filled only when either dimension is unset, so the first valid bitmap fixes the
            // sticker's size.
            if (sticker.width <= 0 || sticker.height <= 0) {
                sticker.width = bitmap.getWidth();
                sticker.height = bitmap.getHeight();
            }
            frameWidth = bitmap.getWidth();
            frameHeight = bitmap.getHeight();
            textureId = GlUtil.loadTexture(bitmap, textureId, true);
        }
    }

    public void updateFrame(long timestamp, boolean isPreview) {
        if (sticker == null || timestamp < startTime) return;
        List<String> frames = sticker.frames;
        if (frames == null || frames.isEmpty()) return;
        if (sticker.frames.size() == 1) {
            // A single frame is uploaded only while no texture exists, so later calls do nothing.
            if (textureId == -1) {
                Bitmap bitmap = BitmapUtil.decodeScaledBitmap(sticker.frames.get(0));
                if (BitmapUtil.isBitmapValid(bitmap)) {
                    if (sticker.width <= 0 || sticker.height <= 0) {
                        sticker.width = bitmap.getWidth();
                        sticker.height = bitmap.getHeight();
                    }
                    frameWidth = bitmap.getWidth();
                    frameHeight = bitmap.getHeight();
                    textureId = GlUtil.loadTexture(bitmap, textureId, true);
                }
            }
            // not update animation frame
        } else {
            if (isPreview) {
                long elapsed = timestamp - startTime;
                // Example: elapsed 250 with frameInterval 40 and 5 frames gives 250 / 40 = 6, then
                // 6 % 5 = frame 1. frameInterval must be nonzero, because long division by zero
                // throws.
                int currentFrame = (int) ((elapsed / sticker.frameInterval) % sticker.frames.size());
                Bitmap bitmap = BitmapUtil.decodeScaledBitmap(sticker.frames.get(currentFrame));
                if (BitmapUtil.isBitmapValid(bitmap)) {
                    if (sticker.width <= 0 || sticker.height <= 0) {
                        sticker.width = bitmap.getWidth();
                        sticker.height = bitmap.getHeight();
                    }
                    frameWidth = bitmap.getWidth();
                    frameHeight = bitmap.getHeight();
                    textureId = GlUtil.loadTexture(bitmap, textureId, true);
                }
            } else {
                long elapsed = timestamp - startTime;
                int currentFrame = (int) ((elapsed / sticker.frameInterval) % sticker.frames.size());
                String frame = sticker.frames.get(currentFrame);
                CachedBitmap cachedBitmap = BitmapLoader.getInstance().getEntry(frame);
                // On a cache miss the upload is skipped and the previous texture stays, but the
                // next frame is still queued below.
                if (cachedBitmap != null) {
                    Bitmap bitmap = cachedBitmap.getBitmap();
                    if (BitmapUtil.isBitmapValid(bitmap)) {
                        if (sticker.width <= 0 || sticker.height <= 0) {
                            sticker.width = bitmap.getWidth();
                            sticker.height = bitmap.getHeight();
                        }
                        frameWidth = bitmap.getWidth();
                        frameHeight = bitmap.getHeight();
                        textureId = GlUtil.loadTexture(bitmap, textureId, false);
                    }
                }
                // preload the next frame in the background
                scheduleFrame(currentFrame);
            }
        }
    }
}
