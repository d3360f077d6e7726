/*
 * Maps a channel index to a four-float one-hot vector: index 0 selects the last component, and
 * indexes 1 to 3 select the first three components in order.
 */
package app.color.channel;

import app.util.Assertions;

public class ChannelVectors {
    public static float[] getChannelVector(int i) {
        float[] fArr;
        if (i == 0) {
            fArr = new float[]{0.0f, 0.0f, 0.0f, 1.0f};
        } else if (i == 1) {
            fArr = new float[]{1.0f, 0.0f, 0.0f, 0.0f};
        } else if (i == 2) {
            fArr = new float[]{0.0f, 1.0f, 0.0f, 0.0f};
        } else if (i != 3) {
            fArr = new float[]{1.0f, 0.0f, 0.0f, 0.0f};
            Assertions.assertTrueWithMessage(false, "未定义类型 ColorChannel ===>>> " + i);
        } else {
            fArr = new float[]{0.0f, 0.0f, 1.0f, 0.0f};
        }
        return fArr;
    }
}
