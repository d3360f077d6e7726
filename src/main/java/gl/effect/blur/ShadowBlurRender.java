/*
 * Directional blur matching LightBlurRender except for the two tier-dependent shader keys. It
 * pushes the resolution as a uniform on each size change and reads uRadius, uLight and uAngle from
 * effect parameters when present.
 */
package gl.effect.blur;

import android.opengl.GLES20;

import app.config.DevicePerformance;
import gl.effect.EffectParams;
import app.util.ScreenUtils;

public class ShadowBlurRender extends DirectionalBlurFilter {
    public static final String FRAGMENT_SHADER_PATH = app.gl.GlUtil.getShaderString("tmp/ac6bd0f688bb3ff7f9dcec92bf9b0e5d");

    public int resolutionLocation;


    /**
     * Tier two and tier three devices load one shader key; all other devices load the other.
     */
    public ShadowBlurRender() {
        super(FRAGMENT_SHADER_PATH,
                app.gl.GlUtil.getShaderString("tmp/" +
                        (DevicePerformance.isTierThree() || DevicePerformance.isTierTwo()
                                ? "50134a1b42cb5c72893917b25dfef86a" : "cb3d8fd3429eaa31510d22a77e74e1cf")));

    }

    @Override
    public void onSizeChanged(int width, int height) {
        super.onSizeChanged(width, height);
        // This depends on resolutionLocation, which onInit sets, so onInit must have run before
        // any size change.
        setUniformVec2(resolutionLocation, new float[]{this.width, this.height});
    }

    @Override
    public void applyParams(EffectParams params) {
        super.applyParams(params);
        // Re-sends the stored size as the resolution uniform before applying the optional radius,
        // light and angle values.
        onSizeChanged(width, height);
        if (params.contains("uRadius")) {
            setRadius(params.getFloat("uRadius"));
        }
        if (params.contains("uLight")) {
            setLight(params.getFloat("uLight"));
        }
        if (params.contains("uAngle")) {
            setAngle(params.getFloat("uAngle"));
        }
    }

    @Override
    public void onInit() {
        super.onInit();
        resolutionLocation = GLES20.glGetUniformLocation(getProgram(), "uResolution");
    }

    @Override
    public void onInitialized() {
        super.onInitialized();
        // Sets a default size of the screen width by two thirds of that width; for example, 720
        // gives 720x480.
        onSizeChanged(ScreenUtils.getScreenWidth(), ScreenUtils.getScreenWidth() * 2 / 3);
    }
}
