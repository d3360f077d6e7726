/*
 * Hosts a text sticker: a FrameLayout that wraps one AppCompatEditText, usually a ShaderTextView,
 * and sizes itself around it. attachContentView installs the text view, and adjustContentLayout
 * measures it, centres it and makes this view 60 px taller than it while keeping the sticker's
 * vertical centre fixed. removeTextBgView detaches an animation background and undoes the template
 * padding. syncConstraints writes the on-screen box, rotation and line count back into the text
 * element, and fitTextSize searches for a size whose line count matches a reference layout.
 */
package com.weltetec.xt.view.template;

import android.annotation.SuppressLint;
import app.util.ScreenUtils;
import android.content.Context;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.appcompat.widget.AppCompatEditText;

import com.weltetec.xt.bean.template.Constraints;
import com.weltetec.xt.bean.template.TextElement;

import app.util.ThreadUtils;

public class OKStickerView extends FrameLayout {
    public int sizeLimit;
    public Context appContext;
    public int dragState;
    public float scale;

    public boolean borderVisible;

    public TextElement preTextElement;
    public TextElement postTextElement;

    public AppCompatEditText contentView;
    public TextAnimationBgView textBgView;

    public long downTime;
    public float[] touchPoint;
    public float[] startPoint;
    public float[] midPoint;
    public float[] startPos;
    public float[] endPos;

    public float lastX;
    public float lastY;
    /**
     * System distance in pixels a finger must move before a touch is treated as a drag.
     */
    public final int touchSlop;
    public boolean selected;

    public OperationListener operationListener;

    /**
     * Shared by fitTextSize, which copies the content view's paint into it and then changes only
     * the size for each trial layout.
     */
    public TextPaint measurePaint = new TextPaint();

    public boolean layoutDirty = false;

    public void onPreLayout() {}

    public void onLayoutUpdated() {}

    public void setShowBorderAndIcon(boolean showBorderAndIcon) {}

    public OKStickerView(Context context) {
        this(context, null);

    }

    public void attachContentView(AppCompatEditText edit) {
        this.contentView = edit;
        // Disabled so the text view itself does not take touches or editing while it sits in the
        // sticker.
        edit.setEnabled(false);
        adjustContentLayout();

        // Added only when it has no parent, so attaching a view this sticker already holds does
        // not throw from addView.
        if (edit.getParent() == null){
            addView(edit);
        }
    }

    // Adjusts curTextSize until its layout has as many lines as the layout of textSize
    public float fitTextSize(AppCompatEditText view, int orgBoundWidth, int orgBoundHeight, float textSize, float curTextSize, float scale) {
        // Negative bounds return curTextSize unchanged, but zero bounds still go through the
        // search.
        if (orgBoundWidth < 0 || orgBoundHeight < 0) {
            return curTextSize;
        }
        measurePaint.set(view.getPaint());
        measurePaint.setTextSize(textSize * 3 / scale);
        StaticLayout curLayout = new StaticLayout(view.getText(), measurePaint, orgBoundWidth, Layout.Alignment.ALIGN_NORMAL, 1f, 0f, false);
        measurePaint.setTextSize(curTextSize * 3 / scale);
        StaticLayout orgLayout = new StaticLayout(view.getText(), measurePaint, orgBoundHeight, Layout.Alignment.ALIGN_NORMAL, 1f, 0f, false);

        // Each pass moves curTextSize by 0.01. For example, if the reference wraps to 3 lines and
        // curTextSize gives 2, it grows step by step until its layout reaches 3 lines, and the
        // second loop then steps it back down if it overshoots.
        while (curLayout.getLineCount() > orgLayout.getLineCount()) {
            curTextSize += 0.01;
            measurePaint.setTextSize(textSize * 3 / scale);
            curLayout = new StaticLayout(view.getText(), measurePaint, orgBoundWidth, Layout.Alignment.ALIGN_NORMAL, 1f, 0f, false);
            measurePaint.setTextSize(curTextSize * 3 / scale);
            orgLayout = new StaticLayout(view.getText(), measurePaint, orgBoundHeight, Layout.Alignment.ALIGN_NORMAL, 1f, 0f, false);
        }
        while (curLayout.getLineCount() < orgLayout.getLineCount()) {
            curTextSize -= 0.01;
            measurePaint.setTextSize(textSize * 3 / scale);
            curLayout = new StaticLayout(view.getText(), measurePaint, orgBoundWidth, Layout.Alignment.ALIGN_NORMAL, 1f, 0f, false);
            measurePaint.setTextSize(curTextSize * 3 / scale);
            orgLayout = new StaticLayout(view.getText(), measurePaint, orgBoundHeight, Layout.Alignment.ALIGN_NORMAL, 1f, 0f, false);
        }
        return curTextSize;
    }

    //移除动画
    public TextAnimationBgView removeTextBgView() {
        //去除bg模板view
        if (textBgView != null && textBgView.getParent() instanceof ViewGroup) {
            ((ViewGroup) textBgView.getParent()).removeView(textBgView);
            textBgView = null;
        }
        //恢复padding为没有模板时候
        if (contentView instanceof ShaderTextView) {
            ((ShaderTextView) contentView).setCustomTextDraw(null);
            // Bottom padding of exactly 10 dp marks the template padding. It is cleared, the
            // sticker shrinks by 20 dp in each dimension (10 dp per side), and it moves 10 dp
            // right and down so the text stays where it was on screen.
            if (contentView.getPaddingBottom() == ScreenUtils.dpToPx(10)) {
                contentView.setPadding(0, 0, 0, 0);
                ViewGroup.LayoutParams layoutParams = getLayoutParams();
                layoutParams.width -= ScreenUtils.dpToPx(20);
                layoutParams.height -= ScreenUtils.dpToPx(20);
                setX(getX() + ScreenUtils.dpToPx(10));
                setY(getY() + ScreenUtils.dpToPx(10));
            }
        }
        if (contentView instanceof ShaderTextView) {
            ((ShaderTextView) contentView).getTextElement();
            ((ShaderTextView) contentView).setAnimationPlay(false);
        }
        updateLayout();
        // Read after the view was detached above, so this returns null whenever a background was
        // actually removed.
        return textBgView;
    }

