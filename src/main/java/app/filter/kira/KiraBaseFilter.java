/*
 * Base for the kira filters. It loads the named vertex and fragment shaders from the kira asset
 * folder during construction and routes location lookup into initLocations, which subclasses
 * extend to fetch their own uniforms.
 */
package app.filter.kira;

import android.util.Log;

import app.util.AppContextHolder;

public class KiraBaseFilter extends RenderFilter {
    public String assetDir = "shader/effect/kira/";

    public KiraBaseFilter(int textureCount, String vertexName, String fragmentName) {
        super(textureCount);
        // This runs subclass initLocations before subclass field initializers, so location fields
        // assigned there must have no initializer.
        loadShadersAndInit(AppContextHolder.context, vertexName, fragmentName, assetDir);
    }

    @Override
    public void bindLocations() {
        super.bindLocations();
        initLocations();
    }

    public void initLocations() {
        if (program == -1) {
            Log.e("KiraBaseFilter_TAG", "onProgramReady: inuseful program: " + program);
        }
    }

    /**
     * Loads nothing, so a subclass using this constructor must create its program itself, as the
     * gaussian blur does.
     */
    public KiraBaseFilter(int textureCount) {
        super(textureCount);
    }
}
