/*
 * Offers a static bindMakeupItem entry point that takes a makeup download listener and a makeup
 * bean and returns without acting on either.
 */
package app.ui.adapter;

import com.weltetec.xt.bean.cosmetic.MakeupBean;

public final class MakeupHelper {

    public static void bindMakeupItem(MakeupAdapter.DownloadListener downloadListener, MakeupBean makeupBean) {
    }
}
