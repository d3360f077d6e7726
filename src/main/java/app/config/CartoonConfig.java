/*
 * Builds cover image URLs for cartoon beans and loads the cartoon group list from the bundled
 * asset config. Each loaded bean takes on the name and color of the group that contains it.
 */
package app.config;

import com.fasterxml.jackson.core.type.TypeReference;
import com.weltetec.xt.bean.CartoonBean;
import com.weltetec.xt.bean.CartoonGroup;

import app.core.AppHelper;

import java.util.ArrayList;
import java.util.List;

public class CartoonConfig {

    public static String getCoverUrl(CartoonBean cartoonBean) {
        // The cover path is the bean's language-dependent cover name under "cartoon/covers/",
        // resolved through the shared resource URL builder.
        return AppHelper.getInstance().getResourceUrl(true, "cartoon/covers/" + cartoonBean.getCoverNameByLanguage());
    }

    /**
     * Delegates to getCoverUrl, so both names return the same URL.
     */
    public static String getCartoonCoverUrl(CartoonBean cartoonBean) {
        return getCoverUrl(cartoonBean);
    }

    public static synchronized List<CartoonGroup> loadCartoonGroups() {
        List<CartoonGroup> cartoonGroups=ConfigManager.loadAssetConfig("config/cartoon_config.json",new TypeReference<List<CartoonGroup>>(){});
        // loadAssetConfig returns null when reading or parsing fails, so callers get an empty list
        // instead of null.
        if (cartoonGroups==null){
            cartoonGroups=new ArrayList<>();
        }
        // Each bean inherits the name and color of its group.
        for (CartoonGroup cartoonGroup : cartoonGroups) {
            // Null groups and groups with no bean list are skipped rather than failing the whole
            // load.
            if (cartoonGroup == null || cartoonGroup.cartoonBeans == null) {
                continue;
            }
            for (CartoonBean cartoonBean : cartoonGroup.cartoonBeans) {
                if (cartoonBean == null) {
                    continue;
                }
                cartoonBean.name = cartoonGroup.name;
                cartoonBean.colorStr = cartoonGroup.color;
            }
        }
        return cartoonGroups;
    }
}
