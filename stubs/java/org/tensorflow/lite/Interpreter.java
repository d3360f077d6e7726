// Stand-in for TensorFlow Lite's Interpreter (org.tensorflow:tensorflow-lite), whose natives exist only for
// Android: no model can be run here, so creating one fails as for an unreadable model, and the callers'
// own path for a detector that did not load runs. Only the members the app calls.
package org.tensorflow.lite;

import java.nio.ByteBuffer;

public final class Interpreter implements AutoCloseable {

    public static class Options {
        public int numThreads = -1;
        public boolean useNNAPI;
        public Delegate delegate;

        public Options setNumThreads(int numThreads) {
            this.numThreads = numThreads;
            return this;
        }

        public Options setUseNNAPI(boolean useNNAPI) {
            this.useNNAPI = useNNAPI;
            return this;
        }

        public Options addDelegate(Delegate delegate) {
            this.delegate = delegate;
            return this;
        }
    }

    public Interpreter(ByteBuffer model, Options options) {
        throw new IllegalArgumentException("TensorFlow Lite has no runtime on this host: the model cannot be loaded");
    }

    public Tensor getInputTensor(int index) {
        throw new IllegalStateException("no model loaded");
    }

    public Tensor getOutputTensor(int index) {
        throw new IllegalStateException("no model loaded");
    }

    public void resizeInput(int index, int[] dims, boolean strict) {
        throw new IllegalStateException("no model loaded");
    }

    public void allocateTensors() {
        throw new IllegalStateException("no model loaded");
    }

    public void run(Object input, Object output) {
        throw new IllegalStateException("no model loaded");
    }

    @Override
    public void close() {
    }
}
