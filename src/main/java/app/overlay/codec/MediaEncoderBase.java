/*
 * Runs the output side of a MediaCodec encoder on one background thread and reports results to an
 * EncoderListener. The constructor starts encodeTask and waits up to 100 ms for its signal on
 * outputLock. start() then sets encoding, and each notifyInput from a subclass wakes the thread to
 * drain finished output. After stop() ends input, the thread drains, queues end of stream, drains
 * again with a longer timeout, calls onEncoderFinished and releases the codec.
 */
package app.overlay.codec;

import android.media.MediaCodec;
import android.media.MediaFormat;

import com.weltetec.xt.media.MediaType;

import app.util.ThreadUtils;

import java.nio.ByteBuffer;

public class MediaEncoderBase {

    public EncoderListener listener;
    public MediaType mediaType;

    /**
     * stopped ends the encode thread and inputEnded ends the current input phase; stop() sets
     * both.
     */
    public volatile boolean stopped, inputEnded;
    public volatile boolean threadRunning, encoding;
    public final Object outputLock = new Object(), inputLock = new Object();

    public MediaCodec codec;
    public MediaCodec.BufferInfo bufferInfo;
    /**
     * Holds the value returned by the listener's onOutputFormatChanged, starting at -1.
     */
    public int trackIndex = -1;
    /**
     * Presentation time of the last buffer handed to the listener; the audio end-of-stream buffer
     * is stamped 1,000 µs after it.
     */
    public long lastPtsUs = -1;
    public long startTimeNs = -1;

    public MediaEncoderBase(EncoderListener listener, MediaType mediaType) {
        this.listener = listener;
        this.mediaType = mediaType;
        bufferInfo = new MediaCodec.BufferInfo();
        ThreadUtils.runInBackground(encodeTask);
        // Give the encode thread a moment to start.
        synchronized (outputLock) {
            try {
                outputLock.wait(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    public final Runnable encodeTask = new Runnable() {
        @Override
        public void run() {
            synchronized (outputLock) {
                stopped = false;
                inputEnded = false;
                threadRunning = true;
                outputLock.notifyAll();
            }
            while (!stopped) {
                synchronized (outputLock) {
                    try {
                        // Sleeps until start() or stop() notifies outputLock, unless one came
                        // already (between the block above and this one).
                        if (!encoding && !stopped) outputLock.wait();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                if (stopped) break;
                try {
                    for (; !inputEnded; ) {
                        synchronized (inputLock) {
                            try {
                                // The inputEnded check runs under inputLock, and stop() sets
                                // inputEnded under the same lock, so the thread cannot go to sleep
                                // after the last notify.
                                if (!inputEnded) inputLock.wait();
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                        drainOutput(10000);
                    }
                    // After input ends, this flushes what is ready, queues end of stream, then
                    // waits up to 100,000 µs per dequeue for the end-of-stream buffer.
                    drainOutput(10000);
                    sendEndOfStream();
                    drainOutput(100000);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Clearing encoding stops drainOutput; the outer loop then waits for another
                // start() or exits on stop().
                encoding = false;
                if (listener != null) {
                    listener.onEncoderFinished(MediaEncoderBase.this);
                }
            }
            threadRunning = false;
            release();
        }
    };

    public boolean canAcceptInput() {
        return !stopped && !inputEnded;
    }

    public final void drainOutput(int timeoutUs) {
        if (listener == null) return;
        ByteBuffer[] outputBuffers = codec.getOutputBuffers();
        // Leaves on INFO_TRY_AGAIN_LATER, meaning nothing was ready within timeoutUs, or after the
        // end-of-stream buffer; format changes and buffer-set changes loop again.
        while (isEncodingActive()) {
            int status = codec.dequeueOutputBuffer(bufferInfo, timeoutUs);
            if (status == MediaCodec.INFO_TRY_AGAIN_LATER) {
                break;
            } else if (status == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                outputBuffers = codec.getOutputBuffers();
            } else if (status == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                MediaFormat format = codec.getOutputFormat();
                trackIndex = listener.onOutputFormatChanged(this, format);
            } else if (status < 0) {
            } else {
                ByteBuffer buffer = outputBuffers[status];
                if (buffer == null) {
                    throw new RuntimeException("encoderOutputBuffer " + status + " was null");
                }
                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                    // Codec config data is released without being passed to onEncodedBuffer.
                    bufferInfo.size = 0;
                }
                if (bufferInfo.size != 0) {
                    // Negative timestamps are clamped to 0 before being recorded in lastPtsUs.
                    if (bufferInfo.presentationTimeUs < 0) {
                        bufferInfo.presentationTimeUs = 0;
                    }
                    lastPtsUs = bufferInfo.presentationTimeUs;
                    listener.onEncodedBuffer(this, buffer, bufferInfo);
                }
                // The buffer is released only after the listener returns, so the listener must be
                // done with it by then.
                codec.releaseOutputBuffer(status, false);
                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    break;
                }
            }
        }
    }

    public void stop() {
        synchronized (outputLock) {
            stopped = true;
            synchronized (inputLock) {
                inputEnded = true;
                inputLock.notifyAll();
            }
            outputLock.notifyAll();
        }
    }

    public MediaType getMediaType() {
        return mediaType;
    }

    /**
     * Microseconds since the first call after start(): that first call returns 0, and a call
     * 2,500,000 ns later returns 2,500.
     */
    public long getElapsedUs() {
        long nanos = System.nanoTime();
        if (startTimeNs == -1) {
            startTimeNs = nanos;
        }
        return (nanos - startTimeNs) / 1000;
    }

    public boolean isEncodingActive() {
        return threadRunning && encoding;
    }

    public void notifyInput() {
        synchronized (inputLock) {
            inputLock.notifyAll();
        }
    }

    public synchronized void release() {
        if (codec != null) {
            try {
                codec.release();
                codec = null;
            } catch (Exception e) {
            }
        }
        bufferInfo = null;
    }

    public void start() {
        synchronized (outputLock) {
            encoding = true;
            outputLock.notifyAll();
            // Resetting the clock makes getElapsedUs restart at 0 on every start.
            startTimeNs = -1;
        }
    }

    public final void sendEndOfStream() {
        // Video input comes from a surface, so end of stream is signalled on the codec; audio
        // instead queues an empty input buffer carrying the end-of-stream flag.
        if (mediaType == MediaType.VIDEO) {
            codec.signalEndOfInputStream();
        } else if (mediaType == MediaType.AUDIO) {
            int index = codec.dequeueInputBuffer(10000);
            codec.queueInputBuffer(index, 0, 0, 1000 + lastPtsUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
        }
    }

    public interface EncoderListener {
        int onOutputFormatChanged(MediaEncoderBase encoder, MediaFormat format);

        void onEncodedBuffer(MediaEncoderBase encoder, ByteBuffer buffer, MediaCodec.BufferInfo bufferInfo);

        void onEncoderFinished(MediaEncoderBase encoder);
    }
}
