package app.photo.editor.graphics.filter;

import android.graphics.Color;
import android.opengl.GLES20;

import app.filter2.shape.ColorShapeRenderer;

/**
 * The detection overlay: the detected points (normalized x, y pairs) as green dots on a clear
 * target of the given size.
 */
public class DetectMaskFilter extends ColorShapeRenderer {

    public void drawMask(int width, int height, float[] points) {
        GLES20.glViewport(0, 0, width, height);
        GLES20.glClearColor(0f, 0f, 0f, 0f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        setColor(Color.GREEN);
        draw(points, null);
    }
}
