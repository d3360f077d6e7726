/*
 * Pairs a rectangle with a GL mask texture.
 */
package com.weltetec.xt.bean;

import android.graphics.RectF;

import app.gl.model.GlTexture;

public class MoleInfoBean {

    private final RectF rectF;
    private final GlTexture maskTexture;

    public MoleInfoBean(RectF rectF, GlTexture maskTexture) {
        this.rectF = rectF;
        this.maskTexture = maskTexture;
    }

    public GlTexture getMaskTexture() {
        return maskTexture;
    }

    public RectF getRectF() {
        return rectF;
    }

    /**
     * The RectF is copied into a new object, so moving one bean's rectangle leaves the other
     * alone. The texture stored is the one returned by retain(), not the bare reference. Both bean
     * and its texture must be non-null.
     */
    public MoleInfoBean(MoleInfoBean bean) {
        this.rectF = new RectF(bean.rectF);
        this.maskTexture = bean.maskTexture.retain();
    }
}
