/*
 * Non-cancelable dialog with two choices, built on the low-memory layout: a close button and an
 * underlined do-not-remind link. Each click dismisses the dialog first and then reports the choice
 * to an optional ChoiceListener, so the listener runs with the dialog already closed. setListener
 * returns this for chaining and can be called before the dialog is shown.
 */
package app.dialog;

import android.content.Context;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.View;

import com.cherisher.face.beauty.editor.R;

import app.ui.binding.LowMemoryDialogBinding;

public class NoRemindDialog extends SafeDialog {
    public LowMemoryDialogBinding binding;
    public ChoiceListener listener;

    public NoRemindDialog(Context context) {
        super(context);
    }

    /**
     * 设置选择监听器
     */
    public NoRemindDialog setListener(ChoiceListener listener) {
        this.listener = listener;
        return this;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = LowMemoryDialogBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());

        // 初始化UI
        setupContent();
        // 设置不可取消
        setCancelable(false);
    }

    /**
     * 设置内容
     */
    public final void setupContent() {
        // 创建带下划线的文本
        SpannableString spannableString = new SpannableString(getContext().getString(R.string.text_do_not_remind_anymore));
        // The span runs from index 0 to the full length, so the whole label is underlined.
        spannableString.setSpan(new UnderlineSpan(), 0, spannableString.length(), 0);
        binding.tvCancel.setText(spannableString);

        // 设置点击监听
        binding.tvYes.setOnClickListener(this::onCloseClick);
        // Because the dialog cannot be cancelled, these two buttons are the only ways to close it.
        binding.tvCancel.setOnClickListener(this::onNoRemindClick);
    }

    /**
     * 关闭按钮点击事件
     */
    private void onCloseClick(View view) {
        dismiss();
        // The listener is optional; without one, both buttons only dismiss.
        if (listener != null) {
            listener.onClose();
        }
    }

    /**
     * 不再提醒按钮点击事件
     */
    private void onNoRemindClick(View view) {
        dismiss();
        if (listener != null) {
            listener.onNoRemind();
        }
    }

    /**
     * 选择监听器接口
     */
    public interface ChoiceListener {
        /**
         * 关闭对话框
         */
        void onClose();

        /**
         * 不再提醒
         */
        void onNoRemind();
    }
}
