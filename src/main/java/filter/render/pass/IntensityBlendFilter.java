/*
 * Blends an image with a processed copy of itself. applyIntensity first draws the base texture
 * through a DestroyableFilter at intensity 1, then runs a second pass that samples the base and
 * that result, with an intensity uniform, into a new texture. beforeDraw and afterDraw switch the
 * second texture-coordinate attribute on and off around the inherited draw, and release destroys
 * the helper filter.
 */
package filter.render.pass;

import android.opengl.GLES20;

import app.editor.core.render.filter.basic.DestroyableFilter;
import app.beauty.face2.GlShaderProgram;
import app.gl.GlUtil;
import app.gl.model.GlTexture;
import app.gl.model.TextureManager;

import java.nio.Buffer;

public class IntensityBlendFilter extends GlShaderProgram {
    public DestroyableFilter scratchTarget;
    public int textureCoord2Location;

    public IntensityBlendFilter() {
        super(GlUtil.getTmpShaderString("f54c695d3bf1ad9b54e4d7e3e1501c8a"), GlUtil.getTmpShaderString("67afeefbbe22e8660179502fdd3e0702"), true);
        this.scratchTarget = new DestroyableFilter();
        // The helper is set up once here and reused by every applyIntensity call until release.
        this.scratchTarget.init();
    }

    public void afterDraw() {
        super.afterDraw();
        GLES20.glDisableVertexAttribArray(this.textureCoord2Location);
    }

    public void beforeDraw() {
        super.beforeDraw();
        // Enabled only for the span of each draw, matching the disable in afterDraw.
        GLES20.glEnableVertexAttribArray(this.textureCoord2Location);
    }

    public void fetchLocations() {
        this.positionLocation = GLES20.glGetAttribLocation(this.program, "position");
        this.texCoordLocation = GLES20.glGetAttribLocation(this.program, "inputTextureCoordinate");
        // A second coordinate attribute, which applyIntensity feeds from the same buffer as the
        // first.
        this.textureCoord2Location = GLES20.glGetAttribLocation(this.program, "inputTextureCoordinate2");
    }

    public void release() {
        super.release();
        if (this.scratchTarget != null) {
            this.scratchTarget.destroy();
            this.scratchTarget = null;
        }
    }

    /**
     * Renders base through the scratch filter at full intensity, then blends base and that result
     * with the given intensity.
     */
    public GlTexture applyIntensity(TextureManager textureManager, GlTexture base, float intensity) {
        // retain() returns base itself with one more reference, not a copy; base is only read
        // here, and that reference is dropped after the blend draw.
        GlTexture baseRef = base.retain();
        this.scratchTarget.setIntensity(1.0f);
        this.scratchTarget.setSize(base.getWidth(), base.getHeight());
        // The id returned here is sampled as inputImageTexture2 below.
        int scratchTextureId = this.scratchTarget.drawWithBuffers(baseRef.getTextureId(), GlUtil.cubeVertexBuffer, GlUtil.textureCoordBuffer);
        GlTexture finalTextureOutput = textureManager.createTextureSized(base.getWidth(), base.getHeight());
        textureManager.bindOutput(finalTextureOutput);
        GLES20.glUseProgram(this.program);
        ((Buffer) this.texCoordBuffer).position(0);
        GLES20.glVertexAttribPointer(this.textureCoord2Location, 2, GLES20.GL_FLOAT, false, 8, this.texCoordBuffer);
        bindTexture("inputImageTexture", baseRef.getTextureId(), 0);
        bindTexture("inputImageTexture2", scratchTextureId, 1);
        // Intensity 0 uploads 1, 0.5 uploads 1.75 and 1 uploads 2.5.
        setUniform("intensity", "1f", (intensity * 1.5f) + 1.0f);
        super.draw();
        textureManager.unbindFramebuffer();
        baseRef.recycle();
        return finalTextureOutput;
    }
}
