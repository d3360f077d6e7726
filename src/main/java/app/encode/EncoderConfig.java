package app.encode;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import app.overlay.codec.AacEncoder;
import app.overlay.codec.MediaEncoderBase;
import app.overlay.codec.VideoEncoder;

import java.io.File;
import java.nio.ByteBuffer;

/**
 * The output of an export: an MP4 muxer and the encoders that feed it. The muxer starts once every
 * encoder has reported its output format, and stops once every encoder has finished; the video
 * encoder's frame callback then hears that the file is complete.
 */
public class EncoderConfig implements MediaEncoderBase.EncoderListener {

    public final MediaMuxer muxer;
    public final String outputPath;
    public ParcelFileDescriptor outputDescriptor;
    public VideoEncoder videoEncoder;
    public AacEncoder audioEncoder;
    public int encoderCount;
    public int trackCount;
    public int finishedCount;
    public volatile boolean muxerStarted;
    public volatile boolean released;
    public boolean saved;

    public EncoderConfig(MediaMuxer muxer, String outputPath) {
        this.muxer = muxer;
        this.outputPath = outputPath;
    }

    public static EncoderConfig fromPath(String path) throws Exception {
        return new EncoderConfig(new MediaMuxer(path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4), path);
    }

    public static EncoderConfig fromUri(Context context, Uri uri) throws Exception {
        ParcelFileDescriptor fd = context.getContentResolver().openFileDescriptor(uri, "rw");
        EncoderConfig config = new EncoderConfig(
                new MediaMuxer(fd.getFileDescriptor(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4), null);
        config.outputDescriptor = fd;
        return config;
    }

    /**
     * The encoders start encoding now; audio may be null.
     */
    public void attachEncoders(VideoEncoder video, AacEncoder audio) {
        videoEncoder = video;
        audioEncoder = audio;
        encoderCount = audio == null ? 1 : 2;
        video.start();
        if (audio != null) {
            audio.start();
        }
    }

    /**
     * Whether the muxer runs already. An export sets it to false before the first track arrives,
     * so the muxer starts only when every encoder has its track.
     */
    public synchronized void setMuxerActive(boolean active) {
        if (!active && !muxerStarted) {
            trackCount = 0;
        }
    }

    public VideoEncoder getVideoEncoder() {
        return videoEncoder;
    }

    public AacEncoder getAudioEncoder() {
        return audioEncoder;
    }

    /**
     * A frame was submitted to the video encoder's surface: its output is collected.
     */
    public void drain() {
        if (videoEncoder != null) {
            videoEncoder.notifyInput();
        }
    }

    /**
     * Ends the export. full: the input is complete and the file is kept; otherwise the encoders are
     * dropped and a partial file is deleted.
     */
    public void stop(boolean full) {
        saved = full;
        if (videoEncoder != null) {
            videoEncoder.stop();
        }
        if (audioEncoder != null) {
            audioEncoder.stop();
        }
        if (!full) {
            releaseMuxer();
        }
        // A full stop returns once the encoders have finished the file and told the callback.
        synchronized (this) {
            while (!released) {
                try {
                    wait(100);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
    }

    @Override
    public synchronized int onOutputFormatChanged(MediaEncoderBase encoder, MediaFormat format) {
        if (muxerStarted || released) {
            return -1;
        }
        int track = muxer.addTrack(format);
        trackCount++;
        if (trackCount == encoderCount) {
            muxer.start();
            muxerStarted = true;
            notifyAll();
        }
        return track;
    }

    @Override
    public void onEncodedBuffer(MediaEncoderBase encoder, ByteBuffer buffer, MediaCodec.BufferInfo bufferInfo) {
        synchronized (this) {
            // A track's samples wait until the other track is known and the muxer runs.
            while (!muxerStarted && !released) {
                try {
                    wait(100);
                } catch (InterruptedException e) {
                    return;
                }
            }
            if (released || encoder.trackIndex < 0) {
                return;
            }
            muxer.writeSampleData(encoder.trackIndex, buffer, bufferInfo);
        }
    }

    @Override
    public synchronized void onEncoderFinished(MediaEncoderBase encoder) {
        finishedCount++;
        if (finishedCount >= encoderCount) {
            releaseMuxer();
            if (saved && videoEncoder != null) {
                videoEncoder.notifyFrameDone(outputPath);
            }
        }
    }

    public synchronized void releaseMuxer() {
        if (released) {
            return;
        }
        released = true;
        notifyAll();
        try {
            if (muxerStarted) {
                muxer.stop();
            }
            muxer.release();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (outputDescriptor != null) {
            try {
                outputDescriptor.close();
            } catch (Exception ignored) {
            }
        }
        if (!saved && outputPath != null) {
            new File(outputPath).delete();
        }
    }
}
