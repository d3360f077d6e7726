package app.core;

import lib.common.setup.ShaderResult;

/**
 * Start-up options handed to AppHelper.init; onResult hears how the shader setup ended.
 */
public interface ShaderOptions {
    void onResult(boolean keepSavedState, ShaderResult status);
}
