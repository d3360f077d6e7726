/*
 * Abstract debug dialog that declares the TextView fields and click handlers which
 * DebugDialog_ViewBinding fills in and wires. The binding finds each view in the layout, stores it
 * in these fields and forwards clicks to the abstract methods, so a concrete subclass decides what
 * each button does.
 */
package com.weltetec.xt.dialog;

import d.j.b.w.dialogs.BaseDialog;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

public abstract class DebugDialog extends BaseDialog {

    @BindView
    TextView deviceLevel;
    @BindView
    TextView tvConfigExport;
    @BindView
    TextView tvDebugUrl;
    @BindView
    TextView tvDelivery;
    @BindView
    TextView tvDebugChangeMemory;
    @BindView
    TextView tvRegionCode;
    @BindView
    TextView tvFaceMagic;

    protected DebugDialog() {
        super(null);
    }

    @OnClick
    public abstract void clickMain();

    @OnClick
    public abstract void onClickCpuLevel();

    @OnClick
    public abstract void onClickDelivery();

    /**
     * From here on the handlers are package-private, so only a subclass in this package can
     * implement them, and the binding class in the same package can call them directly.
     */
    @OnClick
    abstract void onClickServer();

    @OnClick
    abstract void onClickConfigExport();

    @OnClick
    abstract void onClickCdnDialog();

    @OnClick
    abstract void onClickChangeMemory();

    @OnClick
    abstract void onClickFaceMagic();

    @OnClick
    abstract void onClickResetMask();

    @OnClick
    abstract void onClickDraneTra();

    @OnClick
    abstract void onClickDraneTraSign();

    @OnClick
    abstract void onClickConsumeVip();

    @OnClick
    abstract void onClickRating();

}
