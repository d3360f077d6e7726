/*
 * Feeds one video track from MediaExtractor into an asynchronous MediaCodec on a private
 * HandlerThread and hands decoded frames out one at a time. Codec callbacks, seeks, flushes and
 * release run on that thread; public methods post to it. Output buffers wait in outputQueue, and
 * tryDecodeNext renders the oldest only when not paused, no frame is in flight and the listener
 * wants it. The consumer must call onFrameProcessed before the next frame is rendered. During a
 * pass starting at zero it records every output timestamp until end of stream.
 */
package app.video.detect.source;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.view.Surface;

import com.weltetec.xt.App;

import androidx.core.util.Consumer;

import app.util.Mp4Merger;

import java.nio.ByteBuffer;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Set;

public class DetectDecoder {

    // Thread and Handler
    public HandlerThread thread;
    /**
     * Set to null by releaseAll; postToThread and runIfReady use that to drop work after release.
     */
    public Handler handler;

    public DecodeListener listener;
    public String path;
    public Uri uri;
    public MediaExtractor extractor;
    public MediaCodec codec;
    /**
     * Holds pending output buffer indexes newest first: callbacks add at the head and
     * tryDecodeNext takes from the tail, so frames leave in decode order.
     */
    public final LinkedList<Pair<Integer, MediaCodec.BufferInfo>> outputQueue = new LinkedList<>();
    /**
     * Timestamp of the frame last rendered to the Surface; -1 before any.
     */
    public long lastFrameTimeUs = -1;
    /**
     * Frames earlier than this are released without rendering; a value of 0 also enables timestamp
     * recording.
     */
    public long seekTimeUs = 0;
    /**
     * True from rendering a frame until onFrameConsumed, keeping one frame in the Surface pipeline
     * at a time.
     */
    public boolean frameInFlight = false;
    /**
     * While true, a frame that would be rendered stays queued; frames to be dropped are still
     * released.
     */
    public volatile boolean holdOutput = false;
    /**
     * Volatile because written on the decoder thread and read from other threads.
     */
    public volatile long durationUs;
    public volatile int width;
    public volatile int height;
    public volatile boolean paused = false;

    /**
     * True between flushCodec and the posted startCodec; both buffer callbacks ignore buffers in
     * that window.
     */
    public boolean pendingStart;
    /**
     * Filled on the decoder thread and returned by reference from getDecodedTimestamps.
     */
    public final Set<Long> decodedTimestamps = new HashSet<>();
    public volatile boolean endOfStream = false;

