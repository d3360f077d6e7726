package app.startup.res;

import com.cherisher.face.beauty.editor.R;

/**
 * Layout ids of the feedback screens (the name is the one the callers use).
 */
public final class JsonUtil {
    public static final int refundEntryGuide = R.layout.view_refund_entry_guide;
}
