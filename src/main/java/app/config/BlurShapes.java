/*
 * Builds the asset path of a blur shape by prefixing its shape name.
 */
package app.config;

import com.weltetec.xt.bean.BlurShape;

public class BlurShapes {
    public static String getShapePath(BlurShape blur) {
        return "blur/shapes/" + blur.shape;
    }
}
