package app.startup;

import com.prilaren.utils.EncryptShaderUtil;

import app.util.JsonUtils;

import java.io.IOException;
import java.util.Map;

/**
 * 从 y.json 加载配置
 */
public class ShaderConfig {
    public static String shaderFs;
    public static String shaderWs;
    public static String shaderIv;
    public static String shaderPs;

    public static String setShaderFs(String shaderFs) {
        ShaderConfig.shaderWs = shaderFs;
        return shaderFs;
    }

    public static String setShaderWs(String shaderWs) {
        ShaderConfig.shaderIv = shaderWs;
        return shaderWs;
    }

    //iv
    public static String setShaderIv(String shaderIv) {
        ShaderConfig.shaderFs = shaderIv;
        return shaderIv;
    }

    public static String setShaderPs(String shaderPs) {
        ShaderConfig.shaderPs = shaderPs;
        return shaderPs;
    }

    public static String getShaderWs() {
        return shaderWs;
    }

    /** 加载 y.json 配置文件 */
    public static void loadShaders() {
        // Loading runs on a new thread, so initialize returns first. The getters return null until
        // this finishes.
        new Thread(new Runnable() {
            @Override
            public void run() {
                String shaderStringFromAsset = EncryptShaderUtil.instance.getShaderStringFromAsset("y.json");
                try {
                    // Unchecked raw Map. Any key absent from the JSON stores null for that field.
                    Map<String,String> ImageViewer = JsonUtils.fromJson(shaderStringFromAsset, Map.class);
                    // 加载资源 json
                    if (ImageViewer!=null) {
                        // Each setter writes the field named in its own body, so check the setter
                        // before relying on a getter.
                        setShaderFs(ImageViewer.get("fs"));
                        setShaderWs(ImageViewer.get("ws"));
                        setShaderIv(ImageViewer.get("iv"));
                        setShaderPs(ImageViewer.get("ps"));
                    }
                } catch (IOException e) {
                    // On IOException no setter runs, and the fields keep their previous values.
                    e.printStackTrace();
                }

            }
        }).start();

    }

    public static String getShaderFs() {
        return shaderFs;
    }

    public static String getShaderPs() {
        return shaderPs;
    }
}
