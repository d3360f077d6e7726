// Stand-in for the BlurView library's eightbitlab.com.blurview.RenderScriptBlur (see BlurView).
package eightbitlab.com.blurview;

import android.content.Context;

public class RenderScriptBlur implements BlurAlgorithm {
    public RenderScriptBlur(Context context) {
    }
}
