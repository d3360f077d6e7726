/*
 * On the first initNative call only, sets the flag and releases the body model in SegmentModels.
 */
package app.face.detect;

import app.util.SegmentModels;

public class NativeLoader {

    public volatile boolean initialized = false;

    public synchronized void initNative() {
        if (initialized) {
            return;
        }
        initialized = true;
        SegmentModels.releaseBodyModel();
    }
}
