package app.effect.text.render;

import android.graphics.Canvas;

import com.weltetec.xt.effect.bean.EffectText;

/**
 * 文字效果渲染器
 */

public interface TextRenderer {
    /**
     * 绘制特效文字
     */
    void draw(Canvas canvas, String content, EffectText effectText);
}
