/*
 * Shows a tutorial screen with a top bar, a back button and a copy button. The back button closes
 * the screen. The copy button puts a fixed plain-text value on the clipboard, shows a "copied"
 * toast and then opens a fixed web address in whatever app handles it. onCreate binds the views
 * first, then moves the top bar below the status bar, then attaches the listeners; the bound
 * fields stay null until the bind runs, so this order is required.
 */
package com.weltetec.xt.activity.dranetra;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.cherisher.face.beauty.editor.R;
import com.weltetec.xt.activity.BaseActivity;
import app.util.ScreenUtils;
import app.toast.ToastUtils;

public class DraneTraTutorialActivity extends BaseActivity {

    @BindView(R.id.clTopBar)
    ConstraintLayout clTopBar;
    @BindView(R.id.ivBack)
    ImageView ivBack;
    @BindView(R.id.tvCopy)
    TextView tvCopy;

    private void initView() {
        // adjust statusBar marginTop
        ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) clTopBar.getLayoutParams();
        layoutParams.topMargin = ScreenUtils.getStatusBarHeight();
        // Setting the params back on the view is what makes the new top margin take effect on the
        // next layout.
        clTopBar.setLayoutParams(layoutParams);
    }

    private void setListeners() {
        ivBack.setOnClickListener(view -> finish());
        tvCopy.setOnClickListener(view -> {
            // The copy takes effect before the browser opens, so the value is already on the
            // clipboard when the user leaves the screen.
            ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData mClipData = ClipData.newPlainText("Label", "Test");
            cm.setPrimaryClip(mClipData);

            ToastUtils.show(getString(R.string.pro_pass_tutorial_copied));

            openPlayStore();
        });
    }

    private void openPlayStore() {
        try {
            Uri uri = Uri.parse("https://play.google.com");

            Intent intent = new Intent(Intent.ACTION_VIEW, uri);

            // NEW_TASK puts the viewer in its own task rather than on top of this one.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            startActivity(intent);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This must run before initView and setListeners, because both of them read the bound view
        // fields.
        ButterKnife.bind(this);

        initView();

        setListeners();
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_pro_pass_tutorial;
    }
}
