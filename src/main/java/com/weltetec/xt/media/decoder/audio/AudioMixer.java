/*
 * Wraps a native audio mixer whose handle is the nativePtr field inherited from NativeObject, with
 * nativeInit and nativeDestroy implementing its create and release hooks. Sounds are added,
 * updated or removed by index, then preparePlay sets the playback position and readFrame returns
 * PCM bytes for a given time. Every synchronized method reads nativePtr and, while it is zero,
 * skips the native call and returns -1, 0, null or nothing. Times arrive in microseconds and are
 * passed to native code as double seconds.
 */
package com.weltetec.xt.media.decoder.audio;

public class AudioMixer extends NativeObject {
    @Override
    public native long nativeInit();

    @Override
    public native void nativeDestroy(long pointer);

    private native int nativeAddSound(long pointer, int index, String path,
                                      double in, double out,
                                      double ss,
                                      float volume, float fadeVolume,
                                      long startFrame, long endFrame,
                                      boolean shouldLoop);

    private native void nativeUpdateSound(long pointer, int index,
                                          double in, double out,
                                          double ss,
                                          float volume, float fadeVolume,
                                          long startFrame, long endFrame,
                                          boolean shouldLoop);

    private native void nativePreparePlay(long pointer, double time);

    private native byte[] nativeReadFrame(long pointer, double time);

    private native void nativeDeleteSound(long pointer, int index);

    private native int nativeGetAudioCount(long pointer);


    /**
     * 添加声音，时间以微秒传入
     *
     * @return 索引，未初始化时返回 -1
     */
    public synchronized int addSound(SoundInfo soundInfo) {
        if (nativePtr == 0L) {
            return -1;
        }
        // Microseconds become seconds before crossing to native code, so inUs 2_500_000 becomes
        // 2.5. The returned index is whatever nativeAddSound reports.
        return nativeAddSound(
                nativePtr, soundInfo.index, soundInfo.path,
                (double) soundInfo.inUs / 1_000_000, (double) soundInfo.outUs / 1_000_000,
                (double) soundInfo.ssUs / 1_000_000,
                soundInfo.volume, soundInfo.fadeVolume,
                soundInfo.startFrame, soundInfo.endFrame,
                soundInfo.shouldLoop
        );
    }

    /**
     * With a zero handle, removal silently does nothing; an unknown index is passed to native code
     * unchecked.
     */
    public synchronized void removeSound(int index) {
        if (nativePtr == 0L)
            return;
        nativeDeleteSound(nativePtr, index);
    }

    /**
     * 获取所有音轨的个数
     */
    public synchronized int getAudioCount() {
        // Synchronized like the other native calls. The pointer is read once, so the zero check
        // and the native call use the same value.
        long pointer = this.nativePtr;
        if (pointer == 0L) return 0;
        return nativeGetAudioCount(pointer);
    }

    /***********************************播放使用*******************************/

    /**
     * 初始化播放
     */
    public synchronized void preparePlay(long timeUs) {
        if (nativePtr == 0L)
            return;
        // timeUs 1_000 is passed as 0.001 seconds; readFrame converts its time the same way.
        nativePreparePlay(nativePtr, (double) timeUs / 1_000_000);
    }

    /**
     * @param timeUs 时间，微秒
     * @return PCM 数据，未初始化时返回 null
     */
    public synchronized byte[] readFrame(long timeUs) {
        if (nativePtr == 0L) return null;
        return nativeReadFrame(nativePtr, (double) timeUs / 1_000_000);
    }

    /**
     * Sends the same converted fields as addSound, matched by soundInfo.index, but not the path,
     * so a sound's source file stays fixed once it is added.
     */
    public synchronized void updateSound(SoundInfo soundInfo) {
        if (nativePtr == 0L) return;
        nativeUpdateSound(
                nativePtr, soundInfo.index,
                (double) soundInfo.inUs / 1_000_000, (double) soundInfo.outUs / 1_000_000,
                (double) soundInfo.ssUs / 1_000_000,
                soundInfo.volume, soundInfo.fadeVolume,
                soundInfo.startFrame, soundInfo.endFrame,
                soundInfo.shouldLoop
        );
    }
}
