/*
 * Resolves resource file paths by delegating. getAssetPath goes to the AssetsDeliveryManager
 * singleton, and getBodyAssetPath goes to GPDeliveryManager inside the pack it names as the body
 * pack.
 */
package app.delivery;

import com.prilaren.gp_delivery.GPDeliveryManager;
import com.prilaren.gp_delivery.assets.AssetsDeliveryManager;

public class AssetPaths {

    /**
     * 获取某个资源文件的路径
     */
    public static String getAssetPath(String fileName) {
        return AssetsDeliveryManager.getInstance().getFilePath(fileName);
    }
    
    /**
     * 获取身体编辑包里资源的路径
     */
    public static String getBodyAssetPath(String fileName) {
        return GPDeliveryManager.INS.getAbsoluteAssetPath(
                GPDeliveryManager.INS.getBodyPackName(),
                fileName
        );
    }

}
