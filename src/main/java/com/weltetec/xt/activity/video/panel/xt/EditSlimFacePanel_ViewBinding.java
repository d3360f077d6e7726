/*
 * Binds the slim-face panel's views and two click handlers. The constructor looks up each view in
 * source by resource id, stores it in a panel field, and for the paint and degree icons also
 * installs a debouncing click listener that calls back into the panel. unbind() clears the fields
 * and detaches both listeners. The panel must expose clickPaint() and clickDegree(), and its
 * layout must contain every id, or construction throws.
 */
package com.weltetec.xt.activity.video.panel.xt;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.cherisher.face.beauty.editor.R;
import com.weltetec.xt.view.AdjustSeekBar;
import com.weltetec.xt.view.MultiGradeView;
import com.prilaren.album.view.SmartRecyclerView;

public class EditSlimFacePanel_ViewBinding implements Unbinder {
    private EditSlimFacePanel target;

    /**
     * Kept only so unbind() can remove the click listener later, since the panel's own field is
     * cleared first.
     */
    private View paintClickView;
    private View degreeClickView;

    public EditSlimFacePanel_ViewBinding(final EditSlimFacePanel target, View source) {
        this.target = target;

        target.seekbarCl = Utils.findRequiredViewAsType(source, R.id.cl_seekbar, "field 'seekbarCl'", ConstraintLayout.class);
        target.manualRv = Utils.findRequiredViewAsType(source, R.id.rv_manual_menu, "field 'manualRv'", SmartRecyclerView.class);
        // Looked up as a plain View first so the same instance can both be cast into paintIv and
        // receive the listener; the message names the field and method for the error thrown when
        // the id is missing.
        View paintView = Utils.findRequiredView(source, R.id.iv_paint, "field 'paintIv' and method 'clickPaint'");
        target.paintIv = Utils.castView(paintView, R.id.iv_paint, "field 'paintIv'", ImageView.class);
        paintClickView = paintView;
        // The debouncing listener drops a repeat click that arrives before the previous one has
        // been handled, so clickPaint() is not run twice by a fast double tap.
        paintView.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.clickPaint();
            }
        });
        View degreeView = Utils.findRequiredView(source, R.id.iv_degree, "field 'degreeIv' and method 'clickDegree'");
        target.degreeIv = Utils.castView(degreeView, R.id.iv_degree, "field 'degreeIv'", ImageView.class);
        degreeClickView = degreeView;
        degreeView.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.clickDegree();
            }
        });
        target.intensitySb = Utils.findRequiredViewAsType(source, R.id.sb_intensity, "field 'intensitySb'", AdjustSeekBar.class);
        target.multiGradeView = Utils.findRequiredViewAsType(source, R.id.multi_grade_View, "field 'multiGradeView'", MultiGradeView.class);
        target.tvTitle = Utils.findRequiredViewAsType(source, R.id.tvTitle, "field 'tvTitle'", TextView.class);
    }

    @Override
    public void unbind() {
        EditSlimFacePanel target = this.target;
        // Second unbind() throws here, before the click views, already nulled, would be
        // dereferenced.
        if (target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }
        this.target = null;

        target.seekbarCl = null;
        target.manualRv = null;
        target.paintIv = null;
        target.degreeIv = null;
        target.intensitySb = null;
        target.multiGradeView = null;
        target.tvTitle = null;

        // Removing the listener releases the anonymous class, which holds a reference to the panel
        // through target.
        paintClickView.setOnClickListener(null);
        paintClickView = null;
        degreeClickView.setOnClickListener(null);
        degreeClickView = null;
    }
}
