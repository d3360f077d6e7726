/*
 * Plays one media file or content Uri by running a video demuxer, which renders into a
 * SurfaceTexture, and an optional audio demuxer, and reports frames, audio samples, seeks and
 * completion to a FrameListener. openPath and openUri read the source and post two background
 * loops; requestDecode or requestSeek then puts a request in a single slot and wakes the video
 * loop, which runs either paced playback (decodeLoop) or step-by-step decoding (seekDecode), where
 * each queued frame waits for wakeSync. Each decoded video frame also wakes the audio loop to
 * drain audio output. The demuxer callback shouldRender routes audio buffers to feedAudio and
 * records video timestamps, which onFrameAvailable later pairs with texture updates. seekFrame and
 * seekAndGet seek on the caller's thread and block until done. Threads coordinate through volatile
 * flags such as stopped, decoding and seeking plus several monitor objects, and stopPlayback ends
 * both loops and releases the demuxers.
 */
package app.video.decode;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;
import android.util.Log;
import android.util.Size;

import com.weltetec.xt.media.MediaType;

import app.util.ThreadUtils;

import java.io.File;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.concurrent.CopyOnWriteArrayList;

public class VideoDecoder2 implements SurfaceTexture.OnFrameAvailableListener, VideoDecoder.FrameListener {

    /**
     * Playback window in microseconds, set to 0..duration when a source is opened; video frames
     * and audio samples with timestamps outside it are not reported.
     */
    public long rangeStart;
    public long rangeEnd;

    /**
     * Receives the callbacks; it may be null and release clears it, so uses check it first.
     */
    public FrameListener listener;

    public MediaType mediaType;
    /**
     * When true, video timestamps go through pendingTimestamps one per frame; when false only the
     * latest is kept in lastTimestamp.
     */
    public boolean seeking;

    /**
     * The video loop sleeps on this until a request arrives; wakeVideo notifies it.
     */
    public final Object frameLock = new Object();
    /**
     * Held only while the audio loop copies audioDemuxer into a local.
     */
    public final Object audioLock = new Object();
    /**
     * The audio loop notifies this after each drain; waitDecodeDone waits on it for at most 300
     * ms.
     */
    public final Object seekLock = new Object();
    /**
     * The audio loop parks here between drains; wakeAudio notifies it.
     */
    public final Object audioWaitLock = new Object();
    /**
     * Guards syncSignaled and the handoff between decodeSync and wakeSync.
     */
    public final Object syncLock = new Object();

    public VideoDecoder videoDemuxer;
    public VideoDecoder audioDemuxer;
    public int width;
    public int height;
    public int rotation;
    public long duration;
    public String path;
    public Uri uri;
    /**
     * -1 means not read yet; getFrameRate fills and caches it, while getFrameInterval reads the
     * field directly.
     */
    public int frameRate = -1;

    /**
     * FIFO of timestamps for frames decoded in seek mode but not yet shown: shouldRender appends,
     * onFrameAvailable takes the head on each texture update, and decodeSync drops the head when a
     * wait times out. decodeSync decodes another frame only while the list is empty.
     */
    public final CopyOnWriteArrayList<Long> pendingTimestamps = new CopyOnWriteArrayList<>();
    public long lastTimestamp = 0L;

    public volatile boolean videoRunning = false;
    /**
     * Starts true; decodeFrames and decodeSync set it false on entry, so true after they return
     * means an outside stop (stopPlayback or pauseSeek). seekFrame and seekAndGet abort as soon as
     * it is false, that is, while a decode runs.
     */
    public volatile boolean stopped = true;
    /**
     * True while decodeLoop or seekDecode runs; shouldRender reports onFrameQueued only then.
     */
    public volatile boolean decoding = false;
    public boolean ready = false;
    /**
     * While true, feedAudio retries an audio sample the listener refused.
     */
    public volatile boolean syncDecoding = false;
    public volatile boolean audioRunning = false;
    /**
     * Set through setBusy: the blocking seeks clear it on entry and set it on exit, and they break
     * out of their decode loops when it is set.
     */
    public boolean paused = false;

    /**
     * Frame duration in microseconds from the demuxer, filled by updateFrameDuration; while it is
     * 0, seekFrame assumes one second.
     */
    public long sourceFrameTime;

    public final Runnable videoTask = this::runVideoLoop;
    public final Runnable audioTask = this::runAudioLoop;

