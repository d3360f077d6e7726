/*
 * Encodes 16-bit stereo PCM at 44.1 kHz into AAC-LC through a MediaCodec encoder. The constructor
 * configures and starts the codec, so chunks can be queued as soon as the object exists. Each
 * chunk is copied into a free input buffer, queued with its timestamp, and then notifyInput wakes
 * the base class's drain thread.
 */
package app.overlay.codec;

import android.media.AudioFormat;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.os.Build;
import android.util.Log;

import com.weltetec.xt.media.MediaType;

import java.io.UnsupportedEncodingException;
import java.nio.Buffer;
import java.nio.ByteBuffer;

public class AacEncoder extends MediaEncoderBase {

    public AacEncoder(EncoderListener listener) throws Exception {
        super(listener, MediaType.AUDIO);
        configureCodec();
    }

    public final void configureCodec() throws Exception {
        String mime = "audio/mp4a-latm";
        MediaCodecInfo codecInfo = findEncoderFor(mime);
        // findEncoderFor only checks that some encoder exists here; createEncoderByType below
        // makes its own choice for the same MIME type.
        if (codecInfo == null) throw new UnsupportedEncodingException("mime unsupported: " + mime);

        MediaFormat format = MediaFormat.createAudioFormat(mime, 44100, 2);
        format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        format.setInteger(MediaFormat.KEY_CHANNEL_MASK, AudioFormat.CHANNEL_IN_STEREO);
        format.setInteger(MediaFormat.KEY_BIT_RATE, 192000);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            format.setInteger(MediaFormat.KEY_PCM_ENCODING, AudioFormat.ENCODING_PCM_16BIT);
        }
        format.setInteger(MediaFormat.KEY_CHANNEL_COUNT, 2);
        // Each queued chunk must fit in one input buffer, and this asks for 102,400 bytes per
        // buffer.
        format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 1024 * 100);

        codec = MediaCodec.createEncoderByType(mime);
        codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        codec.start();
    }

    /**
     * Copies the remaining bytes of buffer into a free input buffer, advancing buffer's position,
     * and queues size bytes with ptsUs. It returns without queuing when stopped, after input has
     * ended, or when no input buffer frees up within 10,000 µs.
     */
    public void encodeBuffer(ByteBuffer buffer, int size, long ptsUs) throws Exception {
        if (!canAcceptInput()) return;
        final int index = codec.dequeueInputBuffer(10000);
        if (index < 0) return;
        ByteBuffer input = codec.getInputBuffers()[index];
        ((Buffer) input).clear();
        if (buffer != null) {
            input.put(buffer);
        }
        codec.queueInputBuffer(index, 0, size, ptsUs, 0);
        notifyInput();
    }

    /**
     * Same path as encodeBuffer for a byte array, but a dropped frame is reported by returning
     * false; the whole array is copied while only len bytes are queued.
     */
    public boolean enqueueRaw(byte[] src, int len, long ptsUs) throws Exception {
        if (!canAcceptInput()) return false;
        final int index = codec.dequeueInputBuffer(10000);
        if (index < 0) {
            Log.e(getClass().getSimpleName(), "enqueueRawData: frame dropping " + ptsUs);
            return false;
        }
        ByteBuffer input = codec.getInputBuffers()[index];
        ((Buffer) input).clear();
        if (src != null) {
            input.put(src);
        }
        codec.queueInputBuffer(index, 0, len, ptsUs, 0);
        notifyInput();
        return true;
    }

    /**
     * Returns the last encoder in MediaCodecList that lists the MIME type, compared
     * case-insensitively, or null when none does. The break leaves only the inner loop, so later
     * matches overwrite earlier ones.
     */
    public final MediaCodecInfo findEncoderFor(String mime) {
        MediaCodecInfo info = null;
        int count = MediaCodecList.getCodecCount();
        for (int i = 0; i < count; i++) {
            MediaCodecInfo codecInfo = MediaCodecList.getCodecInfoAt(i);
            if (!codecInfo.isEncoder()) continue;
            String[] types = codecInfo.getSupportedTypes();
            for (String type : types) {
                if (type.equalsIgnoreCase(mime)) {
                    info = codecInfo;
                    break;
                }
            }
        }
        return info;
    }
}
