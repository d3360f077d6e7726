/*
 * Combines four input textures on units 0 through 3 with the center and size uniforms, and draws
 * its own quad rather than using the inherited draw. The setters edit the center and size arrays
 * in place, and each draw reads them.
 */
package app.gpu.filter;

import android.opengl.GLES20;

import app.beauty.face2.GlShaderProgram;

public class CircleMaskFilter extends GlShaderProgram {
   public float[] center = new float[]{0.5F, 0.5F};
   public float[] size = new float[]{1.0F, 1.0F};

   public CircleMaskFilter() {
      super(beautyShaderPath("gfdghdgc"), beautyShaderPath("gfdghdgd"), true);
   }

   public void drawCircleMask(int texture1, int texture2, int texture3, int texture4) {
      GLES20.glUseProgram(this.program);
      this.bindTexture("inputImageTexture", texture1, 0);
      this.bindTexture("inputImageTexture2", texture2, 1);
      this.bindTexture("inputImageTexture3", texture3, 2);
      this.bindTexture("inputImageTexture4", texture4, 3);
      this.setUniform("size", "2f", this.size);
      this.setUniform("center", "2f", this.center);
      // The target is cleared to transparent black first, so pixels the quad does not cover end
      // with zero alpha.
      GLES20.glClearColor(0.0F, 0.0F, 0.0F, 0.0F);
      GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
      this.vertexBuffer.position(0);
      // Two floats per vertex give an 8-byte stride.
      GLES20.glVertexAttribPointer(this.positionLocation, 2, GLES20.GL_FLOAT, false, 8, this.vertexBuffer);
      GLES20.glEnableVertexAttribArray(this.positionLocation);
      // Four vertices cover the quad.
      GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
      GLES20.glDisableVertexAttribArray(this.positionLocation);
      GLES20.glUseProgram(0);
   }

   public void setCenter(float[] values) {
      // Arrays shorter than two keep the old values, extra elements are ignored, and a null array
      // throws at the length check. Values are copied into the existing array, so anyone holding
      // center sees the change.
      if (values.length >= 2) {
         this.center[0] = values[0];
         this.center[1] = values[1];
      }

   }

   public void setSize(float[] values) {
      if (values.length >= 2) {
         this.size[0] = values[0];
         this.size[1] = values[1];
      }

   }
}
