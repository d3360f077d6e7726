/*
 * Wires MainActivity's views to its fields and click handlers when the constructor runs, and
 * undoes that wiring in unbind. The constructor fills the activity's view fields from the source
 * view and attaches debounced listeners that forward taps to the activity's click methods. It
 * keeps each view that gets a listener in its own field so unbind can detach it later. Required
 * views must exist in the layout, while the photo, video, album and camera buttons are optional
 * and skipped when absent.
 */
package com.weltetec.xt.activity;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.cherisher.face.beauty.editor.R;
import com.weltetec.xt.view.MainDisplayView;
import com.weltetec.xt.view.XConstraintLayout;

/**
 * Binds MainActivity's views and click listeners.
 */
public class MainActivity_ViewBinding implements Unbinder {
    /**
     * The activity being bound; unbind sets it to null and uses that null to detect a repeated
     * call.
     */
    private MainActivity target;

    /**
     * Each of these fields holds a view that received a click listener, kept only so unbind can
     * remove the listener; an optional button's field stays null when the layout lacks that view.
     */
    private View debugClickView;
    private View proClickView;
    private View recommendBgClickView;
    private View recommendClickView;
    private View photoTextView;
    private View videoTextView;
    private View albumTextView;
    private View cameraTextView;
    private View photoIconView;
    private View videoIconView;
    private View albumIconView;
    private View settingView;

