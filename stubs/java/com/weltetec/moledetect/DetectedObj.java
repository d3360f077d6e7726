// Stand-in for the mole-detection library's result (com.weltetec.moledetect): one found mole, its box in
// pixels of the picture given and its score.
package com.weltetec.moledetect;

public class DetectedObj {
    public float x;
    public float y;
    public float w;
    public float h;
    public float prob;
}