    public void setScale(float scale) {
        this.scale = scale;
    }

    public void updateLayout() {
        adjustContentLayout();
        onPreLayout();
        onLayoutUpdated();
    }

    public AppCompatEditText getContentView() {
        return contentView;
    }

    public TextElement getPostTextElement() {
        return postTextElement;
    }

    public TextElement getPreTextElement() {
        return preTextElement;
    }

    public TextAnimationBgView getTextBgView() {
        return textBgView;
    }

    public void syncConstraints() {
        if (contentView != null) {
            // The cast needs the content view to be a ShaderTextView, or it throws
            // ClassCastException.
            ShaderTextView contentView = (ShaderTextView) this.contentView;
            if (contentView.getTextElement().constraints == null) {
                // Constraints are created before the zero-size check below, so the element has
                // them even when nothing is laid out yet.
                contentView.getTextElement().constraints = new Constraints();
            }
            if (getWidth()==0||getHeight()==0) return;

            // Parent coordinates of the text's top-left: sticker x 100, content x 30 and left
            // padding 0 give x = 130. Width and height below exclude padding.
            contentView.getTextElement().constraints.x = (int) (getX() + this.contentView.getX() + this.contentView.getPaddingLeft());
            contentView.getTextElement().constraints.y = (int) (getY() + this.contentView.getY() + this.contentView.getPaddingTop());
            contentView.getTextElement().constraints.w = this.contentView.getWidth() - this.contentView.getPaddingLeft() - this.contentView.getPaddingRight();
            contentView.getTextElement().constraints.h = this.contentView.getHeight() - this.contentView.getPaddingTop() - this.contentView.getPaddingBottom();
            contentView.getTextElement().constraints.rotation = getRotation();

            contentView.getTextElement().linesNum= contentView.getLineCount();
        }
    }

    /**
     * Needs a non-null content view and non-null layout params on this sticker, since both are
     * dereferenced.
     */
    public final void adjustContentLayout() {
        if (contentView instanceof ShaderTextView) {
            if (contentView.getLayoutParams() == null) {
                contentView.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
            }
            ((ShaderTextView) contentView).measureToWidth(this.getLayoutParams().width - 60);
        }

        int contentW = contentView.getMeasuredWidth();
        int contentH = contentView.getMeasuredHeight();
        LayoutParams temLp = (LayoutParams) contentView.getLayoutParams();
        if (temLp == null) {
            temLp = new LayoutParams(contentW, contentH);
        }

        temLp.gravity = Gravity.CENTER;
        temLp.width = contentW;
        temLp.height = contentH;
        contentView.setLayoutParams(temLp);

        int paddingH = 60;
        int contentViewHeight = temLp.height + paddingH;

        ViewGroup.LayoutParams thisLayoutParams = getLayoutParams();

        // Keeps the vertical centre fixed: an old height of 200 and a new one of 260 move y up by
        // 30.
        setY(getY() - (contentViewHeight - thisLayoutParams.height) / 2f);
        thisLayoutParams.height = contentViewHeight;

        Log.e("----------", "setContentViewLocation: " + thisLayoutParams.height);

        setLayoutParams(thisLayoutParams);
    }

    /**
     * Runs the hooks before adjusting the layout, while updateLayout adjusts first and then runs
     * them.
     */
    public void refreshViews() {
        onPreLayout();
        onLayoutUpdated();
        adjustContentLayout();
    }

    @SuppressLint("UseCompatLoadingForDrawables")
    public final void initViews() {

    }

    @SuppressLint("UseCompatLoadingForDrawables")
    public final void initState() {

    }

    @Override
    public void setLayoutParams(ViewGroup.LayoutParams params) {
        super.setLayoutParams(params);
    }

    @Override
    public void setRotation(float rotation) {
        super.setRotation(rotation);
    }

    @Override
    public void setX(float x) {
        super.setX(x);
    }

    @Override
    public void setY(float y) {
        super.setY(y);
    }

    public void setOperationListener(OperationListener operationListener) {
        this.operationListener = operationListener;
    }

    public OKStickerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public OKStickerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Three times the screen width in pixels.
        this.sizeLimit = 3 * ScreenUtils.getScreenWidth();
        this.dragState = 0;
        this.scale = 0.0f;
        this.borderVisible = true;
        this.downTime = 0;
        this.touchPoint = new float[2];
        this.startPoint = new float[2];
        this.midPoint = new float[2];
        this.startPos = new float[2];
        this.endPos = new float[2];
        this.lastX = 0.0f;
        this.lastY = 0.0f;
        this.selected = false;
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();

        appContext = context;

        initViews();
        initState();

        // Deferred rather than called here, because adjustContentLayout reads this view's layout
        // params and the content view, and neither is set while the constructor runs.
        ThreadUtils.runDelayed(this::refreshViews,100L);
    }

    public void setSelect(boolean select) {
        this.selected = select;
    }


    public static interface OperationListener {
    }
}
