/*
 * Displays a finish message in an overlay whose close button hides it and then notifies a
 * listener. show stores the listener, makes the view visible and sets the message text. The
 * listener stays stored after closing until the next show replaces it.
 */
package com.prilaren.jalrodex.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.research.res.Ids;
import app.research.res.Layouts;

public class ResearchFinishView extends RelativeLayout {

    public RelativeLayout container;
    public TextView messageText;
    public ImageView closeButton;

    /**
     * Set by show; while it is null, the close button only hides the view.
     */
    public FinishListener listener;

    public ResearchFinishView(Context context) {
        this(context, null);
    }

    public ResearchFinishView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ResearchFinishView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    /**
     * INVISIBLE keeps the view's layout space, unlike GONE, so showing it again causes no relayout
     * of its siblings.
     */
    public void hide() {
        setVisibility(INVISIBLE);
    }

    public final void initViews() {
        View view = LayoutInflater.from(getContext())
                .inflate(Layouts.viewResearchFinish, this);
        container = view.findViewById(Ids.rlFinish);
        messageText = view.findViewById(Ids.tvFinish);
        closeButton = view.findViewById(Ids.ivFinishClose);
        bindClicks();
    }

    public final void bindClicks() {
        // Setting a listener makes the container clickable, so taps inside the message window are
        // consumed rather than passing to views beneath.
        container.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // 窗口内的点击事件不处理
            }
        });

        closeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hiding comes before the callback, so the listener runs with the view already
                // invisible.
                hide();
                if (listener != null) {
                    listener.onCloseClick();
                }
            }
        });
    }

    public void show(String message, FinishListener l) {
        listener = l;
        setVisibility(VISIBLE);
        messageText.setText(message);
    }

    public interface FinishListener {
        void onCloseClick();
    }

}
