/*
 * Builds and caches per-face acne mask bitmaps for ranges of a video on its own GL thread, and
 * hands them out as textures. The public entry points addFrame, setSegments and release post work
 * to the thread's Handler. Queued frame times are drained one per message through
 * processNextPending into makeMasks. makeMasks stores each detected object's mask in every
 * matching range cache, or merges it into the stored mask with composeMask. Range caches are
 * rebuilt when segments change, and lookupMask reads them under the object's lock, which also
 * guards bitmap replacement and recycling. start must be called first, because posting does
 * nothing without a handler.
 */
package app.beauty.mask;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.EGLSurface;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Pair;

import com.weltetec.xt.model.video.EditSegment;
import com.weltetec.xt.util.BitmapUtil;

import app.face.landmark2.FaceTracker;
import app.filter.egl.EglCore;
import app.gl.model.GlTexture;
import app.gl.model.TextureManager;
import app.pose.FrameResult;
import app.pose.ObjectBox;
import app.util.Assertions;
import app.util.CollectionUtils;
import app.util.FaceRectUtils;
import app.video.detect.VideoDataCache;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AcneMaskMaker {
    /**
     * Created in start and quit in releaseGl; initGl creates the EGL context and renderers on this
     * thread's looper.
     */
    public HandlerThread glThread;
    /**
     * Null before start and after releaseGl; postMessage drops work while it is null, and
     * runIfReady skips runnables already queued when it becomes null.
     */
    public Handler glHandler;
    public TextureManager glRenderer;
    public EglCore eglCore;
    public EGLSurface eglSurface;
    public LandmarkStore warpRenderer;
    public DualTextureDrawer resampleRenderer;
    public MaskReadyListener listener;
    /**
     * Keyed by SegmentMaskCache.keyOf of a range's converted bounds; rebuildCache replaces it as a
     * whole under this object's lock, which lookupMask also takes.
     */
    public Map<String, SegmentMaskCache> segmentCache = new HashMap<>();
    /**
     * Times waiting for makeMasks; enqueueTime puts the newest at the front, while refreshTimes
     * replaces the whole list in ascending order.
     */
    public List<Long> pendingTimes = new LinkedList<>();
    /**
     * Times already passed to makeMasks since the last refreshTimes, so a repeated time is not
     * processed twice.
     */
    public Set<Long> processedTimes = new HashSet<>();
    /**
     * Written by setSegments on the caller's thread; findMask uses it to build the whole-video
     * fallback key.
     */
    public long durationUs;

    /**
     * Runs on the GL thread as the first posted task; a 2x2 pbuffer surface is made current so the
     * renderers created next have a current context.
     */
    private void initGl() {
        eglCore = new EglCore(null, 2);
        eglSurface = eglCore.createPbufferSurface(2, 2);
        eglCore.makeCurrent(eglSurface);
        glRenderer = new TextureManager();
        warpRenderer = new LandmarkStore();
        resampleRenderer = new DualTextureDrawer();
    }

    /**
     * The time is converted with microsToIndex and pushed to the head, so the latest requested
     * frame is handled before older pending ones.
     */
    private void enqueueTime(long timeUs) {
        long index = VideoDataCache.microsToIndex(timeUs);
        pendingTimes.add(0, index);
        scheduleNext();
    }

    private void runNext() {
        processNextPending();
    }

    /**
     * glHandler is checked when the message runs rather than when it was posted, so work queued
     * before releaseGl is dropped once teardown has run.
     */
    private void runIfReady(Runnable runnable) {
        if (glHandler != null) {
            runnable.run();
        }
    }

    /**
     * Each resource is null-checked, so the method tolerates being run again. quitSafely lets
     * messages already due still run, and the null glHandler then turns them into no-ops via
     * runIfReady.
     */
    private void releaseGl() {
        if (eglCore != null) {
            eglCore.detachCurrent();
            eglCore.destroySurface(eglSurface);
            eglCore.release();
            eglCore = null;
            eglSurface = null;
        }
        if (glRenderer != null) {
            glRenderer.releaseFramebuffer();
            glRenderer = null;
        }
        if (warpRenderer != null) {
            warpRenderer.release();
            warpRenderer = null;
        }
        if (resampleRenderer != null) {
            resampleRenderer.release();
            resampleRenderer = null;
        }
        if (glThread != null) {
            glThread.quitSafely();
            glThread = null;
        }
        glHandler = null;
    }

    // Keeps the caches of ranges that still exist and recycles the bitmaps of the others.
    private void rebuildCache(long duration, List segments) {
        // Works on a copy so that reused entries can be removed from it, leaving only the caches
        // to discard.
        Map oldCache = new HashMap(segmentCache);
        Map newCache = new HashMap();
        List ranges = new ArrayList();
        // The whole-video range is always present, and findMask falls back to it. Example:
        // duration 10 s with one segment from 2 s to 5 s gives the ranges (0, 10 s) and (2 s, 5
        // s).
        ranges.add(new Pair(0L, duration));
        Iterator iterator = segments.iterator();
        boolean refresh = false;

        // Collects one range per segment until the iterator is exhausted, then finishes in the
        // branch below and returns.
        while (true) {
            if (!iterator.hasNext()) {
                for (Object item : ranges) {
                    Pair pair = (Pair) item;
                    long startUs = VideoDataCache.microsToIndex((Long) pair.first);
                    long endUs = VideoDataCache.microsToIndex((Long) pair.second);
                    String key = SegmentMaskCache.keyOf(startUs, endUs);
                    // Segments whose bounds convert to the same pair of indices share one cache;
                    // later duplicates are skipped.
                    if (newCache.containsKey(key)) {
                        continue;
                    }

                    SegmentMaskCache cache;
                    if (oldCache.containsKey(key)) {
                        cache = (SegmentMaskCache) oldCache.remove(key);
                    } else {
                        // A range with no previous cache starts empty, so every cached acne time
                        // has to be replayed into it.
                        refresh = true;
                        cache = new SegmentMaskCache();
                        cache.startUs = startUs;
                        cache.endUs = endUs;
                    }
                    newCache.put(key, cache);
                }

                // Recycling and the map swap happen under the lock that lookupMask takes, so a
                // reader sees either the old map before recycling or the new one.
                synchronized (this) {
                    Iterator cacheIterator = oldCache.values().iterator();

                    while (cacheIterator.hasNext()) {
                        SegmentMaskCache cache = (SegmentMaskCache) cacheIterator.next();
                        Iterator frameIterator = cache.masks.values().iterator();

                        while (frameIterator.hasNext()) {
                            MaskFrame frame = (MaskFrame) frameIterator.next();
                            BitmapUtil.recycleBitmap(frame.bitmap);
                        }
                    }

                    segmentCache = newCache;
                }

                // refreshTimes resets processedTimes and requeues every cached time; when all
                // ranges were reused, nothing is requeued.
                if (refresh) {
                    refreshTimes();
                }

                return;
            }

            EditSegment segment = (EditSegment) iterator.next();
            // A null segment, or one without editInfo, fails the assertion instead of adding a
            // range.
            if (segment != null && segment.editInfo != null) {
                ranges.add(new Pair(segment.startTime, segment.endTime));
            } else {
                Assertions.assertTrue(false);
            }
        }
    }

    public void setListener(MaskReadyListener listener) {
        this.listener = listener;
    }

    /**
     * Merging calls composeMask, so this needs the GL context made current by initGl. It returns
     * early when no acne result exists, when the time was already processed, or when no cache both
     * contains the time and still lacks it. The time is marked processed before the range check,
     * so it is not retried until refreshTimes.
     */
    public final void makeMasks(long timeUs) {
        FrameResult acneResult = VideoDataCache.getInstance().getAcne(timeUs);
        if (acneResult == null) {
            return;
        }
        if (processedTimes.contains(timeUs)) {
            return;
        }
        processedTimes.add(timeUs);

        List segments = CollectionUtils.filter(segmentCache.values(),
                cache -> cache.containsTime(timeUs) && !cache.maskedTimes.contains(timeUs));

        if (segments.isEmpty()) {
            return;
        }

        // Reused for every box: getFace fills rawLandmarks, copyLandmarks converts them into
        // bodyKeypoints, and normalizeAllPoints maps those relative to the box rectangle.
        float[] rawLandmarks = new float[212];
        float[] bodyKeypoints = new float[144];

        for (int objIndex = 0; objIndex < acneResult.boxes.length; ++objIndex) {
            ObjectBox box = acneResult.boxes[objIndex];
            // Each box's label is read as a file path to its mask image; a file that fails to
            // decode fails the assertion and is skipped.
            Bitmap objectBitmap = BitmapFactory.decodeFile(box.label);
            if (objectBitmap == null) {
                Assertions.assertTrue(false);
            } else {
                System.currentTimeMillis();
                acneResult.faceResult.getFace(objIndex, rawLandmarks, null);
                FaceTracker.copyLandmarks(rawLandmarks, bodyKeypoints);
                FaceRectUtils.normalizeAllPoints(bodyKeypoints, box.toRectF());

                for (Object item : segments) {
                    SegmentMaskCache segment = (SegmentMaskCache) item;
                    // Masks are keyed by the box's position in acneResult.boxes, so box 0 from
                    // different frames is merged into the same entry.
                    MaskFrame maskFrame = segment.masks.get(objIndex);
                    if (maskFrame == null) {
                        maskFrame = new MaskFrame();
                        // The first mask for an index is kept as a mutable ARGB_8888 copy; the
                        // keypoints and rectangle are cloned because both arrays are reused for
                        // the next box.
                        maskFrame.bitmap = objectBitmap.copy(Bitmap.Config.ARGB_8888, true);
                        maskFrame.transform = bodyKeypoints.clone();
                        maskFrame.position = box.rect.clone();
                        segment.masks.put(objIndex, maskFrame);
                    } else {
                        // Merge the new mask into the one already cached for this face
                        Bitmap newMask = composeMask(maskFrame.bitmap,
                                maskFrame.transform, objectBitmap, bodyKeypoints);
                        // Recycling and replacement happen under the lock, so lookupMask never
                        // wraps a bitmap that is being recycled.
                        synchronized (this) {
                            BitmapUtil.recycleBitmap(maskFrame.bitmap);
                            maskFrame.bitmap = newMask;
                        }
                    }

                    segment.maskedTimes.add(timeUs);
                }

                // The decoded bitmap only serves as a source for copies and merges, so it is
                // recycled once every matching range has used it.
                BitmapUtil.recycleBitmap(objectBitmap);
            }
        }

        // Called once per processed time that reaches this point, even when no box decoded.
        if (listener != null) {
            listener.onMasksReady();
        }
    }

    /**
     * The first pass warps newMask from its keypoints onto the existing mask's keypoints, into a
     * texture the size of mask. The second pass draws the existing mask and the warped one
     * together into another texture of that size. That texture is read back as the returned
     * bitmap, which the caller owns.
     */
    public final Bitmap composeMask(Bitmap mask, float[] bodyKeypoints1,
                                Bitmap newMask, float[] bodyKeypoints2) {
        int width = mask.getWidth();
        int height = mask.getHeight();
        GlTexture tempTex = glRenderer.createTextureSized(width, height);

        GlTexture maskTex = new GlTexture(newMask);
        glRenderer.bindOutput(tempTex);
        warpRenderer.draw(maskTex, bodyKeypoints2, bodyKeypoints1);
        glRenderer.unbindFramebuffer();
        maskTex.release();

        GlTexture finalTex = new GlTexture(mask);
        GlTexture outputTex = glRenderer.createTextureSized(width, height);
        glRenderer.bindOutput(outputTex);
        resampleRenderer.draw(finalTex.getTextureId(), tempTex.getTextureId());
        glRenderer.unbindFramebuffer();
        finalTex.release();
        tempTex.release();

        Bitmap result = outputTex.toBitmap(false);
        outputTex.release();
        glRenderer.releasePool();
        return result;
    }

    /**
     * Handles one time per message and reschedules only while work remains, so other posted tasks
     * such as setSegments can run between frames.
     */
    public final void processNextPending() {
        if (pendingTimes.isEmpty()) {
            return;
        }
        long timeUs = pendingTimes.remove(0);
        makeMasks(timeUs);
        if (pendingTimes.size() > 0) {
            scheduleNext();
        }
    }

    /**
     * Tries the cache for the exact range first, then the whole-video range that rebuildCache
     * always creates; returns null if neither has a mask for the index.
     */
    public MaskTexture findMask(long startUs, long endUs, int objIndex) {
        MaskTexture result = lookupMask(startUs, endUs, objIndex);
        return result == null ? lookupMask(0L, durationUs, objIndex) : result;
    }

    public boolean isReady() {
        return glHandler != null;
    }

    /**
     * GL setup happens later on the new thread, but the handler exists as soon as this returns, so
     * posts made afterwards are queued behind initGl.
     */
    public void start() {
        glThread = new HandlerThread("AcneMaskMaker_GLThread");
        glThread.start();
        glHandler = new Handler(glThread.getLooper());
        post(() -> {
            initGl();
        });
    }

    /**
     * Both ends are converted with microsToIndex, matching how rebuildCache built its keys. Each
     * hit wraps the cached bitmap in a new GlTexture, and the transform array is shared with the
     * cache, not copied.
     */
    public final MaskTexture lookupMask(long startUs, long endUs, int objIndex) {
        String key = SegmentMaskCache.keyOf(VideoDataCache.microsToIndex(startUs),
                VideoDataCache.microsToIndex(endUs));
        synchronized (this) {
            SegmentMaskCache cache = segmentCache.get(key);
            if (cache != null) {
                MaskFrame maskFrame = cache.masks.get(objIndex);
                if (maskFrame != null) {
                    MaskTexture texture = new MaskTexture();
                    texture.texture = new GlTexture(maskFrame.bitmap);
                    texture.transform = maskFrame.transform;
                    return texture;
                }
            }
        }
        return null;
    }

    public void addFrame(long timeUs) {
        post(() -> {
            enqueueTime(timeUs);
        });
    }

    /**
     * Every message with what 1 is removed before posting a new one, so at most one drain step is
     * ever queued, however many times are enqueued.
     */
    public final void scheduleNext() {
        if (glHandler != null) {
            glHandler.removeMessages(1);
        }
        postMessage(1, () -> {
            runNext();
        });
    }

    /**
     * what separates drain steps (1) from ordinary tasks (0), so scheduleNext cancels only the
     * former; the wrapper skips the runnable if the thread was released before it runs.
     */
    public final void postMessage(int what, Runnable runnable) {
        if (glHandler != null) {
            Message msg = Message.obtain(glHandler, () -> {
                runIfReady(runnable);
            });
            msg.what = what;
            glHandler.sendMessage(msg);
        }
    }

    public final void post(Runnable runnable) {
        postMessage(0, runnable);
    }

    /**
     * Posted rather than run directly, so tasks queued earlier still run before teardown.
     */
    public void release() {
        post(() -> {
            releaseGl();
        });
    }

    /**
     * durationUs is set at once, but the rebuild runs later on the GL thread from a copy of the
     * list, so later changes by the caller don't reach it.
     */
    public void setSegments(List segments, long duration) {
        durationUs = duration;
        List copy = new ArrayList(segments);
        post(() -> {
            rebuildCache(duration, copy);
        });
    }

    // Queues every cached frame time again, oldest first.
    public final void refreshTimes() {
        // Keys come from the shared acne cache; the sort puts earlier times first and discards any
        // pending order, and processedTimes is reset so each time is processed again.
        Set acneTimes = VideoDataCache.getInstance().getAcneCache().keySet();
        LinkedList linkedList = new LinkedList(acneTimes);
        Collections.sort(linkedList);
        pendingTimes = linkedList;
        processedTimes = new HashSet();
        scheduleNext();
    }

    public interface MaskReadyListener {
        void onMasksReady();
    }

    /**
     * One face's merged mask: the cache recycles the bitmap when it is replaced or when its range
     * is dropped, and transform holds the keypoints the bitmap is aligned to.
     */
    public static class MaskFrame {
        public Bitmap bitmap;
        public float[] transform;
        public float[] position;
    }

    /**
     * Masks for one range, keyed by object index; maskedTimes records which times have already
     * contributed to them.
     */
    public static class SegmentMaskCache {
        public long startUs;
        public long endUs;
        public final Map<Integer, MaskFrame> masks = new ConcurrentHashMap<>();
        public final Set<Long> maskedTimes = new HashSet<>();

        /**
         * Example: bounds 3 and 10 give the key "3_10".
         */
        public static String keyOf(long startUs, long endUs) {
            return makeKey(startUs, endUs);
        }

        public static String makeKey(long startUs, long endUs) {
            return startUs + "_" + endUs;
        }

        /**
         * Inclusive at both ends.
         */
        public boolean containsTime(long timeUs) {
            return timeUs >= startUs && timeUs <= endUs;
        }
    }

    /**
     * Returned by lookupMask with a fresh texture on each call.
     */
    public static class MaskTexture {
        public GlTexture texture;
        public float[] transform;
    }
}
