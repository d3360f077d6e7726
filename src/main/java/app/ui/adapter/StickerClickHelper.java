/*
 * Holds one static method that takes a sticker selection listener and a sticker bean; calling it
 * has no effect.
 */
package app.ui.adapter;

import com.weltetec.xt.adapter.StickerAdapter;
import com.weltetec.xt.bean.StickerBean;

public final class StickerClickHelper {
    public static void onStickerSelected(StickerAdapter.StickerSelectListener listener, StickerBean bean) {
    }
}
