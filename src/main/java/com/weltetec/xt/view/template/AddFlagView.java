/*
 * Grey placeholder with an add icon that is placed at a given point or centred.
 */
package com.weltetec.xt.view.template;

import android.content.Context;
import android.graphics.Point;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.cherisher.face.beauty.editor.R;

public class AddFlagView extends FrameLayout {
    public ImageView flagIcon;

    public AddFlagView(Context context) {
        super(context);
        initViews();
    }

    public final void initViews() {
        setBackgroundColor(0xffe5e5e5);
        // 添加图标
        flagIcon = new ImageView(getContext());
        // The icon is 40 px square, so centring subtracts half of it: a width of 200 puts it at x
        // 80.
        LayoutParams lp = new LayoutParams(40, 40);
        flagIcon.setLayoutParams(lp);
        flagIcon.setImageDrawable(getResources().getDrawable(R.drawable.template_icon_add));
        addView(flagIcon);
    }

    public void setFlagPosition(Point point, int width, int height) {
        // A given point sets the icon's top-left corner directly.
        if (point != null) {
            flagIcon.setX(point.x);
            flagIcon.setY(point.y);
        } else {
            flagIcon.setX(width / 2f - 20);
            flagIcon.setY(height / 2f - 20);
        }
    }
}
