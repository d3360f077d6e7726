package app.camera.drawer;

import com.weltetec.xt.model.camera.BodyInfo;

import app.filter.bodyshape.BodyShapeRenderer;
import app.gl.model.GlTexture;
import app.gl.model.TextureManager;
import app.render.pipeline.RenderContext;

import java.util.Arrays;

/**
 * The camera chain's body pass, between the face passes and the colour filter: while on, it warps
 * each person {@link DetectPass} found by the beauty panel's body settings (neck, shoulders,
 * chest, belly).
 */
public class GroupKeyPass extends BaseFilter {

    public boolean enabled;
    public BodyInfo bodyInfo;
    public BodyShapeRenderer shaper;
    public TextureManager target;

    public GroupKeyPass(RenderContext renderContext) {
        super(renderContext);
    }

    public void setEnabled(boolean enabled) {
        postToWorker(() -> applyEnabled(enabled));
    }

    public void applyEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setBodyInfo(BodyInfo bodyInfo) {
        this.bodyInfo = bodyInfo;
    }

    @Override
    public GlTexture process(GlTexture input, int width, int height) {
        float[] bodies = getBodyLandmarks();
        BodyInfo info = bodyInfo;
        // bodies[0] holds the person count, then 17 (x, y) key points a person.
        if (!enabled || info == null || bodies == null || bodies[0] <= 0) {
            return input.retain();
        }
        if (shaper == null) {
            shaper = new BodyShapeRenderer(renderer);
            target = renderer.getTextureManager();
        }
        float[] points = Arrays.copyOfRange(bodies, 1, bodies.length);
        shaper.setSize(width, height);
        shaper.setNeckIntensity(info.neckIntensity);
        shaper.setShoulderIntensity(info.shoulderIntensity);
        shaper.setBroadIntensity(info.broadIntensity);
        shaper.setBoobIntensity(info.boobIntensity);
        shaper.setBellyIntensity(info.bellyIntensity);
        GlTexture result = input.retain();
        for (int person = 0; person < (int) bodies[0]; person++) {
            shaper.setBodyPoints(points, person);
            GlTexture out = target.createTextureSized(width, height);
            target.bindOutput(out);
            shaper.draw(result.getTextureId());
            target.unbindFramebuffer();
            result.release();
            result = out;
        }
        return result;
    }

    @Override
    public void onRelease() {
        super.onRelease();
        if (shaper != null) {
            shaper.release();
            shaper = null;
        }
    }
}
