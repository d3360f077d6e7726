/*
 * Shows the image at a URL in an overlay, loaded by Glide, with a close button that makes the
 * overlay invisible again. Click handlers are attached on every show rather than at construction,
 * so before the first show neither the window nor the close button has a listener.
 */
package com.prilaren.jalrodex.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.bumptech.glide.Glide;

import app.research.res.Ids;
import app.research.res.Layouts;

public class PicDetailView extends RelativeLayout {

    public RelativeLayout container;
    public ImageView imageView;
    public ImageView closeButton;

    public PicDetailView(Context context) {
        this(context, null);
    }

    public PicDetailView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PicDetailView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    /**
     * INVISIBLE keeps the view's space in the layout, unlike GONE; the loaded image stays in
     * imageView until the next show replaces it.
     */
    public void hide() {
        setVisibility(INVISIBLE);
    }

    public final void initViews() {
        View view = LayoutInflater.from(getContext())
                .inflate(Layouts.viewPicDetail, this);
        container = view.findViewById(Ids.rlPicDetail);
        imageView = view.findViewById(Ids.ivPicDetail);
        closeButton = view.findViewById(Ids.ivPicClose);
    }

    public final void bindClicks() {
        // Setting any listener makes the container clickable, so taps inside the window are
        // consumed here instead of passing to views beneath.
        container.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // 窗口内的点击事件不处理
            }
        });

        closeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                hide();
            }
        });
    }

    public void show(String imgUrl) {
        setVisibility(VISIBLE);
        Glide.with(getContext()).load(imgUrl).into(imageView);
        // Each call sets the same two listeners again, replacing the previous ones, so repeated
        // shows do not stack handlers.
        bindClicks();
    }

}
