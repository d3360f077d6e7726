package app.startup.res;

import com.cherisher.face.beauty.editor.R;

/**
 * View ids of the feedback screens (the name is the one the callers use).
 */
public final class FileUtil {
    public static final int closeBtn = R.id.iv_guide_close;
}
