package lib.common.setup;

/**
 * How the shader setup at start-up ended, as told to ShaderOptions.onResult.
 */
public enum ShaderResult {
    SUCCESS,
    FAILED
}