    /**
     * A queued command: the (boolean, float) form asks for playback at a rate with optional
     * looping; the (boolean, long) form asks for seekDecode with a position and sets rate to -1
     * and loop to false.
     */
    public static class DecodeRequest {
        public boolean loop;
        public float rate;
        public boolean seek;
        public long position;

        public DecodeRequest(boolean loop, float rate) {
            this.loop = loop;
            this.rate = rate;
            seek = false;
        }

        public DecodeRequest(boolean seek, long position) {
            loop = false;
            rate = -1.0F;
            this.seek = seek;
            this.position = position;
        }
    }

    /**
     * Single slot: a new request overwrites one the video loop has not yet taken.
     */
    public DecodeRequest pendingRequest;

    /**
     * Runs on its own thread until videoRunning is cleared; a second start returns at once. Each
     * pass handles at most one request, synchronously, so requests made during a decode wait in
     * the slot or replace each other.
     */
    private void runVideoLoop() {
        if (videoRunning) return;
        videoRunning = true;
        while (videoRunning) {
            synchronized (frameLock) {
                try {
                    // The check and the wait share frameLock with wakeVideo, so a request posted
                    // just before the wait still gets its notify once the thread waits; the
                    // videoRunning test keeps it from sleeping after resetFlags.
                    if (pendingRequest == null && videoRunning) {
                        frameLock.wait();
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            if (!videoRunning) {
                break;
            }
            if (decoding) {
                continue;
            }
            processRequest();
        }
    }

    /**
     * Exits at once when there is no audio track. Each wakeAudio lets it drain audio output once;
     * a notify that comes while it is draining is not kept, so the next drain waits for the next
     * wakeAudio.
     */
    private void runAudioLoop() {
        if (audioDemuxer == null || videoDemuxer == null) return;
        audioRunning = true;
        while (audioRunning) {
            synchronized (audioWaitLock) {
                try {
                    audioWaitLock.wait();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            if (!audioRunning || audioDemuxer == null || videoDemuxer == null) return;
            try {
                VideoDecoder p;
                // Takes a local copy under audioLock so the drain works on one instance even if
                // the field changes.
                synchronized (audioLock) {
                    p = audioDemuxer;
                    if (p == null) return;
                }
                p.drainOutput();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Lets waitDecodeDone return early once this drain is finished.
            synchronized (seekLock) {
                seekLock.notifyAll();
            }
        }
    }

    /**
     * Opens the file, then starts both loops; if opening throws, no loop is posted.
     */
    public static VideoDecoder2 openPath(String path) throws Exception {
        VideoDecoder2 player = new VideoDecoder2();
        player.setSourceFile(path);
        player.postTasks();
        return player;
    }

    public static VideoDecoder2 openUri(Context ctx, Uri uri) throws Exception {
        VideoDecoder2 player = new VideoDecoder2();
        player.setSourceUri(ctx, uri);
        player.postTasks();
        return player;
    }

    public boolean hasAudioTrack() {
        return audioDemuxer != null;
    }

    /**
     * Reads size, rotation and duration from the video demuxer and resets the range to the whole
     * clip. A second demuxer on the same path is created for audio only when the video demuxer
     * reports an audio track and none exists yet; both call back into this object.
     */
    public final void setSourceFile(String path) throws Exception {
        mediaType = MediaType.VIDEO;
        videoDemuxer = VideoDecoder.createFromPath(MediaType.VIDEO, path);
        videoDemuxer.setListener(this);
        width = videoDemuxer.getWidth();
        height = videoDemuxer.getHeight();
        duration = videoDemuxer.getDurationUs();
        rotation = videoDemuxer.getRotation();
        rangeStart = 0;
        rangeEnd = duration;
        this.path = path;
        if (videoDemuxer.hasAudioTrack() && audioDemuxer == null) {
            audioDemuxer = VideoDecoder.createFromPath(MediaType.AUDIO, path);
            audioDemuxer.setListener(this);
        }
    }

    /**
     * Same steps as setSourceFile, but both demuxers are built from one read-only descriptor
     * opened from the Uri, which is closed at the end.
     */
    public final void setSourceUri(Context ctx, Uri uri) throws Exception {
        mediaType = MediaType.VIDEO;
        ParcelFileDescriptor fd = openDescriptor(ctx, uri);
        videoDemuxer = VideoDecoder.createVideoFromDescriptor(MediaType.VIDEO, fd.getFileDescriptor());
        videoDemuxer.setListener(this);
        width = videoDemuxer.getWidth();
        height = videoDemuxer.getHeight();
        duration = videoDemuxer.getDurationUs();
        rotation = videoDemuxer.getRotation();
        rangeStart = 0;
        rangeEnd = duration;
        this.uri = uri;
        if (videoDemuxer.hasAudioTrack() && audioDemuxer == null) {
            audioDemuxer = VideoDecoder.createVideoFromDescriptor(MediaType.AUDIO, fd.getFileDescriptor());
            audioDemuxer.setListener(this);
        }
        closeDescriptor(fd);
    }

    public boolean isDecoding() {
        return decoding;
    }

    /**
     * Both ends count: with range 0..5_000_000, pts 5_000_000 is in and 5_000_001 is out.
     */
    public final boolean isInRange(long pts) {
        if (pts < rangeStart) return false;
        return pts <= rangeEnd;
    }

    public final boolean isOutOfRange(long pts) {
        return !isInRange(pts);
    }

    public boolean isReady() {
        return ready;
    }


    public void updateFrameDuration() {
        if (videoDemuxer != null) {
            sourceFrameTime = videoDemuxer.getFrameDurationUs();
        }
    }

    public final void wakeAudio() {
        synchronized (audioWaitLock) {
            audioWaitLock.notifyAll();
        }
    }

    // Set when the sync wait was woken explicitly instead of timing out.
    public boolean syncSignaled;

    /**
     * Sets the flag before notifying, so decodeSync sees the signal even when it was not yet
     * waiting.
     */
    public void wakeSync() {
        synchronized (syncLock) {
            syncSignaled = true;
            syncLock.notifyAll();
        }
    }

    public final void wakeVideo() {
        synchronized (frameLock) {
            frameLock.notifyAll();
        }
    }

    /**
     * Copies the buffer's remaining bytes and clears the buffer before handing the copy on. A
     * sample counts as taken at once when out of range or with no listener; otherwise
     * onAudioSample is tried up to 49 more times while audio runs and sync decoding is on,
     * sleeping 5 ms between tries only when seeking. A sample still refused after that is dropped,
     * and errors are only printed.
     */
    public final void feedAudio(ByteBuffer buffer) {
        try {
            byte[] data = new byte[buffer.remaining()];
            buffer.get(data, 0, buffer.remaining());
            ((Buffer) buffer).clear();
            if (data.length <= 0) return;
            // The timestamp comes from the audio demuxer's current position, not from the buffer.
            long pts = audioDemuxer.getPresentationTimeUs();
            boolean rc = isOutOfRange(pts) || listener == null || listener.onAudioSample(data, pts);
            int retry = 50;
            while (!rc && --retry > 0 && audioRunning && syncDecoding) {
                rc = listener.onAudioSample(data, pts);
                if (seeking) {
                    Thread.sleep(5);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * For video, starts the video demuxer with a texture, passing this object, and then the audio
     * demuxer; IMAGE_VIDEO does nothing. ready becomes true for any media type as long as nothing
     * throws.
     */
    public void startTrackDecode(int trackIndex) throws Exception {
        if (mediaType == MediaType.VIDEO) {
            videoDemuxer.startWithTexture(trackIndex, this);
            if (audioDemuxer != null) {
                audioDemuxer.start();
            }
        } else if (mediaType == MediaType.IMAGE_VIDEO) {
            // Image-based decoding not implemented
        }
        ready = true;
    }

    /**
     * Plays the range at the given rate on the video loop thread. If the demuxer sits outside
     * [rangeStart, rangeEnd), it first jumps to rangeStart. After each pass it rewinds to
     * rangeStart and pauses 200 ms even when not looping, so a finished play leaves the position
     * at the range start; another pass runs only when loop is set and nothing stopped it.
     */
    public final void decodeLoop(boolean loop, float rate) throws Exception {
        seeking = false;
        decoding = true;
        if (videoDemuxer.getPresentationTimeUs() < rangeStart || videoDemuxer.getPresentationTimeUs() >= rangeEnd) {
            seekTo(rangeStart);
        }
        if (listener != null) {
            listener.onSeekBegin(rangeStart);
        }
        while (true) {
            decodeFrames(rate);
            // decodeFrames cleared stopped on entry, so true here means a stop came from outside.
            if (stopped) break;
            seekTo(rangeStart);
            if (listener != null) {
                listener.onSeekPrepare(rangeStart);
            }
            Thread.sleep(200);
            if (stopped || !loop) break;
        }
        stopped = true;
        decoding = false;
        if (listener != null) {
            listener.onDecodeDone(videoDemuxer.getPresentationTimeUs());
        }
    }

    /**
     * Decodes frame by frame with seeking on, so each frame's timestamp is queued and the decode
     * waits for wakeSync. The position argument is passed to decodeSync as its per-frame wait in
     * milliseconds; 0 or less waits without limit.
     */
    public final void seekDecode(long seekPts) throws Exception {
        seeking = true;
        decoding = true;
        if (videoDemuxer.getPresentationTimeUs() < rangeStart || videoDemuxer.getPresentationTimeUs() >= rangeEnd) {
            seekTo(rangeStart);
        }
        if (listener != null) {
            listener.onSeekBegin(rangeStart);
        }
        syncDecoding = true;
        decodeSync(seekPts);
        syncDecoding = false;
        waitDecodeDone();
        // A stop from outside reports onDecodeDone; running past the range, reaching end of stream
        // or a decode error caught inside decodeSync reports onEnd.
        boolean done = stopped;
        stopped = true;
        decoding = false;
        seeking = false;
        if (done && listener != null) {
            listener.onDecodeDone(videoDemuxer.getPresentationTimeUs());
        } else if (listener != null) {
            listener.onEnd();
        }
    }

    /**
     * release is synchronized like decodeFrames and decodeSync, so it waits for a running one of
     * them, which the stopped flag makes return. After this the object has no demuxers and no
     * listener.
     */
    public void stopPlayback() {
        stopped = true;
        if (seeking) wakeSync();
        resetFlags();
        release();
    }

    /**
     * Moves video and then audio to the same time; errors are printed and ignored, and other media
     * types do nothing.
     */
    public void seekTo(long pts) {
        if (mediaType == MediaType.VIDEO && videoDemuxer != null) {
            try {
                videoDemuxer.seekTo(pts);
                if (audioDemuxer != null) {
                    audioDemuxer.seekTo(pts);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (mediaType == MediaType.IMAGE_VIDEO) {
            // Image-based seeking not implemented
        }
    }

    /**
     * Stores the value in paused; the blocking seeks pass false on entry and true on exit.
     */
    public void setBusy(boolean busy) {
        paused = busy;
    }

    public void setCallback(FrameListener cb) {
        listener = cb;
    }

    /**
     * Replaces any unhandled request and wakes the video loop.
     */
    public void requestDecode(boolean loop, float rate) {
        DecodeRequest request = new DecodeRequest(loop, rate);
        pendingRequest = request;
        wakeVideo();
    }

    /**
     * Hands both loops to ThreadUtils.execute; each keeps running until resetFlags clears its
     * flag.
     */
    public final void postTasks() {
        ThreadUtils.execute(videoTask);
        ThreadUtils.execute(audioTask);
    }

    public void requestSeek(long pts) {
        DecodeRequest request = new DecodeRequest(true, pts);
        pendingRequest = request;
        wakeVideo();
    }

    /**
     * Forwards the demuxer's end-of-stream timestamp through onFrameTimestamp.
     */
    @Override
    public void onEndOfStream(long pts) {
        if (listener != null) {
            listener.onFrameTimestamp(pts);
        }
    }

    /**
     * shouldRender gates renderFrame for each frame, and a false return from onAudioSample makes
     * feedAudio retry the sample.
     */
    public interface FrameListener {
        boolean shouldRender(long pts);

        void renderFrame(SurfaceTexture texture, long pts);

        void onDecodeDone(long pts);

        void onSeekPrepare(long pts);

        void onSeekBegin(long pts);

        boolean onAudioSample(byte[] data, long pts);

        void onEnd();

        void onFrameReady(long pts);

        void onFrameQueued(long pts, long duration, long start, long end);

        void onSeekComplete(long target, long actual, long duration, long start, long end, boolean forward);

        void onFrameTimestamp(long endOfStream);

        void onError();
    }

    /**
     * Stops the running decode but keeps the demuxers; waking the sync wait lets seekDecode finish
     * and report onDecodeDone.
     */
    public void pauseSeek() {
        stopped = true;
        if (seeking) wakeSync();
    }

    /**
     * The flags are cleared before the notifies, so each woken loop sees them and exits.
     */
    public final void resetFlags() {
        videoRunning = false;
        audioRunning = false;
        wakeVideo();
        wakeAudio();
    }

    /**
     * In seek mode it pairs the texture update with the oldest queued timestamp; taking that entry
     * is what lets decodeSync decode the next frame. With nothing queued it only latches the image
     * and reports nothing. In playback it uses lastTimestamp, IMAGE_VIDEO reports -1, and other
     * types return without touching the texture.
     */
    @Override
    public void onFrameAvailable(SurfaceTexture texture) {
        long pts;
        if (mediaType == MediaType.VIDEO) {
            if (seeking) {
                if (pendingTimestamps.size() <= 0) {
                    updateTexture(texture);
                    return;
                }
                // decodeSync can remove the head after the size check, so an empty list is caught
                // here and the frame is latched without a report.
                try {
                    pts = pendingTimestamps.remove(0);
                } catch (IndexOutOfBoundsException e) {
                    Log.e("VideoDecoder", "onFrameAvailable: " + e.getMessage());
                    updateTexture(texture);
                    return;
                }
            } else {
                pts = lastTimestamp;
            }
        } else if (mediaType == MediaType.IMAGE_VIDEO) {
            pts = -1;
        } else {
            return;
        }
        updateTexture(texture);
        if (listener != null) {
            listener.onFrameReady(pts);
        }
        if (listener != null && listener.shouldRender(pts)) {
            listener.renderFrame(texture, pts);
        }
    }

    /**
     * Demuxer callback: audio buffers go to feedAudio and return false. Video frames outside the
     * range return false; others are recorded (queued while seeking, otherwise kept as
     * lastTimestamp) and return true.
     */
    @Override
    public boolean shouldRender(VideoDecoder decoder, ByteBuffer frame, MediaCodec.BufferInfo info) {
        if (decoder.getType() == MediaType.AUDIO) {
            feedAudio(frame);
            return false;
        }
        long pts = info.presentationTimeUs;
        if (isOutOfRange(pts)) {
            return false;
        }
        if (listener != null && decoding) {
            listener.onFrameQueued(pts, duration, rangeStart, rangeEnd);
        }
        if (seeking) {
            pendingTimestamps.add(pts);
        } else {
            lastTimestamp = pts;
        }
        return true;
    }

    /**
     * Estimates the average bitrate in bits per second from the source size and duration. Example:
     * an 8_000_000-byte file is 64_000_000 bits; with a duration of 16_000_000 µs, times is 16_000
     * ms, and 64_000_000 / 16_000 * 1000 gives 4_000_000. Returns -1 when the size cannot be read.
     */
    public int getBitrate(Context ctx) {
        long size = -1;
        if (!TextUtils.isEmpty(path)) {
            File file = new File(path);
            if (file.exists() && file.length() > 0) {
                size = file.length() * 8;
            }
        } else if (uri != null) {
            ParcelFileDescriptor fd = null;
            try {
                fd = openDescriptor(ctx, uri);
                size = fd.getStatSize() * 8;
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    if (fd != null) {
                        fd.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        if (size <= 0) return -1;
        long times = getDuration() / 1000;
        return (int) (size / times * 1000);
    }


    /**
     * -1 after release or before a source is set.
     */
    public int getVideoTrack() {
        return videoDemuxer != null ? videoDemuxer.trackIndex : -1;
    }

    public long getCurrentPosition() {
        if (mediaType == MediaType.VIDEO) {
            if (videoDemuxer != null) {
                return videoDemuxer.getPresentationTimeUs();
            }
        } else if (mediaType == MediaType.IMAGE_VIDEO) {
            // Image-based decoding not implemented
            return 0;
        }
        return 0;
    }

    public final void updateTexture(SurfaceTexture texture) {
        try {
            texture.updateTexImage();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Microseconds per frame from the cached frameRate, e.g. 30 fps gives 33_333; until
     * getFrameRate fills the field, 41_666 is used.
     */
    public long getFrameInterval() {
        int fps = frameRate;
        if (fps > 0) {
            return 1000000L / fps;
        }
        return 41666L;
    }

    /**
     * Width over height as displayed: a 90 or 270 degree rotation swaps them, so 1920x1080 at 90
     * gives 0.5625.
     */
    public float getAspectRatio() {
        if (getRotation() % 180 == 0) {
            return 1.0f * width / height;
        } else {
            return 1.0f * height / width;
        }
    }

    /**
     * Same swap as getAspectRatio, so a 1920x1080 clip rotated 90 degrees returns 1080x1920.
     */
    public Size getSize() {
        int w = getWidth();
        int h = getHeight();
        if (getRotation() % 180 != 0) {
            int tmp = w;
            w = h;
            h = tmp;
        }
        return new Size(w, h);
    }

    /**
     * Waits up to 300 ms for the audio loop to report a finished drain, and returns at once when
     * the audio loop is not running; both decode paths call it right after decoding stops.
     */
    public final void waitDecodeDone() {
        if (!audioRunning) return;
        synchronized (seekLock) {
            try {
                seekLock.wait(300);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    public final void closeDescriptor(ParcelFileDescriptor fd) {
        if (fd != null) {
            try {
                fd.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Opens the Uri read-only; a null result becomes IllegalArgumentException, so callers get a
     * descriptor they must close.
     */
    public final ParcelFileDescriptor openDescriptor(Context ctx, Uri uri) throws Exception {
        ParcelFileDescriptor fd = ctx.getContentResolver().openFileDescriptor(uri, "r");
        if (fd == null) {
            throw new IllegalArgumentException("Uri is invalid");
        }
        return fd;
    }

    public SurfaceTexture getSurfaceTexture() {
        return mediaType == MediaType.VIDEO && videoDemuxer != null ? videoDemuxer.getSurfaceTexture() : null;
    }

    /**
     * Returns the video demuxer's getBitrate value, or -1 without a demuxer.
     */
    public int getFrameCount() {
        return videoDemuxer != null ? videoDemuxer.getBitrate() : -1;
    }

    /**
     * Blocking seek on the caller's thread that goes on only while stopped is true and paused is
     * unset. It clamps the target to [0, duration] and does nothing when it is within one frame
     * interval of the current position, unless rewind is set. Example at 25 fps (40_000 µs):
     * current 4_980_000 and target 5_000_000 give a delta of 20_000, so it returns early.
     * Otherwise it seeks, decodes toward the seek target within a time limit and reports
     * onSeekComplete.
     */
    public void seekFrame(long requested, boolean isKeyFrame, boolean rewind) {
        setBusy(false);
        if (mediaType != MediaType.VIDEO || videoDemuxer == null) {
            setBusy(true);
            return;
        }
        long target = androidx.core.math.MathUtils.clamp(requested, 0L, duration);
        long delta = target - videoDemuxer.getPresentationTimeUs();
        long frameInterval = getFrameInterval();
        if (Math.abs(delta) < frameInterval && !rewind) {
            setBusy(true);
            return;
        }
        long frameTime = sourceFrameTime > 0 ? sourceFrameTime : 1000000;
        long seekTarget;
        // Key-frame mode always seeks both demuxers to one frame interval before the target,
        // floored at 0.
        if (isKeyFrame) {
            seekTarget = Math.max(0, target - frameInterval);
            videoDemuxer.seekTo(seekTarget);
            if (audioDemuxer != null) {
                audioDemuxer.seekTo(seekTarget);
            }
        } else {
            // Otherwise it seeks only when the target lies behind or more than one frame time
            // ahead; e.g. current 2_000_000, target 2_500_000 and frame time 1_000_000 decode
            // forward with no seek. A target within one interval of the end uses a seek target two
            // intervals earlier.
            seekTarget = target;
            if (duration - target < frameInterval) {
                seekTarget = Math.max(0, target - frameInterval * 2);
            }
            if (target < videoDemuxer.getPresentationTimeUs() || Math.abs(target - videoDemuxer.getPresentationTimeUs()) > frameTime) {
                seekTarget = Math.min(target, seekTarget);
                videoDemuxer.seekTo(seekTarget);
                if (audioDemuxer != null) {
                    audioDemuxer.seekTo(seekTarget);
                }
            }
        }
        // Time budget in ms: 400 normally; rewinds get 800, or 1000 when a frame lasts 2 s or
        // more.
        long timeout = rewind ? (frameTime >= 2000000 ? 1000 : 800) : 400;
        long start = System.currentTimeMillis();
        try {
            while (System.currentTimeMillis() - start < timeout) {
                if (paused || !stopped) break;
                if (videoDemuxer.decodeUntil(seekTarget) || videoDemuxer.isEndOfStream()) break;
            }
            if (listener != null && !paused) {
                listener.onSeekComplete(target, videoDemuxer.getPresentationTimeUs(), duration, rangeStart, rangeEnd, rewind);
            }
            setBusy(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Makes up to 499 decodeNextFrame calls, sleeping 4 ms after each failure (about 2 s of
     * sleep), until one returns true; an exception reports onError.
     */
    public void waitReady() {
        int retry = 500;
        try {
            while (--retry > 0) {
                if (videoDemuxer.decodeNextFrame()) break;
                Thread.sleep(4);
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (listener != null) {
                listener.onError();
            }
        }
    }

    /**
     * Blocking exact seek: moves both demuxers to pts, then decodes toward it for up to 499
     * rounds, sleeping 2 ms only until decodeUntil first succeeds. It stops on paused, a running
     * decode (stopped false) or end of stream, reports onSeekComplete with forward true, and
     * returns the position reached, or 0 after release.
     */
    public long seekAndGet(long pts) {
        try {
            setBusy(false);
            videoDemuxer.seekTo(pts);
            if (audioDemuxer != null) {
                audioDemuxer.seekTo(pts);
            }
            boolean decoded = false;
            int retry = 500;
            while (--retry > 0) {
                if (paused || !stopped || videoDemuxer.isEndOfStream()) break;
                // |= keeps decoded true after the first success, so later rounds only check
                // whether the position has reached pts.
                decoded |= videoDemuxer.decodeUntil(pts);
                if (decoded) {
                    if (videoDemuxer.getPresentationTimeUs() >= pts) break;
                } else {
                    Thread.sleep(2);
                }
            }
            setBusy(true);
            if (listener != null) {
                listener.onSeekComplete(pts, videoDemuxer.getPresentationTimeUs(), duration, rangeStart, rangeEnd, true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return videoDemuxer != null ? videoDemuxer.getPresentationTimeUs() : 0;
    }

    /**
     * Synchronized on this, like decodeSync and release, so only one of them runs at a time. A
     * rate that is zero, negative or NaN becomes -1, which turns pacing off so frames are decoded
     * without sleeping. Runs until stopped, until the position reaches rangeEnd, or until end of
     * stream.
     */
    public final synchronized void decodeFrames(float rate) throws Exception {
        VideoDecoder decoder = videoDemuxer;
        if (decoder == null) {
            Log.e("VideoDecoder", "Video decoder is null");
            return;
        }
        if (!(rate > 0.0F)) {
            rate = -1.0F;
        }
        long pts = decoder.getPresentationTimeUs();
        long startTime = System.currentTimeMillis();
        long startPts = videoDemuxer.getPresentationTimeUs();
        int skipRetry = 20;
        stopped = false;
        syncDecoding = true;
        pendingTimestamps.clear();
        boolean started = false;
        while (!stopped && pts < rangeEnd && !videoDemuxer.isEndOfStream()) {
            // Wakes the audio loop once per video frame so audio output is drained alongside the
            // video.
            wakeAudio();
            videoDemuxer.decodeNextFrame();
            // Skip frames before the range start on the first pass.
            while (!started && --skipRetry > 0 && isOutOfRange(videoDemuxer.getPresentationTimeUs())) {
                videoDemuxer.decodeNextFrame();
            }
            if (!started) {
                startTime = System.currentTimeMillis();
                startPts = videoDemuxer.getPresentationTimeUs();
                started = true;
                // skipRetry starts at 20, so at most 19 extra frames are skipped, and it is zeroed
                // once the first pass is done.
                skipRetry = 0;
            }
            pts = videoDemuxer.getPresentationTimeUs();
            // Example at rate 2: 1_000_000 µs of media after the first frame is 1000 ms / 2 = 500
            // ms; if 300 ms have passed, it sleeps 200 ms. A late frame (negative delay) is not
            // slowed.
            if (!(rate < 0.0F)) {
                // Pace output so media time follows wall-clock time scaled by rate.
                long delay = (long) ((pts - startPts) / 1000L / rate - (System.currentTimeMillis() - startTime));
                if (delay > 0L) {
                    try {
                        Thread.sleep(delay);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        syncDecoding = false;
        waitDecodeDone();
    }

    /**
     * Step decoding: a frame is decoded only when no earlier frame is still queued. While one is
     * queued it waits on syncLock for wakeSync, or for up to timeoutMs when that is positive.
     * After the loop it waits once more for the last queued frame, then clears the queue before
     * returning.
     */
    public final synchronized void decodeSync(long timeoutMs) throws Exception {
        long pts = videoDemuxer.getPresentationTimeUs();
        stopped = false;
        pendingTimestamps.clear();
        while (!stopped && pts < rangeEnd && !videoDemuxer.isEndOfStream()) {
            if (pendingTimestamps.size() > 0) {
                boolean signaled;
                synchronized (syncLock) {
                    if (timeoutMs > 0L) {
                        // wakeSync sets the flag to true. It stays false only when the timed
                        // wait expires.
                        if (!syncSignaled) {
                            syncLock.wait(timeoutMs);
                        }
                    } else {
                        // An untimed wait can end only through wakeSync, so it never drops a
                        // frame.
                        while (!syncSignaled && !stopped) {
                            syncLock.wait();
                        }
                    }
                    signaled = syncSignaled;
                    syncSignaled = false;
                }
                // On timeout the oldest queued frame is dropped.
                if (!signaled && pendingTimestamps.size() > 0) {
                    try {
                        pendingTimestamps.remove(0);
                    } catch (IndexOutOfBoundsException e) {
                        Log.e("VideoDecoder", "decodeVideoSync: " + e.getMessage());
                    }
                }
                if (stopped) {
                    break;
                }
            }
            try {
                // Decodes only once onFrameAvailable or a timeout has emptied the queue.
                if (pendingTimestamps.isEmpty()) {
                    wakeAudio();
                    videoDemuxer.decodeNextFrame();
                    pts = videoDemuxer.getPresentationTimeUs();
                }
            } catch (Exception e) {
                Log.e("VideoDecoder", "decodeVideoSync: errMsg=" + e.getMessage());
                break;
            }
        }
        // A stop discards queued frames so the final wait below is skipped.
        if (stopped) {
            pendingTimestamps.clear();
        }
        if (pendingTimestamps.size() > 0) {
            synchronized (syncLock) {
                // Skipped when wakeSync already came for the final frame.
                if (!syncSignaled && timeoutMs > 0L) {
                    syncLock.wait(timeoutMs);
                } else if (!syncSignaled) {
                    syncLock.wait();
                }
                syncSignaled = false;
            }
        }
        pendingTimestamps.clear();
    }

    /**
     * Takes the request and empties the slot before running it, so a request that arrives during
     * the decode is picked up on the next loop pass. Only video media is decoded, and any
     * exception resets the decode flags and reports onError.
     */
    public final void processRequest() {
        DecodeRequest request = pendingRequest;
        if (request == null) {
            return;
        }
        boolean loop = request.loop;
        float rate = request.rate;
        boolean seek = request.seek;
        long position = request.position;
        pendingRequest = null;
        // An empty range, such as one from a zero duration, drops the request.
        if (rangeStart >= rangeEnd) {
            return;
        }
        if (mediaType == MediaType.VIDEO) {
            if (videoDemuxer == null) {
                Log.e("VideoDecoder", "startDecode: decoder is null");
                return;
            }
            try {
                if (seek) {
                    seekDecode(position);
                } else {
                    decodeLoop(loop, rate);
                }
            } catch (Exception e) {
                Log.e("===decode", "fail...........");
                e.printStackTrace();
                stopped = true;
                syncDecoding = false;
                seeking = false;
                decoding = false;
                if (listener != null) {
                    listener.onError();
                }
            }
        }
    }

    /**
     * Synchronized like decodeFrames and decodeSync. Nulls each demuxer after releasing it, clears
     * the listener and marks the player not ready.
     */
    public final synchronized void release() {
        VideoDecoder video = videoDemuxer;
        if (video != null) {
            video.release();
            videoDemuxer = null;
        }
        VideoDecoder audio = audioDemuxer;
        if (audio != null) {
            audio.release();
            audioDemuxer = null;
        }
        listener = null;
        ready = false;
    }

    public long getDuration() {
        return duration;
    }

    /**
     * IMAGE media reports 25. Otherwise the demuxer's value is cached on the first call; -1
     * without a demuxer is not kept as a real value, so the demuxer is asked again on a later
     * call.
     */
    public int getFrameRate() {
        if (mediaType == MediaType.IMAGE) {
            return 25;
        }
        if (frameRate != -1) {
            return frameRate;
        }
        frameRate = videoDemuxer != null ? videoDemuxer.getFrameRate() : -1;
        return frameRate;
    }

    public int getHeight() {
        return height;
    }

    public int getRotation() {
        return rotation;
    }

    public int getWidth() {
        return width;
    }
}
