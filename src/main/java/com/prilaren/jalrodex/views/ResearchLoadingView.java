/*
 * A covering overlay with a spinning icon, shown while something loads. show makes it visible and
 * attaches an endless one-second rotation to the icon. hide removes that animation and makes the
 * overlay invisible.
 */
package com.prilaren.jalrodex.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import app.research.res.Ids;
import app.research.res.Layouts;

public class ResearchLoadingView extends RelativeLayout {

    public ImageView loadingIcon;

    public ResearchLoadingView(Context context) {
        this(context, null);
    }

    public ResearchLoadingView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ResearchLoadingView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    public void hide() {
        // Clearing the animation first stops the endless rotation instead of leaving it attached
        // to a hidden icon.
        loadingIcon.clearAnimation();
        setVisibility(INVISIBLE);
    }

    public final void initViews() {
        View view = LayoutInflater.from(getContext())
                .inflate(Layouts.viewResearchLoading, this);
        loadingIcon = view.findViewById(Ids.ivLoading);
        // Swallow clicks so views underneath can't be touched while loading
        setOnClickListener(v -> {

        });
    }

    public void show() {
        setVisibility(VISIBLE);
        // Pivots at 0.5 of the icon's own width and height, which is its centre, turning from 0 to
        // 360 degrees.
        RotateAnimation ra = new RotateAnimation(0, 360,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        // -1 equals Animation.INFINITE, so the turn repeats until hide clears it; each turn takes
        // 1000 ms at constant speed because of the linear interpolator.
        ra.setRepeatCount(-1);
        ra.setDuration(1000);
        ra.setInterpolator(new LinearInterpolator());
        // Each show builds a new animation and replaces any animation already attached to the
        // icon.
        loadingIcon.setAnimation(ra);
    }

}
