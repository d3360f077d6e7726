/*
 * Connects a DebugDialog to its inflated layout. The constructor looks up each required view by
 * id, casts the seven TextViews and stores them in the dialog's fields, and gives each clickable
 * view a debouncing listener that calls the matching abstract handler. Each clickable view is also
 * kept in a field of its own so that unbind can later detach its listener. unbind may run only
 * once per binding; it clears the dialog's fields, each listener and each stored view.
 */
package com.weltetec.xt.dialog;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.cherisher.face.beauty.editor.R;

public class DebugDialog_ViewBinding implements Unbinder {
	private DebugDialog debugDialog;

	private View debugUrlView;
	private View configExportView;
	private View cpuLevelView;
	private View deliveryView;
	private View changeMemoryView;
	private View faceMagicView;

	private View mainLayoutView, blankView;

	private View resetMaskView;
	private View cdnDialogView;
	private View draneTraView;
	private View draneTraSignView;
	private View consumeVipView;
	private View ratingView;

	/**
	 * source is the root view to search. Every lookup goes through Butter Knife's
	 * findRequiredView, which throws if the id is absent, so the layout must hold all fifteen
	 * views or construction fails partway with some fields already set.
	 */
	public DebugDialog_ViewBinding(final DebugDialog debugDialog, View source) {
		this.debugDialog = debugDialog;

		// The description string appears only in the exception message when the view is missing or
		// of the wrong type, and it names both the field and the handler bound to it.
		View view = Utils.findRequiredView(source, R.id.tvDebugUrl, "field 'tvDebugUrl' and method 'onClickServer'");
		debugDialog.tvDebugUrl = Utils.castView(view, R.id.tvDebugUrl, "field 'tvDebugUrl'", TextView.class);
		// Kept so unbind can remove this listener; the anonymous listener holds the dialog, so a
		// listener left attached would keep the dialog reachable from the view.
		debugUrlView = view;
		// Butter Knife's debouncing listener drops a second click that arrives before it
		// re-enables itself, so a fast double tap calls onClickServer once.
		view.setOnClickListener(new DebouncingOnClickListener() {
			@Override
			public void doClick(View v) {
				debugDialog.onClickServer();
			}
		});

		view = Utils.findRequiredView(source, R.id.tvConfigExport, "field 'tvConfigExport' and method 'onClickConfigExport'");
		debugDialog.tvConfigExport = Utils.castView(view, R.id.tvConfigExport, "field 'tvConfigExport'", TextView.class);
		configExportView = view;
		view.setOnClickListener(new DebouncingOnClickListener() {
			@Override
			public void doClick(View v) {
				debugDialog.onClickConfigExport();
			}
		});

		// Here the layout id, the field and the handler all have different names, so match them by
		// this line rather than by name.
		view = Utils.findRequiredView(source, R.id.tv_device_level, "field 'deviceLevel' and method 'onClickCpuLevel'");
		debugDialog.deviceLevel = Utils.castView(view, R.id.tv_device_level, "field 'deviceLevel'", TextView.class);
		cpuLevelView = view;
		view.setOnClickListener(new DebouncingOnClickListener() {
			@Override
			public void doClick(View v) {
				debugDialog.onClickCpuLevel();
			}
		});

		view = Utils.findRequiredView(source, R.id.tvDelivery, "field 'tvDelivery' and method 'onClickDelivery'");
		debugDialog.tvDelivery = Utils.castView(view, R.id.tvDelivery, "field 'tvDelivery'", TextView.class);
		deliveryView = view;
		view.setOnClickListener(new DebouncingOnClickListener() {
			@Override
			public void doClick(View v) {
				debugDialog.onClickDelivery();
			}
		});

		view = Utils.findRequiredView(source, R.id.tvDebugChangeMemory, "field 'tvDebugChangeMemory' and method 'onClickChangeMemory'");
		debugDialog.tvDebugChangeMemory = Utils.castView(view, R.id.tvDebugChangeMemory, "field 'tvDebugChangeMemory'", TextView.class);
		changeMemoryView = view;
		view.setOnClickListener(new DebouncingOnClickListener() {
			@Override
			public void doClick(View v) {
				debugDialog.onClickChangeMemory();
			}
		});

		// tvRegionCode has no click handler, so one call finds and casts it and no view is kept
		// for unbinding.
		debugDialog.tvRegionCode = Utils.findRequiredViewAsType(source, R.id.tvRegionCode, "field 'tvRegionCode'", TextView.class);

		view = Utils.findRequiredView(source, R.id.tvFaceMagic, "field 'tvFaceMagic' and method 'onClickFaceMagic'");
		debugDialog.tvFaceMagic = Utils.castView(view, R.id.tvFaceMagic, "field 'tvFaceMagic'", TextView.class);
		faceMagicView = view;
		view.setOnClickListener(new DebouncingOnClickListener() {
			@Override
			public void doClick(View v) {
				debugDialog.onClickFaceMagic();
			}
		});

		// The main layout and the blank view below both forward clicks to clickMain; each needs
		// its own listener and field because unbind clears them separately.
		view = Utils.findRequiredView(source, R.id.cl_main, "method 'clickMain'");
		mainLayoutView = view;
		view.setOnClickListener(new DebouncingOnClickListener() {
			@Override
			public void doClick(View v) {
				debugDialog.clickMain();
			}
		});
		view = Utils.findRequiredView(source, R.id.view_blank, "method 'clickMain'");
		blankView = view;
		view.setOnClickListener(new DebouncingOnClickListener() {
			@Override
			public void doClick(View v) {
				debugDialog.clickMain();
			}
		});

		// From here on the views have handlers but no dialog field, so they are only looked up,
		// never cast, and stored only for unbind.
		view = Utils.findRequiredView(source, R.id.tvResetMask, "method 'onClickResetMask'");
		resetMaskView = view;
		view.setOnClickListener(new DebouncingOnClickListener() {
			@Override
			public void doClick(View v) {
				debugDialog.onClickResetMask();
			}
		});

		view = Utils.findRequiredView(source, R.id.tvCdnDialog, "method 'onClickCdnDialog'");
		cdnDialogView = view;
		view.setOnClickListener(new DebouncingOnClickListener() {
			@Override
			public void doClick(View v) {
				debugDialog.onClickCdnDialog();
			}
		});


		view = Utils.findRequiredView(source, R.id.tvDraneTra, "method 'onClickDraneTra'");
		draneTraView = view;
		view.setOnClickListener(new DebouncingOnClickListener() {
			@Override
			public void doClick(View v) {
				debugDialog.onClickDraneTra();
			}
		});

		view = Utils.findRequiredView(source, R.id.tvDraneTraSign, "method 'onClickDraneTraSign'");
		draneTraSignView = view;
		view.setOnClickListener(new DebouncingOnClickListener() {
			@Override
			public void doClick(View v) {
				debugDialog.onClickDraneTraSign();
			}
		});

		view = Utils.findRequiredView(source, R.id.tvConsumeVip, "method 'onClickConsumeVip'");
		consumeVipView = view;
		view.setOnClickListener(new DebouncingOnClickListener() {
			@Override
			public void doClick(View v) {
				debugDialog.onClickConsumeVip();
			}
		});

		view = Utils.findRequiredView(source, R.id.tvRating, "method 'onClickRating'");
		ratingView = view;
		view.setOnClickListener(new DebouncingOnClickListener() {
			@Override
			public void doClick(View v) {
				debugDialog.onClickRating();
			}
		});
	}

