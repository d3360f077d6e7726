/*
 * Plays raw 16-bit stereo PCM at 44100 Hz through a streaming AudioTrack. Callers must start
 * playback before writing, because write drops data unless the track is playing. stop pauses and
 * discards queued audio. After release, start, stop, write and release do nothing, and isReady is
 * false.
 */
package app.filter.audio;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

public class AudioTrackPlayer {

    public AudioTrack audioTrack;

    public float volume;

    public AudioTrackPlayer() throws Exception {
        // The smallest buffer the device allows for this format becomes the stream buffer size.
        int minBufferSize = AudioTrack.getMinBufferSize(44100, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT);
        audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC,
                44100,
                AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT, minBufferSize,
                AudioTrack.MODE_STREAM);
        audioTrack.setStereoVolume(1.0f, 1.0f);
        volume = 1.0f;
    }


    /**
     * Construction can leave the track uninitialized, so check this before starting.
     */
    public boolean isReady() {
        return audioTrack != null && audioTrack.getState() == AudioTrack.STATE_INITIALIZED;
    }

    public void start() {
        if (audioTrack != null && audioTrack.getPlayState() != AudioTrack.PLAYSTATE_PLAYING) {
            try {
                // Flushing first drops any audio still queued from before a stop.
                audioTrack.flush();
                audioTrack.play();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void release() {
        if (audioTrack != null) {
            try {
                audioTrack.stop();
            } catch (Exception e) {
                e.printStackTrace();
            }
            audioTrack.release();
            audioTrack = null;
        }
    }

    public void stop() {
        if (audioTrack == null || audioTrack.getPlayState() != AudioTrack.PLAYSTATE_PLAYING) {
            return;
        }
        try {
            audioTrack.stop();
            audioTrack.flush();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void write(byte[] data) {
        try {
            if (audioTrack != null && audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
                // In stream mode this blocks until all bytes are queued.
                audioTrack.write(data, 0, data.length);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
