package app.filter.face;

import android.content.Context;

import app.gl.effect2.GlFilter;

/**
 * Base filter for face-related processing.
 * <p>
 * Loads its shaders from the shader/face/ directory.
 */
public class FaceShaderBase extends GlFilter {

    /**
     * Pairs the given fragment file with a fixed vertex file name; both resolve under
     * shader/face/, as in initShader.
     */
    @Override
    public void initShaderFromFragment(Context ctx, String fragFile) {
        initShaderFromDir(ctx, "mtxfndgy", fragFile, "shader/face/");
    }

    @Override
    public void initShader(Context context, String vertexFile, String fragFile) {
        String baseDir = "shader/face/";
        initShaderFromDir(context, vertexFile, fragFile, baseDir);
    }
    public FaceShaderBase(int texCount) {
        super(texCount);
    }




}
