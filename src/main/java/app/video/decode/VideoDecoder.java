/*
 * Decodes one track of a media source by pairing a MediaExtractor with a MediaCodec, either into
 * output ByteBuffers through start() or onto a Surface built over a GL texture through
 * startWithTexture(). Construction picks the first track whose MIME type starts with "video" or
 * "audio", selects it and, for video, reads its duration and size. Decoding is pulled by the
 * caller: decodeFrame feeds at most one sample per call and takes one output buffer, while
 * drainOutput fills every free input buffer and then empties the output queue. presentationTimeUs,
 * outputEnded and hasOutput are shared state that both decode paths update and that seekTo and
 * release reset or consult. A start method must run before any decode call, and release ends all
 * use of the object.
 */
package app.video.decode;

import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.Build;
import android.util.Log;
import android.view.Surface;

import com.weltetec.xt.media.MediaType;

import app.filter.DeviceWhitelist;

import java.io.FileDescriptor;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class VideoDecoder {
    /**
     * Chosen at construction; findTrack uses it to pick the track, and only VIDEO reads duration
     * and size.
     */
    public MediaType type;
    public MediaExtractor extractor;
    public int trackIndex;
    public MediaFormat format;
    public MediaCodec codec;
    /**
     * Time of the last output buffer seen; set to durationUs at end of stream in decodeFrame, and
     * to the requested time by seekTo before any new frame arrives.
     */
    public long presentationTimeUs;
    /**
     * One instance is reused by every dequeueOutputBuffer call, so it always describes the most
     * recently dequeued buffer.
     */
    public MediaCodec.BufferInfo bufferInfo;
    /**
     * Set only by startWithTexture; it stays null after start(). releaseSurfaces frees it.
     */
    public SurfaceTexture surfaceTexture;
    public Surface outputSurface;
    /**
     * Filled only for VIDEO, so for other types it stays 0 and getSampleTimes probes nothing.
     */
    public long durationUs;
    public int width;
    public int height;

    public long renderedTimeUs; //最后一次渲染到画面的媒体时间戳

    /**
     * Set once the codec has started; release calls stop() only when this is true.
     */
    public boolean configured;
    /**
     * seekTo flushes the codec only once this is true, and release clears it.
     */
    public volatile boolean hasOutput = false; //至少有过一次输出

    /**
     * The decoder is always built as VIDEO; the type argument is not passed on.
     */
    public static VideoDecoder createVideoFromDescriptor(MediaType type, FileDescriptor fd) throws Exception {
        return new VideoDecoder(MediaType.VIDEO, fd);
    }

    public static VideoDecoder createFromPath(MediaType type, String filePath) throws Exception {
        return new VideoDecoder(type, filePath);
    }

    /**
     * Opens the path with a new extractor, selects the matching track and keeps its format,
     * throwing when no track matches or a video size is not positive. No codec exists yet, so
     * start or startWithTexture must follow.
     */
    public VideoDecoder(MediaType type, String filePath) throws Exception {
        this.type = type;

        extractor = new MediaExtractor();
        extractor.setDataSource(filePath);

        trackIndex = findTrack(type, extractor);
        if (trackIndex < 0) {
            throw new Exception("No track found for " + (type == MediaType.VIDEO ? "video" : "audio"));
        }

        // Selecting the track makes readSampleData and getSampleTime return samples of this track
        // only.
        extractor.selectTrack(trackIndex);
        format = extractor.getTrackFormat(trackIndex);

        if (type == MediaType.VIDEO) {
            long fd = format.getLong(MediaFormat.KEY_DURATION);
            durationUs = fd;
            width = format.getInteger(MediaFormat.KEY_WIDTH);
            height = format.getInteger(MediaFormat.KEY_HEIGHT);
            if (width <= 0 || height <= 0) {
                throw new IllegalArgumentException("media format invalid");
            }
        }

        bufferInfo = new MediaCodec.BufferInfo();
    }

    /**
     * Same steps as the path constructor, reading from an open file descriptor instead.
     */
    public VideoDecoder(MediaType type, FileDescriptor fd) throws Exception {
        this.type = type;

        extractor = new MediaExtractor();
        extractor.setDataSource(fd);

        trackIndex = findTrack(type, extractor);
        if (trackIndex < 0) {
            throw new Exception("No track found for " + (type == MediaType.VIDEO ? "video" : "audio"));
        }

        extractor.selectTrack(trackIndex);
        format = extractor.getTrackFormat(trackIndex);

        if (type == MediaType.VIDEO) {
            durationUs = format.getLong(MediaFormat.KEY_DURATION);
            width = format.getInteger(MediaFormat.KEY_WIDTH);
            height = format.getInteger(MediaFormat.KEY_HEIGHT);
            if (width <= 0 || height <= 0) {
                throw new IllegalArgumentException("media format invalid");
            }
        }

        bufferInfo = new MediaCodec.BufferInfo();
    }

    /**
     * Configures without a surface, so decoded frames stay in output ByteBuffers, which the
     * listener's shouldRender receives.
     */
    public void start() throws IOException {
        String mime = format.getString(MediaFormat.KEY_MIME);
        codec = MediaCodec.createDecoderByType(mime);
        codec.configure(format, null, null, 0);
        codec.start();
        configured = true;
    }


    /**
     * 解码输出到由纹理创建的 Surface
     */
    public void startWithTexture(int textureId, SurfaceTexture.OnFrameAvailableListener listener) throws Exception {

        // A frame released with render set to true reaches this texture and triggers the
        // frame-available listener.
        surfaceTexture = new SurfaceTexture(textureId);
        surfaceTexture.setOnFrameAvailableListener(listener);
        outputSurface = new Surface(surfaceTexture);
        String mime = format.getString(MediaFormat.KEY_MIME);
        codec = MediaCodec.createDecoderByType(mime);
        // configureCodec both configures and starts the codec; false means every size it tried was
        // rejected.
        boolean succ = configureCodec();
        if (!succ) {
            throw new IllegalArgumentException("decoder config failed");
        }
        configured = true;
        try {
            // Blocks the caller 100 ms after the codec starts; an interrupt only prints its stack
            // trace.
            Thread.sleep(100);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * In decodeFrame the result of shouldRender decides whether the buffer is rendered, while
     * drainOutput ignores it; onEndOfStream is called only by decodeFrame, with durationUs.
     */
    public interface FrameListener {
        boolean shouldRender(VideoDecoder decoder, ByteBuffer output, MediaCodec.BufferInfo bufferInfo);

        void onEndOfStream(long eofTimeUs);
    }

    public FrameListener listener;

    public void setListener(FrameListener listener) {
        this.listener = listener;
    }

    /**
     * Returns the gap between the first two times from getSampleTimes, which are sync-sample
     * positions, so with sync samples at 0 and 2000000 the result is 2000000. A single entry gives
     * durationUs, and an empty list (durationUs not positive) gives -1.
     */
    public long getFrameDurationUs() {
        List<Long> sampleTimes = getSampleTimes();
        if (sampleTimes.isEmpty()) {
            return -1;
        } else if (sampleTimes.size() == 1) {
            return durationUs;
        } else {
            return sampleTimes.get(1) - sampleTimes.get(0);
        }
    }


    /**
     * Probes each whole second below durationUs with SEEK_TO_PREVIOUS_SYNC, keeps distinct sample
     * times and appends durationUs. Example: duration 3500000 with sync samples every 2 s probes
     * 0, 1e6, 2e6, 3e6, finds 0, 0, 2e6, 2e6 and returns [0, 2000000, 3500000]. The extractor's
     * read position moves, so it is rewound at the end.
     */
    public List<Long> getSampleTimes() {
        List<Long> frameTime = new ArrayList<>();
        for (long i = 0; i < durationUs; i = i + 1000_000) {
            extractor.seekTo(i, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
            // getSampleTime returns -1 when no sample is available at the current position.
            long sampleTime = extractor.getSampleTime(); // get the pts of time

            if (!frameTime.contains(sampleTime)) {
                frameTime.add(sampleTime);
            }
        }
        if (!frameTime.isEmpty()) {
            // 末尾为负的采样时间用 durationUs 替换
            long last = frameTime.get(frameTime.size() - 1);
            if (last < 0) {
                frameTime.set(frameTime.size() - 1, durationUs);
            } else {
                frameTime.add(durationUs);
            }
        }
        // Only the extractor is rewound; the codec is not flushed here.
        extractor.seekTo(0L, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);

        return frameTime;
    }

    /**
     * Returns true when the codec is null, otherwise whether at least one output buffer was
     * consumed. Input dequeues wait 1 ms each and are capped at the input buffer count; the output
     * loop ends on the first INFO_TRY_AGAIN_LATER.
     */
    public boolean drainOutput() {
        if (codec == null) {
            return true;
        }

        ByteBuffer[] inputBuffers = codec.getInputBuffers();

        for (int i = 0; i < inputBuffers.length; i++) {
            int inputBufferId = codec.dequeueInputBuffer(1000);
            if (inputBufferId >= 0) {
                ByteBuffer buffer = inputBuffers[inputBufferId];
                buffer.clear();

                int sampleSize = extractor.readSampleData(buffer, 0);
                // A negative size means the extractor has no more samples, so an empty
                // end-of-stream buffer is queued instead.
                if (sampleSize < 0) {
                    // End of stream: send empty frame with EOS flag
                    codec.queueInputBuffer(inputBufferId, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                } else {
                    long presentationTimeUs = extractor.getSampleTime();
                    codec.queueInputBuffer(inputBufferId, 0, sampleSize, presentationTimeUs, 0);
                    extractor.advance();
                }

                inputQueued = true;
            } else {
                break;
            }
        }

        boolean advanced = false;
        while (codec != null) {
            int outputBufferId;
            try {
                outputBufferId = codec.dequeueOutputBuffer(bufferInfo, 1000);
                if (outputBufferId == MediaCodec.INFO_TRY_AGAIN_LATER) {
                    return advanced;
                }
                // Buffer-change, format-change and other negative status codes just loop back to
                // another dequeue.
                if (outputBufferId == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED || outputBufferId == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED || outputBufferId < 0) {
                    continue;
                }
                hasOutput = true;
            } catch (Exception e) {
                e.printStackTrace();
                return advanced;
            }
            try {
                presentationTimeUs = bufferInfo.presentationTimeUs;
                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    // Setting outputEnded here also makes later decodeFrame calls return
                    // immediately.
                    outputEnded = true;
                }
                if (listener != null) {
                    // Buffers seen here are released at 239 with render false, so nothing is drawn
                    // to a surface.
                    listener.shouldRender(VideoDecoder.this, codec.getOutputBuffers()[outputBufferId], bufferInfo);
                }
            } catch (Exception e) {
                e.printStackTrace();
                // An exception from the listener ends the loop and still reports progress.
                return true;
            }
            try {
                codec.releaseOutputBuffer(outputBufferId, false);
            } catch (Exception ignored) {
            }
            advanced = true;
        }

        return advanced;
    }

    public long getPresentationTimeUs() {
        return presentationTimeUs;
    }

    public int getColorStandard() {
        // KEY_COLOR_STANDARD exists only from API 24; -1 when it is unavailable or absent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && format.containsKey(MediaFormat.KEY_COLOR_STANDARD)) {
            return format.getInteger(MediaFormat.KEY_COLOR_STANDARD);
        } else {
            return -1;
        }
    }

    /**
     * Returns the index of the first track whose MIME starts with "video" for VIDEO or "audio" for
     * any other type, or -1. Example: tracks audio then video with VIDEO gives 1.
     */
    public final int findTrack(MediaType type, MediaExtractor extractor) {
        String prefix = (type == MediaType.VIDEO ? "video" : "audio");
        for (int i = 0; i < extractor.getTrackCount(); i++) {
            MediaFormat format = extractor.getTrackFormat(i);
            String mime = format.getString(MediaFormat.KEY_MIME);
            if (mime.startsWith(prefix)) {
                return i;
            }
        }
        return -1;
    }

    public MediaType getType() {
        return type;
    }

    public SurfaceTexture getSurfaceTexture() {
        return surfaceTexture;
    }

    /**
     * Gives -1 when the key is missing or reading it throws.
     */
    public int getBitrate() {
        try {
            return format.containsKey(MediaFormat.KEY_BIT_RATE) ?
                    format.getInteger(MediaFormat.KEY_BIT_RATE) : -1;
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Reads the format on each call rather than the durationUs field, so it also works for
     * non-video tracks.
     */
    public long getDurationUs() {
        return format.getLong(MediaFormat.KEY_DURATION);
    }

    public int getFrameRate() {
        return format.containsKey(MediaFormat.KEY_FRAME_RATE) ?
                format.getInteger(MediaFormat.KEY_FRAME_RATE) : -1;
    }

    public int getHeight() {
        return height;
    }

    /**
     * Rotation in degrees from the format, 0 when no format or key is present.
     */
    public int getRotation() {
        if (format == null) {
            return 0;
        }
        return format.containsKey(MediaFormat.KEY_ROTATION) ?
                format.getInteger(MediaFormat.KEY_ROTATION) : 0;
    }

    public int getWidth() {
        return width;
    }

    /**
     * Scans every track of the source, not just the selected one; false once release has cleared
     * the extractor.
     */
    public boolean hasAudioTrack() {
        if (extractor == null) {
            return false;
        }
        int trackCount = extractor.getTrackCount();
        for (int i = 0; i < trackCount; i++) {
            MediaFormat mediaFormat = extractor.getTrackFormat(i);
            String mime = mediaFormat.getString(MediaFormat.KEY_MIME);
            if (mime.startsWith("audio")) {
                return true;
            }
        }
        return false;
    }

    public boolean outputEnded; // 解码到达尾帧

    /**
     * True once an end-of-stream output buffer was dequeued by either decode path; seekTo clears
     * it.
     */
    public boolean isEndOfStream() {
        return outputEnded;
    }

    /**
     * The codec is stopped only when configured and is released in finally, so it is freed even if
     * stop throws. Fields are nulled, so a second call skips the codec and extractor.
     */
    public void release() {
        released = true;

        if (codec != null) {
            try {
                if (configured) {
                    codec.stop();
                }
            } catch (Exception | Error e) {
                e.printStackTrace();
            } finally {
                codec.release();
            }
            codec = null;
            configured = false;
        }

        // Surfaces are freed after the codec that was configured to render into outputSurface.
        releaseSurfaces();

        if (extractor != null) {
            extractor.release();
            extractor = null;
        }
        hasOutput = false;
    }

    public boolean inputQueued; // 标记是否队列了一个input
    public boolean released; // 已调用 release

    /**
     * Renders each decoded frame the listener accepts; returns true whenever an output buffer was
     * consumed.
     */
    public synchronized boolean decodeNextFrame() throws Exception {
        return decodeFrame(true, -1);
    }

    /**
     * Frames before the target are decoded and dropped; true comes back only once a frame at or
     * after the target is rendered or the stream ends, so callers loop on false.
     */
    public synchronized boolean decodeUntil(long taregtUs) throws Exception {
        return decodeFrame(false, taregtUs);
    }

    /**
     * Returns true at once when there is no codec or output already ended. Example with targetUs
     * 2000000: an output at 1960000 is released unrendered and false returns; one at 2000000 is
     * rendered if the listener agrees, renderedTimeUs becomes 2000000 and true returns.
     */
    public synchronized boolean decodeFrame(boolean nextFrame, long targetUs) throws Exception {
        if (codec == null || outputEnded) {
            return true;
        }
        boolean render = nextFrame;
        int inputBufId = codec.dequeueInputBuffer(1000);
        // Input is optional: when no buffer is free within 1 ms, the call only tries to take
        // output.
        if (inputBufId > -1) {
            ByteBuffer[] inputBuffers = codec.getInputBuffers();
            ByteBuffer inputBuf = inputBuffers[inputBufId];
            int sampleSize = extractor.readSampleData(inputBuf, 0);
            if (sampleSize < 0) {
                codec.queueInputBuffer(inputBufId, 0, 0, 0,
                        MediaCodec.BUFFER_FLAG_END_OF_STREAM);
            } else {
                long presentationTimeUs = extractor.getSampleTime();
                codec.queueInputBuffer(inputBufId, 0, sampleSize, presentationTimeUs, 0);
                extractor.advance();
            }

            inputQueued = true;
        }

        int outputBufferId;
        do {
            outputBufferId = codec.dequeueOutputBuffer(bufferInfo, 1000);
            // No output yet is common while the decoder fills its pipeline, and it reports false.
            if (outputBufferId == MediaCodec.INFO_TRY_AGAIN_LATER) {
                return false;
            }
        } while (outputBufferId == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED || outputBufferId == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED);
        // Any other negative code is treated as an error and thrown.
        if (outputBufferId < 0) {
            throw new RuntimeException("unexpected result from dequeueOutputBuffer: " + outputBufferId);
        }
        hasOutput = true;
        if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
            outputEnded = true;
            // At end of stream the reported time is the track duration, not the buffer's
            // timestamp.
            presentationTimeUs = durationUs;
            codec.releaseOutputBuffer(outputBufferId, false);

            if (listener != null) {
                listener.onEndOfStream(durationUs);
            }
        } else {
            presentationTimeUs = bufferInfo.presentationTimeUs;

            if (targetUs >= 0) {
                render = presentationTimeUs >= targetUs;
            }

            if (listener != null) {
                ByteBuffer outputBuf = codec.getOutputBuffers()[outputBufferId];
                // The listener is called only when render is already true, so frames before the
                // target never reach shouldRender.
                render = render && listener.shouldRender(this, outputBuf, bufferInfo);
            }

            if (render) {
                renderedTimeUs = presentationTimeUs;
            }

            codec.releaseOutputBuffer(outputBufferId, render);
        }
        // Without a target every consumed buffer counts as progress; with one, only a rendered
        // frame or end of stream does.
        return render || targetUs < 0 || outputEnded;
    }

    /**
     * Whitelisted models configure with the format as is. Otherwise the shorter side grows from
     * 160 by 16 while below 2048, the longer side follows the aspect ratio rounded up to a
     * multiple of 16, and the first size the codec accepts wins. Example: 1920x1080 gives 160 *
     * 1.777 = 284, rounded to 288, so 288x160 is tried first.
     */
    public final boolean configureCodec() {
        if (DeviceWhitelist.isSupportedModel()) {
            codec.configure(format, outputSurface, null, 0);
            codec.start();
            return true;
        }
        boolean succ = false;
        int realW = 0;
        int realH = 0;
        float whRate = width * 1.0f / height;
        // 逐步增大尺寸（16 对齐）直到解码器配置成功
        for (int size = 160; size < 2048; size += 16) {
            if (whRate < 1f) {
                realW = size;
                realH = (int) (size / whRate);
                // Rounds up to the next multiple of 16, as 284 becomes 288.
                if (realH % 16 != 0) {
                    realH = (realH / 16 + 1) * 16;
                }
            } else {
                realH = size;
                realW = (int) (size * whRate);
                if (realW % 16 != 0) {
                    realW = (realW / 16 + 1) * 16;
                }
            }

            // The shared format is overwritten with each tried size, while the width and height
            // fields keep the source size.
            format.setInteger(MediaFormat.KEY_WIDTH, realW);
            format.setInteger(MediaFormat.KEY_HEIGHT, realH);
            try {
                codec.configure(format, outputSurface, null, 0);
                codec.start();
                succ = true;
                break;
            } catch (Exception e) {
                Log.e("", "decoder config: " + e.getMessage());
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    try {
                        // reset returns the codec to its uninitialized state so the next configure
                        // can run; below API 21 no reset is attempted.
                        codec.reset();
                    } catch (Exception ignored) {
                    }
                }
            }
        }
        if (succ) {
            Log.d("", "decoder config success: " + realW + "x" + realH);
        }
        return succ;
    }


    /**
     * Each reference is nulled after release, so repeated calls do nothing.
     */
    public final void releaseSurfaces() {
        if (surfaceTexture != null) {
            surfaceTexture.release();
            surfaceTexture = null;
        }
        if (outputSurface != null) {
            outputSurface.release();
            outputSurface = null;
        }
    }

    /**
     * The extractor moves to the sync sample at or before us, and the codec is flushed to drop
     * work queued from the old position. The first frame after this may be earlier than us, which
     * decodeUntil(us) can skip.
     */
    public synchronized void seekTo(long us) {
        //需要丢弃上一解码队列然后重新开始
        if (codec == null) {
            return;
        }
        try {
            if (extractor != null) {
                extractor.seekTo(us, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
            }
        } catch (IllegalStateException ex) {
            ex.printStackTrace();
        }


        // The flush happens only after some output has been seen.
        if (codec != null && hasOutput) {
            try {
                codec.flush();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        presentationTimeUs = us;
        outputEnded = false;
    }
}
