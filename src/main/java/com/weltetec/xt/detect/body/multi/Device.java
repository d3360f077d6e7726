/*
 * Chooses which TensorFlow Lite backend the pose detectors build with.
 */
package com.weltetec.xt.detect.body.multi;

public enum Device {

    CPU,
    NNAPI,
    GPU
}
