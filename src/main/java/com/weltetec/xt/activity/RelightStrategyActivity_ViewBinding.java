/*
 * Connects the views of a relight strategy layout to fields of a RelightStrategyActivity and sends
 * taps on nine views to its click methods, then undoes both in unbind(). The constructor looks
 * each view up under source by resource id and fails at once if one is absent or of the wrong
 * type. Each view that gets a click handler receives a DebouncingOnClickListener that calls back
 * into the activity, and is kept in a private field. unbind() may run once after construction: it
 * clears the activity's view fields and removes every listener set here.
 */
package com.weltetec.xt.activity;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.cherisher.face.beauty.editor.R;
import com.weltetec.xt.view.VideoTextureView;

public class RelightStrategyActivity_ViewBinding implements Unbinder {
    /**
     * Activity that receives the bound views; it is set to null by unbind(), which is how a second
     * unbind() call is detected.
     */
    private RelightStrategyActivity target;

    /**
     * Kept only so unbind() can detach the back button's listener; the other private View fields
     * below serve the same purpose for their own click targets.
     */
    private View backView;

    private View reflectorView;

    private View coldView;

    private View atmosphereView;

    private View sunsetLeftView;

    private View warmView;

    private View sunsetRightView;

    private View projectorView;

    private View gradientView;