    /**
     * MediaCodec delivers these on the looper of the thread that created it, here the decoder
     * thread, so they interleave with posted work.
     */
    public final MediaCodec.Callback codecCallback = new MediaCodec.Callback() {
        @Override
        public void onInputBufferAvailable(MediaCodec codec, int index) {
            try {
                if (pendingStart) {
                    return;
                }
                ByteBuffer byteBuffer = DetectDecoder.this.codec.getInputBuffer(index);
                int length = extractor.readSampleData(byteBuffer, 0);
                long time = extractor.getSampleTime();
                // A negative length means the extractor has no more samples, so an empty buffer
                // flagged end of stream is queued instead.
                if (length >= 0) {
                    DetectDecoder.this.codec.queueInputBuffer(index, 0, length, time, 0);
                    extractor.advance();
                } else {
                    DetectDecoder.this.codec.queueInputBuffer(index, 0, 0, -1, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onOutputBufferAvailable(MediaCodec codec, int index, MediaCodec.BufferInfo info) {
            if (pendingStart) {
                return;
            }
            // Recording only happens on a pass from zero and stops at the first end-of-stream
            // flag, so the set covers one complete pass.
            if (seekTimeUs == 0 && !endOfStream) {
                // record decoded timestamps
                if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    endOfStream = true;
                } else {
                    decodedTimestamps.add(info.presentationTimeUs);
                }
            }
            outputQueue.addFirst(new Pair<>(index, info));
            tryDecodeNext();
        }

        @Override
        public void onError(MediaCodec codec, MediaCodec.CodecException e) {
            Log.d("DetectDecoder", "onOutputFormatChanged: " + e);
        }

        @Override
        public void onOutputFormatChanged(MediaCodec codec, MediaFormat format) {
            Log.d("DetectDecoder", "onOutputFormatChanged: " + format);
        }
    };

    public DetectDecoder(Uri uri) {
        this.uri = uri;
        startThread();
    }

    public DetectDecoder(String path) {
        this.path = path;
        startThread();
    }

    /**
     * Posted work runs only while handler is set; releaseAll clears it, so messages still queued
     * when the thread quits do nothing.
     */
    private void runIfReady(Runnable runnable) {
        if (handler == null) return;
        runnable.run();
    }

    /**
     * Restarts the codec after a flush; the pendingStart check makes repeated posts from several
     * seeks start it once.
     */
    private void startCodec() {
        // Thread: HandlerThread
        try {
            if (pendingStart) {
                codec.start();
                pendingStart = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A failure while stopping the codec still lets the finally block release codec, extractor and
     * thread.
     */
    private void releaseAll() {
        // Thread: HandlerThread
        try {
            flushCodec();
            codec.stop();
        } catch (Exception | Error e) {
            e.printStackTrace();
        } finally {
            if (codec != null) {
                codec.release();
                codec = null;
            }
            if (extractor != null) {
                extractor.release();
                extractor = null;
            }
            if (thread != null) {
                thread.quitSafely();
                thread = null;
            }
            handler = null;
        }
    }

    /**
     * The callback always receives true, even when the seek threw.
     */
    private void seekAndNotify(long trustedTimeUs, Consumer<Boolean> callback) {
        // Thread: HandlerThread
        try {
            seekInternal(trustedTimeUs);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (callback != null) callback.accept(true);
        }
    }

    /**
     * A non-empty path wins; otherwise the Uri is opened as a file descriptor, which is closed
     * after setDataSource.
     */
    private void configureCodec(Surface surface, Runnable callback) {
        // Thread: HandlerThread
        try {
            extractor = new MediaExtractor();
            if (!TextUtils.isEmpty(path)) {
                extractor.setDataSource(path);
            } else {
                ParcelFileDescriptor pfd = Mp4Merger.openUriDescriptor(App.appContext, uri);
                extractor.setDataSource(pfd.getFileDescriptor());
                pfd.close();
            }

            int videoTrackIndex = Mp4Merger.findVideoTrack(extractor);
            extractor.selectTrack(videoTrackIndex);

            MediaFormat format = extractor.getTrackFormat(videoTrackIndex);
            durationUs = format.getLong(MediaFormat.KEY_DURATION);
            width = format.getInteger(MediaFormat.KEY_WIDTH);
            height = format.getInteger(MediaFormat.KEY_HEIGHT);

            int rotate;
            if (Build.VERSION.SDK_INT >= 23) {
                rotate = format.containsKey(MediaFormat.KEY_ROTATION) ? format.getInteger(MediaFormat.KEY_ROTATION) : 0;
            } else {
                rotate = 0;
            }
            // Width and height describe the displayed frame: a 1920x1080 track with rotation 90 or
            // 270 is stored as 1080x1920, the size the service reads back.
            if (rotate % 180 != 0) {
                int tempWidth = width;
                width = height;
                height = tempWidth;
            }

            // The format handed to configure gets 256 for width and height, while the fields above
            // keep the track size.
            format.setInteger(MediaFormat.KEY_WIDTH, 256);
            format.setInteger(MediaFormat.KEY_HEIGHT, 256);

            String mime = format.getString(MediaFormat.KEY_MIME);
            codec = MediaCodec.createDecoderByType(mime);
            codec.setCallback(codecCallback);
            codec.configure(format, surface, null, 0);
            // Started directly, since pendingStart is still false before the first flush.
            codec.start();

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Runs even if configuration failed, leaving codec or extractor null.
            if (callback != null) callback.run();
        }
    }

    private void onFrameConsumed() {
        // Thread: HandlerThread
        frameInFlight = false;
        tryDecodeNext();
    }

    private void decodeNextOnThread() {
        // Thread: HandlerThread
        tryDecodeNext();
    }

    /**
     * Called by the consumer after a rendered frame is handled; clears frameInFlight on the
     * decoder thread and tries the next buffer.
     */
    public void onFrameProcessed() {
        postToThread(this::onFrameConsumed);
    }

    /**
     * Only sets the flag; buffers keep queuing and tryDecodeNext returns early until resumeDecode.
     */
    public void pauseDecode() {
        paused = true;
        Log.d("DetectDecoder", "pauseDecode: ");
    }

    public final void postDecodeNext() {
        postToThread(this::decodeNextOnThread);
    }

    public final void postToThread(Runnable runnable) {
        // Copied locally so a release clearing the field between the check and the post cannot
        // cause a null dereference.
        Handler handler = this.handler;
        if (handler != null) {
            handler.post(() -> runIfReady(runnable));
        }
    }

    public final void postStartCodec() {
        postToThread(this::startCodec);
    }

    public void release() {
        postToThread(this::releaseAll);
    }

    public void resumeDecode() {
        paused = false;
        postDecodeNext();
        Log.d("DetectDecoder", "resumeDecode: ");
    }

    public void seekTo(long timeUs, Consumer<Boolean> callback) {
        postToThread(() -> seekAndNotify(timeUs, callback));
    }

    /**
     * Example: seeking to 2,000,000 µs moves the extractor to the sync frame at or before it, say
     * 1,500,000; frames between decode but are dropped in tryDecodeNext. Recorded timestamps
     * survive once end of stream has been seen.
     */
    public final void seekInternal(long timeUs) {
        extractor.seekTo(timeUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
        flushCodec();
        postStartCodec();
        seekTimeUs = timeUs;
        if (!endOfStream) decodedTimestamps.clear();
    }

    public void setListener(DecodeListener listener) {
        this.listener = listener;
    }

    public void configureCodecAsync(Surface surface, Runnable callback) {
        postToThread(() -> configureCodec(surface, callback));
    }

    /**
     * Handles one buffer per call and posts itself again while buffers remain, so other posted
     * work such as seeks can run in between.
     */
    public final void tryDecodeNext() {
        // Thread: HandlerThread
        if (paused) {
            return;
        }
        if (frameInFlight) {
            return;
        }
        if (outputQueue.size() == 0) {
            return;
        }
        try {
            Pair<Integer, MediaCodec.BufferInfo> outputData = outputQueue.getLast();
            int index = outputData.first;
            MediaCodec.BufferInfo info = outputData.second;

            boolean shouldRender = true;
            boolean eos = false;
            if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                // mark EOS
                eos = true;
                shouldRender = false;
                Log.d("DetectDecoder", "decodeNext: EOS");
            } else if (info.presentationTimeUs < seekTimeUs) {
                // filter unwanted frames
                shouldRender = false;
            }
            if (shouldRender) {
                // The listener can veto rendering, in which case the buffer is released
                // unrendered.
                if (listener != null) shouldRender = listener.shouldRenderFrame(info.presentationTimeUs);
            }
            // globally pause
            if (holdOutput && shouldRender) {
                return;
            }
            if (shouldRender) {
                // Rendering to the Surface triggers the renderer's frame listener; frameInFlight
                // blocks further output until that frame is reported processed.
                frameInFlight = true;
                lastFrameTimeUs = info.presentationTimeUs;

                outputQueue.removeLast();
                codec.releaseOutputBuffer(index, true);
            } else {
                outputQueue.removeLast();
                codec.releaseOutputBuffer(index, false);
            }
            // The end-of-stream buffer is already released when the listener runs, which may seek
            // back to zero or pause.
            if (eos && listener != null) listener.onEndOfStream();
            // decode next frame in the pipeline
            if (outputQueue.size() > 0) {
                postDecodeNext();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Flushing invalidates every queued index, hence the queue is cleared; in asynchronous mode a
     * flushed codec delivers no buffers until start is called again, which startCodec does.
     */
    public final void flushCodec() {
        // Thread: HandlerThread
        outputQueue.clear();
        codec.flush();
        pendingStart = true;
    }

    public long getDurationUs() {
        return durationUs;
    }

    public long getLastFrameTimeUs() {
        return lastFrameTimeUs;
    }

    /**
     * Returns the live set, not a copy, so readers see later changes made on the decoder thread.
     */
    public Set<Long> getDecodedTimestamps() {
        return decodedTimestamps;
    }

    public int getHeight() {
        return height;
    }

    public int getWidth() {
        return width;
    }

    public final void startThread() {
        thread = new HandlerThread("DetectDecoder_Thread");
        thread.start();
        handler = new Handler(thread.getLooper());
    }

    public boolean isPaused() {
        return paused;
    }

    public boolean hasEndOfStream() {
        return endOfStream;
    }

    public interface DecodeListener {
        void onEndOfStream();

        boolean shouldRenderFrame(long timeUs);
    }

}
