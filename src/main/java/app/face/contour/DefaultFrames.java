/*
 * Returns a new 600 by 840 Size, and a Rect that lies inside it, on each call.
 */
package app.face.contour;

import android.graphics.Rect;
import android.util.Size;

public class DefaultFrames {

    public static Size defaultSize() {
        return new Size(600, 840);
    }

    public static Rect defaultCropRect() {
        return new Rect(104, 430, 504, 720);
    }
}
