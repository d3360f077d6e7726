package app.gl.pass;

import android.opengl.GLES20;

import app.effect.pipeline.EffectPipeline;
import app.gl.TextureFramebuffer;

/**
 * 渲染Pass基类
 * 
 */
public abstract class RenderPass {
    
    public EffectPipeline context;
    
    /**
     * createPasses runs inside this constructor, before subclass field initializers, so subclass
     * filter fields must have no initializers or they would overwrite what it created.
     */
    public RenderPass(EffectPipeline context) {
        this.context = context;
        createPasses();
    }
    
    /**
     * 创建Pass对象
     */
    public abstract void createPasses();
    
    /**
     * 应用Pass效果
     * @param inputTexture 输入纹理ID
     * @param params 参数数组
     * @param width 目标宽度
     * @param height 目标高度
     * @param intensity 效果强度
     * @return 输出纹理ID
     */
    public abstract int apply(int inputTexture, float[] params, int width, int height, float intensity);
    
    /**
     * 释放资源
     */
    public abstract void release();
    
    /**
     * 设置渲染目标
     */
    public void bindTarget(int width, int height, TextureFramebuffer target) {
        target.setup(width, height);
        // The viewport must match the size the target was just set up with.
        GLES20.glViewport(0, 0, width, height);
    }
    
    /**
     * 渲染到目标并返回纹理ID
     */
    public int renderTo(TextureFramebuffer target) {
        target.restoreFramebuffer();
        return target.getTextureId();
    }
    
    /**
     * 调整大小（如果需要）
     */
    public void resize(int width, int height) {
        // 默认实现，子类可以重写
    }
}