	/**
	 * Clears the binding in both directions: the dialog loses its view references, and each view
	 * loses its listener, which holds the dialog.
	 */
	@Override
	public void unbind() {
		DebugDialog debugDialog = this.debugDialog;
		if (debugDialog == null) {
			throw new IllegalStateException("Bindings already cleared.");
		} else {
			// Nulling this first makes a second call hit the check above and throw, instead of
			// calling methods on view fields that are already null.
			this.debugDialog = null;

			debugDialog.tvDebugUrl = null;
			debugDialog.tvConfigExport = null;
			debugDialog.deviceLevel = null;
			debugDialog.tvDelivery = null;
			debugDialog.tvDebugChangeMemory = null;
			// tvRegionCode is nulled on the dialog like the others but has no listener to remove
			// below.
			debugDialog.tvRegionCode = null;
			debugDialog.tvFaceMagic = null;

			debugUrlView.setOnClickListener(null);
			debugUrlView = null;

			configExportView.setOnClickListener(null);
			configExportView = null;

			cpuLevelView.setOnClickListener(null);
			cpuLevelView = null;

			deliveryView.setOnClickListener(null);
			deliveryView = null;

			changeMemoryView.setOnClickListener(null);
			changeMemoryView = null;

			faceMagicView.setOnClickListener(null);
			faceMagicView = null;

			mainLayoutView.setOnClickListener(null);
			mainLayoutView = null;

			blankView.setOnClickListener(null);
			blankView = null;

			resetMaskView.setOnClickListener(null);
			resetMaskView = null;

			cdnDialogView.setOnClickListener(null);
			cdnDialogView = null;

			draneTraView.setOnClickListener(null);
			draneTraView = null;

			draneTraSignView.setOnClickListener(null);
			draneTraSignView = null;

			consumeVipView.setOnClickListener(null);
			consumeVipView = null;

			ratingView.setOnClickListener(null);
			ratingView = null;
		}
	}
}
