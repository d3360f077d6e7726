/*
 * Draws one texture onto a quad whose corners come from a left, top, right, bottom rectangle
 * passed to setCropRect or setCoords.
 */
package app.gpu.filter;

import android.graphics.RectF;
import android.opengl.GLES20;

import app.beauty.face2.GlShaderProgram;

public class TextureRegionFilter extends GlShaderProgram {
   public float[] coords;

   public void drawTexture(int textureId) {
      GLES20.glUseProgram(program);
      bindTexture("inputImageTexture", textureId, 0);
      super.draw();
   }

   public void setCropRect(RectF rectF) {
      setCoords(new float[]{rectF.left, rectF.top, rectF.right, rectF.bottom});
   }

   public void setCoords(float[] coords) {
      // A null array or one with fewer than four values falls back to the full unit rectangle.
      if (coords == null || coords.length < 4) {
         coords = new float[]{0.0F, 0.0F, 1.0F, 1.0F};
      }
      // The caller's array is kept as it is, not copied.
      this.coords = coords;

      // coords are left, top, right, bottom; expanded to the four corners of the quad
      float[] corners = new float[]{coords[0], coords[3], coords[2], coords[3], coords[0], coords[1], coords[2], coords[1]};
      updateVertices(vertexValues, corners);
   }
}
