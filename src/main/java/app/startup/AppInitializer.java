package app.startup;

import android.content.Context;

import com.prilaren.utils.EncryptShaderUtil;

import app.core.AppHelper;
import app.core.ShaderCallback;
import app.core.ShaderOptions;
import app.feedback.FeedbackManager;
import app.signature.AppIntegrity;
import app.util.AppContextHolder;
import jalrodex.core.JalroDexConfig;

// AppInitializer 类主要用于应用初始化的方法
public class AppInitializer {
    // initialize 方法用于初始化应用程序
    public static void initialize(Context context, AppConfig config, ShaderCallback shaderCallback, ShaderOptions shaderOptions) {
        // 将 context 填充到应用程序上下文中
        AppContextHolder.context = context;
        // Must run before loadShaders, which reads y.json through this same utility.
        EncryptShaderUtil.instance.init(context);
        // 加载 y.json 配置文件
        ShaderConfig.loadShaders();

        AppIntegrity.warmUp(context, true);

        // 使用配置和着色器回调初始化应用帮手类
        AppHelper.getInstance().init(config.userId, config.appKey, config.channel, shaderCallback, shaderOptions);

        // 初始化反馈管理器
        FeedbackManager.getInstance().initialize(config.feedbackKey, config.versionType);

        // 设置用户 ID
        JalroDexConfig.getInstance().setUserId(config.userId);
    }

    /**
     * 初始化应用程序，不传入着色器回调
     */
    public static void initializeWithoutListener(Context context, AppConfig config, ShaderOptions shaderOptions) {
        // Same as initialize, but AppHelper receives a null ShaderCallback.
        initialize(context, config, null, shaderOptions);
    }
}
