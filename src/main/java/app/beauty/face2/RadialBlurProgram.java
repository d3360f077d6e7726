/*
 * Shader program that draws a radial blur of one texture around a center point, with the fragment
 * shader loaded from the beauty directory. drawRadialBlur sets the texture and uniforms on the
 * bound program and then draws through the base class's full-screen path. It also owns a
 * TextureFramebuffer, which release frees together with the program.
 */
package app.beauty.face2;

import android.opengl.GLES20;

import app.gl.TextureFramebuffer;

public class RadialBlurProgram extends GlShaderProgram {
	public TextureFramebuffer renderTarget;

	public RadialBlurProgram() {
		super("precision highp float;\nattribute vec4 position;\nattribute vec2 aTextureCoord;\nvarying vec2 textureCoordinate;\nuniform mat4 vertexMatrix;\nuniform mat4 textureMatrix;\nvoid main()\n{\n    gl_Position = vertexMatrix * position;\n    textureCoordinate = (textureMatrix * vec4(aTextureCoord, 0.0, 1.0)).xy;}",
				GlShaderProgram.beautyShaderPath("rjavkmgz"), true);
		// Created for each instance and freed in release; drawRadialBlur does not use it.
		renderTarget = new TextureFramebuffer();
	}

	@Override
	public void setup(String vertexShader, String fragmentShader) {
		super.setup(vertexShader, fragmentShader);
	}

	@Override
	public void release() {
		super.release();
		// The null check and reset let release be called more than once.
		if (renderTarget != null) {
			renderTarget.release();
			renderTarget = null;
		}
	}

	/**
	 * center needs at least two elements; size is uploaded as iResolution and intensity as radius,
	 * both as single floats.
	 */
	public void drawRadialBlur(int textureID, float[] center, float intensity, float size) {

		// Binds the program before the uniform calls, because setUniform and bindTexture act on
		// the program in use and the base class unbinds it after each draw.
		GLES20.glUseProgram(program);

		bindTexture("inputImageTexture", textureID, 0);
		setUniform("iResolution", "1f", size);
		setUniform("radius", "1f", intensity);
		setUniform("center", "2f", center);
		// draw binds the same program again and clears the target; the uniform values set above
		// are stored in the program, so they stay in effect for the draw.
		super.draw();
	}
}
