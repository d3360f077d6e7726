package app.face.contour;

import android.graphics.Rect;
import android.util.Size;

public class DefaultFrames {

    public static Size defaultSize() {
        Size size = new Size(600, 840);
        return size;
    }

    /**
     * Android Rect takes left, top, right, bottom: a 400 by 290 region.
     */
    public static Rect defaultCropRect() {
        Rect rect = new Rect(104, 430, 504, 720);
        return rect;
    }
}
