/*
 * Records PCM with AudioRecord on a background thread and feeds it to the inherited AAC encoder.
 * start() first lets the base encode thread run and then launches RecordLoop. RecordLoop opens the
 * first audio source that initializes, reads 4,096-byte chunks and passes each to encodeBuffer
 * with a getElapsedUs timestamp until input ends, then stops and releases the recorder.
 */
package app.overlay.codec;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Process;
import android.util.Log;

import app.encode.EncoderConfig;
import app.util.ThreadUtils;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public class AudioRecordEncoder extends AacEncoder {

    /**
     * RecordLoop tries these in this order; the first that yields an initialized AudioRecord is
     * used.
     */
    public static final int[] audioSources = new int[]{
            MediaRecorder.AudioSource.MIC,
            MediaRecorder.AudioSource.DEFAULT,
            MediaRecorder.AudioSource.CAMCORDER,
            MediaRecorder.AudioSource.VOICE_COMMUNICATION,
            MediaRecorder.AudioSource.VOICE_RECOGNITION
    };

    public AudioRecordEncoder(EncoderConfig config) throws Exception {
        super(config);
    }

    public static int[] getAudioSources() {
        return audioSources;
    }

    @Override
    public void stop() {
        super.stop();
    }

    @Override
    public void start() {
        // super.start() sets encoding and resets the clock before any audio is read, so the first
        // chunk's timestamp is near 0.
        super.start();
        ThreadUtils.runInBackground(new RecordLoop());
    }

    public class RecordLoop implements Runnable {

        @Override
        public void run() {
            Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);

            final int sampleRate = 44100, channelConfig = AudioFormat.CHANNEL_IN_STEREO, encoding = AudioFormat.ENCODING_PCM_16BIT;
            int bufferSize = 1024 * 100;
            int minSize = AudioRecord.getMinBufferSize(sampleRate, channelConfig, encoding);
            if (bufferSize < minSize) {
                // When the platform minimum exceeds 100 KiB, it is rounded up to the next 1,024
                // boundary and doubled: a minimum of 150,000 gives (146 + 1) × 1,024 × 2 = 301,056
                // bytes.
                bufferSize = ((minSize / 1024) + 1) * 1024 * 2;
            }

            // Use the first audio source that initializes.
            AudioRecord recorder = null;
            for (int audioSource : getAudioSources()) {
                try {
                    recorder = new AudioRecord(audioSource, sampleRate, channelConfig, encoding, bufferSize);
                    // A constructor that does not throw can still leave the recorder
                    // uninitialized, so its state is checked as well.
                    if (recorder.getState() != AudioRecord.STATE_INITIALIZED) {
                        recorder = null;
                    }
                } catch (final Exception e) {
                    recorder = null;
                }
                if (recorder != null) break;
            }

            if (recorder == null) {
                Log.e("AudioRecordEncoder", "failed to initialize AudioRecord");
                return;
            }

            try {
                final ByteBuffer buffer = ByteBuffer.allocateDirect(4096);
                try {
                    recorder.startRecording();
                    for (; !stopped; ) {
                        for (; !inputEnded; ) {
                            ((Buffer) buffer).clear();
                            int readBytes = recorder.read(buffer, 4096);
                            // Zero or negative results, which are AudioRecord error codes, carry
                            // no audio and are skipped.
                            if (readBytes <= 0) continue;
                            ((Buffer) buffer).position(readBytes);
                            ((Buffer) buffer).flip();
                            try {
                                encodeBuffer(buffer, readBytes, getElapsedUs());
                            } catch (final Exception e) {
                                e.printStackTrace();
                            }
                        }
                        if (canAcceptInput()) {
                            synchronized (outputLock) {
                                try {
                                    outputLock.wait();
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                } finally {
                    // stop runs before release, and release runs even if stop throws.
                    recorder.stop();
                }
            } finally {
                recorder.release();
            }
        }
    }
}