    /**
     * Each lookup throws IllegalStateException, quoting the field or method text passed in, when
     * an id is missing under source. A layout edit that drops or renames one of these ids
     * therefore fails here at bind time rather than later as a null field.
     */
    public RelightStrategyActivity_ViewBinding(final RelightStrategyActivity target,
            View source) {
        this.target = target;

        // Reused for every view that needs a listener; each one is copied to its private field
        // before the next lookup overwrites this variable.
        View view;
        target.strategySv = Utils.findRequiredViewAsType(source, R.id.sv_strategy, "field 'strategySv'", NestedScrollView.class);
        // The back button's id comes from the com.weltetec.moledetect R class, not the app's own R, so
        // the layout must carry that module's iv_back id.
        view = Utils.findRequiredView(source, com.weltetec.moledetect.R.id.iv_back, "field 'backIv' and method 'clickBack'");
        // castView reuses the view already found instead of searching again, so the backIv field
        // and the click target are the same ImageView.
        target.backIv = Utils.castView(view, com.weltetec.moledetect.R.id.iv_back, "field 'backIv'", ImageView.class);
        backView = view;
        // The anonymous listener captures target, so the view keeps a reference to the activity
        // until unbind() removes the listener. DebouncingOnClickListener ignores a tap that
        // arrives while an earlier debounced tap is still pending, so a fast double tap calls
        // clickBack once.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            
            public void doClick(View v) {
                target.clickBack();
            }
        });
        // These views are bound as fields with no click handler. findRequiredViewAsType also
        // checks the class, so an rv_popular that is not a RecyclerView throws instead of being
        // assigned.
        target.popularRl = Utils.findRequiredViewAsType(source, R.id.rl_popular, "field 'popularRl'", RelativeLayout.class);
        target.popularRv = Utils.findRequiredViewAsType(source, R.id.rv_popular, "field 'popularRv'", RecyclerView.class);
        target.reflectorVt = Utils.findRequiredViewAsType(source, R.id.vt_reflector, "field 'reflectorVt'", VideoTextureView.class);
        target.tempCl = Utils.findRequiredViewAsType(source, R.id.cl_temp, "field 'tempCl'", androidx.constraintlayout.widget.ConstraintLayout.class);
        target.coldVt = Utils.findRequiredViewAsType(source, R.id.vt_cold, "field 'coldVt'", VideoTextureView.class);
        target.warmVt = Utils.findRequiredViewAsType(source, R.id.vt_warm, "field 'warmVt'", VideoTextureView.class);
        target.atmosphereVt = Utils.findRequiredViewAsType(source, R.id.vt_atmosphere, "field 'atmosphereVt'", VideoTextureView.class);
        target.sunsetCl = Utils.findRequiredViewAsType(source, R.id.cl_sunset, "field 'sunsetCl'", androidx.constraintlayout.widget.ConstraintLayout.class);
        target.sunsetLeftVt = Utils.findRequiredViewAsType(source, R.id.vt_sunset_left, "field 'sunsetLeftVt'", VideoTextureView.class);
        target.sunsetRightIv = Utils.findRequiredViewAsType(source, R.id.iv_sunset_right, "field 'sunsetRightIv'", ImageView.class);
        target.projectorRv = Utils.findRequiredViewAsType(source, R.id.rv_projector, "field 'projectorRv'", RecyclerView.class);
        target.gradientVt = Utils.findRequiredViewAsType(source, R.id.vt_gradient, "field 'gradientVt'", VideoTextureView.class);
        target.epilogTv = Utils.findRequiredViewAsType(source, R.id.tv_epilog, "field 'epilogTv'", TextView.class);
        target.reflectorIv = Utils.findRequiredViewAsType(source, R.id.iv_reflector, "field 'reflectorIv'", ImageView.class);
        target.coldIv = Utils.findRequiredViewAsType(source, R.id.iv_cold, "field 'coldIv'", ImageView.class);
        target.warmIv = Utils.findRequiredViewAsType(source, R.id.iv_warm, "field 'warmIv'", ImageView.class);
        target.atmosphereIv = Utils.findRequiredViewAsType(source, R.id.iv_atmosphere, "field 'atmosphereIv'", ImageView.class);
        target.sunsetLeftIv = Utils.findRequiredViewAsType(source, R.id.iv_sunset_left, "field 'sunsetLeftIv'", ImageView.class);
        target.gradientIv = Utils.findRequiredViewAsType(source, R.id.iv_gradient, "field 'gradientIv'", ImageView.class);
        // The tv_* views get click handlers but no activity field, and each runs its own method;
        // for example, tapping tv_cold calls clickCold. The iv_* and vt_* views bound above are
        // fields only.
        view = Utils.findRequiredView(source, R.id.tv_reflector, "method 'clickReflector'");
        reflectorView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            
            public void doClick(View v) {
                target.clickReflector();
            }
        });
        view = Utils.findRequiredView(source, R.id.tv_cold, "method 'clickCold'");
        coldView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            
            public void doClick(View v) {
                target.clickCold();
            }
        });
        view = Utils.findRequiredView(source, R.id.tv_warm, "method 'clickWarm'");
        warmView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            
            public void doClick(View v) {
                target.clickWarm();
            }
        });
        view = Utils.findRequiredView(source, R.id.tv_atmosphere, "method 'clickAtmosphere'");
        atmosphereView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            
            public void doClick(View v) {
                target.clickAtmosphere();
            }
        });
        view = Utils.findRequiredView(source, R.id.tv_sunset_left, "method 'clickSunsetLeft'");
        sunsetLeftView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            
            public void doClick(View v) {
                target.clickSunsetLeft();
            }
        });
        // The tap target here is tv_sunset_right; the matching image field is iv_sunset_right, and
        // there is no vt_sunset_right field.
        view = Utils.findRequiredView(source, R.id.tv_sunset_right, "method 'clickSunsetRight'");
        sunsetRightView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            
            public void doClick(View v) {
                target.clickSunsetRight();
            }
        });
        view = Utils.findRequiredView(source, R.id.tv_projector, "method 'clickProjector'");
        projectorView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            
            public void doClick(View v) {
                target.clickProjector();
            }
        });
        view = Utils.findRequiredView(source, R.id.tv_gradient, "method 'clickGradient'");
        gradientView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            
            public void doClick(View v) {
                target.clickGradient();
            }
        });
    }

    @Override
    public void unbind() {
        // Copies the field to a local and nulls it before anything else, so a second call throws
        // IllegalStateException instead of clearing again.
        RelightStrategyActivity target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        // Nulls all 21 view fields so the activity stops referencing the view hierarchy; activity
        // code that reads them after unbind() sees null.
        target.strategySv = null;
        target.backIv = null;
        target.popularRl = null;
        target.popularRv = null;
        target.reflectorVt = null;
        target.tempCl = null;
        target.coldVt = null;
        target.warmVt = null;
        target.atmosphereVt = null;
        target.sunsetCl = null;
        target.sunsetLeftVt = null;
        target.sunsetRightIv = null;
        target.projectorRv = null;
        target.gradientVt = null;
        target.epilogTv = null;
        target.reflectorIv = null;
        target.coldIv = null;
        target.warmIv = null;
        target.atmosphereIv = null;
        target.sunsetLeftIv = null;
        target.gradientIv = null;

        // Removing each listener breaks the reference from the view back to the activity held by
        // the anonymous class. The field is then nulled so this binding keeps no views either.
        backView.setOnClickListener(null);
        backView = null;
        reflectorView.setOnClickListener(null);
        reflectorView = null;
        coldView.setOnClickListener(null);
        coldView = null;
        warmView.setOnClickListener(null);
        warmView = null;
        atmosphereView.setOnClickListener(null);
        atmosphereView = null;
        sunsetLeftView.setOnClickListener(null);
        sunsetLeftView = null;
        sunsetRightView.setOnClickListener(null);
        sunsetRightView = null;
        projectorView.setOnClickListener(null);
        projectorView = null;
        gradientView.setOnClickListener(null);
        gradientView = null;
    }
}
