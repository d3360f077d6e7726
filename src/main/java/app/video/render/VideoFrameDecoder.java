/*
 * Decodes a file's video track into a TextureRenderThread's Surface, then seeks to and holds
 * frames at requested timestamps. The constructor starts the render thread. When that thread is
 * ready, startDecoding runs openDecoder on a ThreadUtils worker, which configures MediaCodec and
 * enters decodeLoop. requestFrame records a target time and flags, then posts wakeDecoder to the
 * render thread so that it notifies lock. decodeLoop feeds samples, drops output until it is near
 * the target, renders that frame and waits. onFrameAvailable, on the render thread, latches the
 * frame into the filtered texture and calls FrameListener. The caller, worker and render threads
 * share the flags and times.
 */
package app.video.render;

import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.opengl.EGLContext;
import android.text.TextUtils;

import com.weltetec.xt.effect.manager.EffectManager;

import app.filter.DeviceWhitelist;
import app.util.Mp4Merger;
import app.util.ThreadUtils;

import java.nio.ByteBuffer;

public class VideoFrameDecoder implements SurfaceTexture.OnFrameAvailableListener {
    public String path;
    public TextureRenderThread renderThread;


    public MediaExtractor extractor;
    public MediaCodec decoder;

    public int videoWidth;
    public int videoHeight;
    public int videoFrameRate;
    public long durationUs;

    /**
     * The time decodeLoop decodes toward. A negative value becomes half the duration, and a value
     * past the duration wraps.
     */
    public long targetTimeUs;
    public final Object lock = new Object();
    public boolean stopped;

    /**
     * Timestamp of the last output before end of stream, -1 until the first one. Both isNearTime
     * and isFarFromTime compare against it.
     */
    public long lastPresentationTimeUs = -1;
    /**
     * A default of about 24 fps. openDecoder replaces it with 1000000 / frame rate, so 30 fps
     * gives 33333.
     */
    public long frameIntervalUs = 41666;
    /**
     * Passed to lock.wait in milliseconds, which gives a 10 ms pause.
     */
    public final long frameWaitUs = 10 * 1000;
    public final long maxJumpUs = 2 * 1000 * 1000;

    public FrameListener frameListener;

    /**
     * Makes the next frame onFrameAvailable handles call the listener.
     */
    public boolean renderRequested;
    /**
     * Also asks for the listener on the next frame, and is checked before renderRequested.
     */
    public boolean pendingStill;
    /**
     * Makes onFrameAvailable consume the next frame without calling the listener.
     */
    public boolean forceOutput;
    /**
     * Set by requestFrame and cleared when decodeLoop renders a frame and waits; while it is set,
     * only one-frame requests are accepted.
     */
    public boolean requestActive;
    public boolean seekRequested;

    /**
     * decodeLoop seeks only after this becomes true, once the codec has produced output.
     */
    public boolean outputReceived;
    public long firstFrameTimeUs = -1;

    public VideoFrameDecoder(EGLContext sharedContext, String path) {
        this.path = path;
        renderThread = new TextureRenderThread(sharedContext);
        renderThread.setFrameListener(this);
        renderThread.setReadyListener(this::startDecoding);
    }

    /**
     * Runs on the render thread. It can take lock only while decodeLoop is inside lock.wait, so it
     * blocks that thread until then.
     */
    private void wakeDecoder() {
        synchronized (lock) {
            lock.notify();
        }
    }

