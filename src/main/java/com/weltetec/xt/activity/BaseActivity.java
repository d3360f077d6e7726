package com.weltetec.xt.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Locale;

/**
 * Base of the screens: onCreate inflates getLayoutId as the content view, hands the saved state to
 * restoreFromBundle and then lets the screen bind its views in setupViews.
 */
public abstract class BaseActivity extends AppCompatActivity {
    public View contentView;

    public abstract int getLayoutId();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        contentView = LayoutInflater.from(this).inflate(getLayoutId(), null);
        setContentView(contentView);
        restoreFromBundle(savedInstanceState);
        setupViews();
    }

    public void restoreFromBundle(Bundle savedInstanceState) {
    }

    public void setupViews() {
    }

    public View getContentView() {
        return contentView;
    }

    public boolean isFinishedOrDestroyed() {
        return isFinishing() || isDestroyed();
    }

    public boolean isActivityDestroyed() {
        return isFinishedOrDestroyed();
    }

    /**
     * True when the current locale lays text out right to left.
     */
    public static boolean isRtl() {
        return TextUtils.getLayoutDirectionFromLocale(Locale.getDefault()) == View.LAYOUT_DIRECTION_RTL;
    }

    public Activity getActivity() {
        return this;
    }

    public Context getContext() {
        return this;
    }

    public Context getContext2() {
        return this;
    }
}
