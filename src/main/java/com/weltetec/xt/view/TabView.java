/*
 * A tab built from an inflated layout that holds a text label and an icon. Selecting it flips the
 * selected state of both children and swaps a highlight background onto the label, and setters
 * adjust the icon and the label's compound drawable.
 */
package com.weltetec.xt.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cherisher.face.beauty.editor.R;

import ui.inflate.ViewInflater;

public class TabView extends RelativeLayout {

    public TextView textView;
    public ImageView iconView;
    public float defaultTextSize;

    public TabView(Context context) {
        this(context, null);
    }

    public TabView(Context context, AttributeSet attributeSet){
        super(context, attributeSet);
        initViews(context);
    }

    public final void initViews(Context context){
        ViewInflater.inflate(context, R.layout.view_tab, this);
        textView = findViewById(R.id.tv_text);
        iconView = findViewById(R.id.iv_icon);
        // Stored in pixels, as getTextSize reports it.
        defaultTextSize = textView.getTextSize();
    }

    public void setIcon(int iconResId){
        // -1 hides the icon with INVISIBLE, so it keeps its space and the label does not shift.
        if (iconResId == -1){
            iconView.setVisibility(View.INVISIBLE);
        }else{
            iconView.setImageResource(iconResId);
            iconView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void setSelected(boolean selected) {
        // Only the children change state; super is not called, so this view's own selected flag
        // stays unchanged.
        textView.setSelected(selected);
        iconView.setSelected(selected);
        if (selected){
            textView.setBackgroundResource(R.drawable.xt_text_tab_bg);
        }else {
            textView.setBackgroundResource(0);
        }
    }

    public void setTextDrawable(int resId){
        textView.setCompoundDrawablesWithIntrinsicBounds(resId,0, 0, 0);
    }

    public void setTextDrawablePadding(int padding){
        textView.setCompoundDrawablePadding(padding);
    }
}