    /**
     * Runs on the worker thread and stays inside decodeLoop until stop. An empty path skips
     * setDataSource, and any exception here is caught and printed.
     */
    private void openDecoder() {
        extractor = new MediaExtractor();
        try {
            if (!TextUtils.isEmpty(path)) {
                extractor.setDataSource(path);
            }

            int trackIndex = Mp4Merger.findVideoTrack(extractor);
            extractor.selectTrack(trackIndex);
            MediaFormat format = extractor.getTrackFormat(trackIndex);
            String mime = format.getString(MediaFormat.KEY_MIME);
            if (format.containsKey(MediaFormat.KEY_FRAME_RATE)) {
                videoFrameRate = format.getInteger(MediaFormat.KEY_FRAME_RATE);
            }
            // With no frame rate in the format, videoFrameRate stays 0 and frameIntervalUs keeps
            // its default.
            if (videoFrameRate > 0) {
                frameIntervalUs = 1000000 / videoFrameRate;
            }
            if (format.containsKey(MediaFormat.KEY_DURATION)) {
                durationUs = format.getLong(MediaFormat.KEY_DURATION);
            }
            decoder = MediaCodec.createDecoderByType(mime);
            configureDecoder(format);

            decodeLoop();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void releaseRenderThread() {
        renderThread.release();
    }

    /**
     * The notify runs on the render thread, so the caller never blocks on lock while decodeLoop
     * holds it.
     */
    public final void notifyRender() {
        if (renderThread != null) {
            renderThread.post(this::wakeDecoder);
        }
    }

    public int getHeight() {
        return videoHeight;
    }

    public int getWidth() {
        return videoWidth;
    }

    public int getTextureId() {
        if (renderThread != null) {
            return renderThread.getFilteredTexture();
        }
        return -1;
    }

    /**
     * Runs as the render thread's ready callback. It moves decodeLoop onto a worker because that
     * loop blocks, and the render thread must stay free to handle onFrameAvailable.
     */
    public void startDecoding() {
        ThreadUtils.execute(this::openDecoder);
    }

    /**
     * True when the last decoded timestamp is at or after timeUs by at most 2.5 intervals. At 30
     * fps the window is 83332.5 µs, so a last timestamp of 1,080,000 is near 1,000,000 but not
     * near 900,000. A negative timeUs is never near.
     */
    public final boolean isNearTime(long timeUs) {
        return timeUs >= 0 && lastPresentationTimeUs >= timeUs && lastPresentationTimeUs - timeUs <= frameIntervalUs * 2.5;
    }
    /**
     * False before any output. Otherwise true when the last frame is more than 2.5 intervals past
     * timeUs, or more than 2 s from it either way. From a last frame at 1 s, a 4 s target counts
     * as far and leads to a seek, while a 2 s target is decoded forward.
     */
    public final boolean isFarFromTime(long timeUs) {
        return lastPresentationTimeUs >= 0 && (lastPresentationTimeUs - timeUs > frameIntervalUs * 2.5f || Math.abs(lastPresentationTimeUs - timeUs) > 2000000);
    }

    /**
     * Taking lock here waits for decodeLoop to reach a wait. The notify lets the loop see stopped,
     * exit and release the codec, and release of the render thread is posted to run on that
     * thread.
     */
    public void stop() {
        try {
            stopped = true;
            if (renderThread != null) {
                synchronized (lock) {
                    lock.notify();
                    renderThread.post(this::releaseRenderThread);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Called by decodeLoop on exit, on the same worker thread that uses the codec.
     */
    public final void releaseCodec() {
        if (decoder != null) {
            decoder.stop();
            decoder.release();
            decoder = null;
        }
        if (extractor != null) {
            extractor.release();
            extractor = null;
        }
    }

    @Override
    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
        try {
            //这里调用解码器,releaseOutputBuffer后,立即收到回调
            surfaceTexture.updateTexImage();
            surfaceTexture.getTransformMatrix(renderThread.transformMatrix);
            renderThread.resize(videoWidth, videoHeight);
            // A forced frame is drawn into the texture but not reported, and decodeLoop moves on
            // to the next frame after its short wait.
            if (forceOutput) {
                forceOutput = false;
                return;
            }

            // When both flags are set, one call clears only pendingStill, and renderRequested
            // fires on a later frame.
            if (frameListener != null && pendingStill) {
                pendingStill = false;
                frameListener.onFrame();
                return;
            }

            if (frameListener != null && renderRequested) {
                renderRequested = false;
                frameListener.onFrame();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void requestFrame(long timeUs, EffectManager.EffectMode effectMode, boolean requestRenderFrame, boolean requestPlayOneFrame) {
        // A new request is ignored while one is active, unless it asks for one frame.
        if (requestActive && !requestPlayOneFrame) {
            //忽略本次请求
            return;
        }

        // Wraps past the end: with a 10 s duration, 23 s becomes 3 s. An unknown duration of 0
        // skips wrapping.
        if (timeUs > 0 && timeUs > durationUs && durationUs > 0) {
            timeUs = timeUs % durationUs;
        }
        // A render or one-frame request re-reports the current texture at once when no listener
        // call is pending; otherwise it falls through and is re-armed below.
        if (isNearTime(timeUs)) {
            //解析过的时间
            //如果请求渲染帧或者一帧,则直接将解析过的帧发送到渲染过程
            if (requestRenderFrame || requestPlayOneFrame) {
                if (frameListener != null && !pendingStill && !renderRequested) {
                    frameListener.onFrame();
                    return;
                }
            } else {
                //当前新时间比较接近还未解析到的时间
                return;
            }
        }
        renderRequested = requestRenderFrame;
        pendingStill = requestPlayOneFrame;
        // In IMAGE mode or on a render request, the first frame near the target is consumed, and
        // the listener fires on the frame after it.
        if (effectMode == EffectManager.EffectMode.IMAGE || requestRenderFrame) {
            forceOutput = true;
        }
        requestActive = true;
        // Far targets set seekRequested, and near ones are reached by decoding forward. decodeLoop
        // performs the seek.
        if (isFarFromTime(timeUs)) {
            //需要seek
            if (!seekRequested) {
                seekRequested = true;
            }
        }

        // The target is stored before the notify, so the woken loop decodes toward the new time.
        targetTimeUs = timeUs;
        notifyRender();
    }

    /**
     * Records the dimensions. On supported models it configures at the native size straight onto
     * the render Surface.
     */
    public final void configureDecoder(MediaFormat format) {
        int width = 0;
        int height = 0;
        if (format.containsKey(MediaFormat.KEY_WIDTH)) {
            width = format.getInteger(MediaFormat.KEY_WIDTH);
            videoWidth = width;
        }
        if (format.containsKey(MediaFormat.KEY_HEIGHT)) {
            height = format.getInteger(MediaFormat.KEY_HEIGHT);
            videoHeight = height;
        }

        if (DeviceWhitelist.isSupportedModel()){
            decoder.configure(format, renderThread.surface, null, 0);
            return;
        }

        //从较小的尺寸开始,按16对齐逐步增大,直到解码器配置成功
        int initSize = 160;
        // A missing width or height leaves that side 0, which makes initSize 0.
        initSize = Math.min(initSize, Math.min(width, height));
        boolean isH = height > width;

        // i sets the shorter side. The longer side is scaled by the aspect ratio and rounded up to
        // a multiple of 16, and sizes are tried until one configures or i reaches 2000.
        for (int i = initSize; i < 2000; i += 16) {
            int tempWidth;
            int tempHeight;
            if (isH) {
                int tempSize = i;
                tempHeight = (int) (tempSize * ((float) height / (float) width));
                if (tempHeight % 16 != 0) {
                    tempHeight = (tempHeight / 16 + 1) * 16;
                }
                tempWidth = tempSize;
                format.setInteger(MediaFormat.KEY_WIDTH, tempWidth);
                format.setInteger(MediaFormat.KEY_HEIGHT, tempHeight);
            } else {
                int tempSize = i;
                // For 1920×1080 at i = 160: 160 × 1.777… gives 284, which rounds up to 288, so
                // 288×160 is tried first.
                tempWidth = (int) (tempSize * ((float) width / (float) height));
                if (tempWidth % 16 != 0) {
                    tempWidth = (tempWidth / 16 + 1) * 16;
                }
                tempHeight = tempSize;
                format.setInteger(MediaFormat.KEY_WIDTH, tempWidth);
                format.setInteger(MediaFormat.KEY_HEIGHT, tempHeight);
            }

            try {
                // setInteger changes format in place, so the size that succeeds stays in format.
                decoder.configure(format, renderThread.surface, null, 0);
                break;
            } catch (Exception e) {
                //配置失败,尝试下一个尺寸
            }
        }
    }

    public void setFrameListener(FrameListener listener) {
        this.frameListener = listener;
    }


    /**
     * Runs on the worker thread until stopped. Each pass handles a pending seek, feeds at most one
     * input sample, then handles at most one output buffer.
     */
    public final void decodeLoop() {
        try {
            //开始解码
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            boolean isInputEnd = false;
            decoder.start();
            Thread.sleep(100);
            // The loop holds the lock the whole time and gives it up only inside lock.wait(). So
            // stop() and wakeDecoder block until the decoder waits after a shown frame.
            synchronized (lock) {
                outer:
                while (!stopped) {
                    //重新解码
                    if (seekRequested && outputReceived) {
                        // Seeks wait until the first output has arrived. If the stream's first
                        // frame is at 0 and this is not a one-frame request, the frame shown after
                        // the seek is consumed.
                        seekRequested = false;
                        if (!pendingStill && firstFrameTimeUs == 0) {
                            forceOutput = true;
                        }
                        // Seeks to the sync frame at or before the target. flush drops queued
                        // buffers, and resetting isInputEnd resumes input.
                        extractor.seekTo(targetTimeUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
                        decoder.flush();
                        isInputEnd = false;
                        continue;
                    }

                    //开始解码
                    if (!isInputEnd) {
                        // Waits up to 10 ms for a free input buffer; a negative index skips input
                        // for this pass.
                        int bufferIndex = decoder.dequeueInputBuffer(10000);
                        if (bufferIndex > -1) {
                            ByteBuffer buffer = decoder.getInputBuffer(bufferIndex);
                            int length = extractor.readSampleData(buffer, 0);
                            if (length >= 0) {
                                long presentationTimeUs = extractor.getSampleTime();
                                decoder.queueInputBuffer(bufferIndex, 0, length, presentationTimeUs, 0);
                                extractor.advance();
                            } else {
                                // Once no samples are left, an empty buffer flagged as end of
                                // stream is queued.
                                decoder.queueInputBuffer(bufferIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                                isInputEnd = true;
                            }
                        }
                    }
                    //取解码输出
                    int outIndex = decoder.dequeueOutputBuffer(info, 10000);
                    // Format, buffer and try-again codes are ignored, and the loop just polls
                    // again.
                    switch (outIndex) {
                        case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
                            break;
                        case MediaCodec.INFO_TRY_AGAIN_LATER:
                            break;
                        case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
                            break;
                        default:
                            if (outIndex >= 0) {
                                markOutputReceived();
                                if (firstFrameTimeUs == -1) {
                                    firstFrameTimeUs = info.presentationTimeUs;
                                }
                                if (targetTimeUs < 0 && durationUs > 0) {
                                    targetTimeUs = durationUs / 2;
                                }
                                if (targetTimeUs > durationUs) {
                                    targetTimeUs = targetTimeUs % durationUs;
                                }
                                // At end of stream the real length becomes the last frame's
                                // timestamp, the target is clamped to it, and decoding rewinds to
                                // 0. A reported 10,000,000 with a last frame at 9,966,666 turns a
                                // 9,990,000 target into 9,966,666.
                                if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                                    //解码结束
                                    targetTimeUs = Math.min(targetTimeUs, lastPresentationTimeUs);
                                    durationUs = lastPresentationTimeUs;
                                    extractor.seekTo(0, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
                                    decoder.flush();
                                    isInputEnd = false;
                                    continue outer;
                                }
                                lastPresentationTimeUs = info.presentationTimeUs;
                                // Frames not near the target are dropped without rendering, so
                                // decoding keeps moving toward the target.
                                if (!isNearTime(targetTimeUs)) {
                                    decoder.releaseOutputBuffer(outIndex, false);
                                    continue;
                                }

                                // The first frame near the target is rendered, then the lock is
                                // given up for 10 ms so the render thread can run.
                                // onFrameAvailable swallows it, and the listener fires on a later
                                // frame.
                                if (forceOutput) {
                                    decoder.releaseOutputBuffer(outIndex, true);
                                    lock.wait(frameWaitUs / 1000);
                                    continue;
                                }

                                // Renders the frame, accepts new requests again, and then waits
                                // until wakeDecoder or stop calls notify.
                                decoder.releaseOutputBuffer(outIndex, true);
                                requestActive = false;

                                lock.wait();
                            }
                    }
                }
                // Reached only after stop, with lock still held.
                releaseCodec();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Never reset, so once one output buffer has arrived, every later seek goes ahead.
     */
    public final void markOutputReceived() {
        outputReceived = true;
    }

    public interface FrameListener {
        void onFrame();
    }


}