    /**
     * Each required lookup throws with its description string if the id is missing from source, so
     * a layout without one of those views fails here rather than later.
     */
    public MainActivity_ViewBinding(MainActivity target, View source) {
        this.target = target;

        // Bind Root Layout
        target.rootLayout = Utils.findRequiredViewAsType(source, R.id.cl_root, "field 'rootLayout'", XConstraintLayout.class);

        // Bind Debug Text
        View debugView = Utils.findRequiredView(source, R.id.tv_debug, "field 'debugTv' and method 'clickDebug'");
        // One lookup serves both the field and the listener: the view is cast to TextView for the
        // field, and the same instance is stored for unbinding.
        target.debugTv = Utils.castView(debugView, R.id.tv_debug, "field 'debugTv'", TextView.class);
        debugClickView = debugView;
        // DebouncingOnClickListener drops a click that arrives before the previous debounced click
        // has been released, so a fast double tap calls clickDebug once.
        debugView.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.clickDebug();
            }
        });

        // Bind Pro Icon
        View proView = Utils.findRequiredView(source, R.id.iv_pro, "field 'proIv' and method 'clickPro'");
        target.proIv = Utils.castView(proView, R.id.iv_pro, "field 'proIv'", ImageView.class);
        proClickView = proView;
        proView.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.clickPro();
            }
        });
        
        // Bind Top Bar
        target.topBar = Utils.findRequiredViewAsType(source, com.prilaren.album.R.id.cl_top_bar, "field 'topBar'", ConstraintLayout.class);

        // Bind Recommendation
        View recommendBgView = Utils.findRequiredView(source, R.id.iv_recommend_bg, "field 'recommendBgIv'");
        target.recommendBgIv = Utils.castView(recommendBgView, R.id.iv_recommend_bg, "field 'recommendBgIv'", ImageView.class);
        recommendBgClickView = recommendBgView;
        // The background image and the recommend icon both call clickRecommend, so tapping either
        // area has the same effect.
        recommendBgView.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.clickRecommend();
            }
        });
        
        View recommendView = Utils.findRequiredView(source, R.id.iv_recommend, "field 'recommendIv'");
        target.recommendIv = Utils.castView(recommendView, R.id.iv_recommend, "field 'recommendIv'", ImageView.class);
        recommendClickView = recommendView;
        recommendView.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.clickRecommend();
            }
        });

        // Bind Display View
        target.displayView = Utils.findRequiredViewAsType(source, R.id.view_banner, "field 'displayView'", MainDisplayView.class);

        // Bind Auxiliary Menu
        target.auxiliaryMenu = Utils.findRequiredViewAsType(source, R.id.cl_auxiliary_menu, "field 'auxiliaryMenu'", ConstraintLayout.class);
        // topBar, displayView, auxiliaryMenu and moreIv get no listener here, so unbind only nulls
        // their fields.
        target.moreIv = Utils.findRequiredViewAsType(source, R.id.iv_more, "field 'moreIv'", ImageView.class);

        // Bind Buttons (Photo, Video, Album, Camera)
        View albumIcon = source.findViewById(R.id.iv_album);
        if (albumIcon != null) {
            albumIconView = albumIcon;
            albumIcon.setOnClickListener(new DebouncingOnClickListener() {
                @Override
                public void doClick(View v) {
                    target.clickAlbum();
                }
            });
        }

        // The icon and label of one button forward to the same method, so either can be tapped for
        // that action.
        View albumText = source.findViewById(R.id.tv_album);
        if (albumText != null) {
            albumTextView = albumText;
            albumText.setOnClickListener(new DebouncingOnClickListener() {
                @Override
                public void doClick(View v) {
                    target.clickAlbum();
                }
            });
        }

        View photoIcon = source.findViewById(R.id.iv_photo);
        if (photoIcon != null) {
            photoIconView = photoIcon;
            photoIcon.setOnClickListener(new DebouncingOnClickListener() {
                @Override
                public void doClick(View v) {
                    target.clickPhoto();
                }
            });
        }

        View photoText = source.findViewById(R.id.tv_photo);
        if (photoText != null) {
            photoTextView = photoText;
            photoText.setOnClickListener(new DebouncingOnClickListener() {
                @Override
                public void doClick(View v) {
                    target.clickPhoto();
                }
            });
        }

        View videoIcon = source.findViewById(R.id.iv_video);
        if (videoIcon != null) {
            videoIconView = videoIcon;
            videoIcon.setOnClickListener(new DebouncingOnClickListener() {
                @Override
                public void doClick(View v) {
                    target.clickVideo();
                }
            });
        }

        View videoText = source.findViewById(R.id.tv_video);
        if (videoText != null) {
            videoTextView = videoText;
            videoText.setOnClickListener(new DebouncingOnClickListener() {
                @Override
                public void doClick(View v) {
                    target.clickVideo();
                }
            });
        }

        // The camera action has only a label binding; no icon view is looked up for it.
        View cameraText = source.findViewById(R.id.tv_camera);
        if (cameraText != null) {
            cameraTextView = cameraText;
            cameraText.setOnClickListener(new DebouncingOnClickListener() {
                @Override
                public void doClick(View v) {
                    target.clickCamera();
                }
            });
        }
        
        // Bind Setting
        settingView = Utils.findRequiredView(source, R.id.iv_setting, "method 'clickSetting'");
        settingView.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.clickSetting();
            }
        });
    }

    @Override
    public void unbind() {
        // Reading target into a local and clearing the field before any other step makes a second
        // unbind call throw instead of repeating the cleanup.
        MainActivity target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.rootLayout = null;
        target.debugTv = null;
        target.proIv = null;
        target.topBar = null;
        target.recommendBgIv = null;
        target.recommendIv = null;
        target.displayView = null;
        target.auxiliaryMenu = null;
        target.moreIv = null;

        // These four views and settingView came from required lookups in the constructor, so they
        // are dereferenced without null checks.
        debugClickView.setOnClickListener(null);
        debugClickView = null;
        proClickView.setOnClickListener(null);
        proClickView = null;
        recommendBgClickView.setOnClickListener(null);
        recommendBgClickView = null;
        recommendClickView.setOnClickListener(null);
        recommendClickView = null;
        
        // Optional views are checked because a layout may lack them, in which case their fields
        // were never set.
        if (albumIconView != null) {
            albumIconView.setOnClickListener(null);
            albumIconView = null;
        }
        if (albumTextView != null) {
            albumTextView.setOnClickListener(null);
            albumTextView = null;
        }
        if (photoIconView != null) {
            photoIconView.setOnClickListener(null);
            photoIconView = null;
        }
        if (photoTextView != null) {
            photoTextView.setOnClickListener(null);
            photoTextView = null;
        }
        if (videoIconView != null) {
            videoIconView.setOnClickListener(null);
            videoIconView = null;
        }
        if (videoTextView != null) {
            videoTextView.setOnClickListener(null);
            videoTextView = null;
        }
        if (cameraTextView != null) {
            cameraTextView.setOnClickListener(null);
            cameraTextView = null;
        }
        settingView.setOnClickListener(null);
        settingView = null;
    }
}
