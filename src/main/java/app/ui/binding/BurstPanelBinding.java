/*
 * Collects twenty required child views of a ConstraintLayout root, found by id, into one object of
 * public final fields, along with the root itself. The static bind method walks the ids in a fixed
 * nesting, one if per view, and builds the object only when every lookup returns non-null. The
 * first null lookup drops control out of the labeled block with id still holding the failing id.
 * That id is turned into a resource name and thrown inside a NullPointerException. The root is
 * stored twice, as root and as rootLayout, and both are the same object.
 */
package app.ui.binding;

import android.view.View;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.cherisher.face.beauty.editor.R;

/**
 * Holds only references; nothing in the class reads or changes any view, so the panel's state
 * lives in the views themselves or with the caller.
 */
public final class BurstPanelBinding {
    /**
     * Set from the rootView passed to bind after a cast, so the panel's layout root must be a
     * ConstraintLayout or bind throws ClassCastException.
     */
    public final ConstraintLayout root;
    public final ConstraintLayout infoLayout;
    public final ImageView intervalBackButton;
    public final ConstraintLayout intervalLayout;
    public final ImageView numberBackButton;
    public final ConstraintLayout numberLayout;
    /**
     * Refers to the same object as root, because bind passes the one cast rootView for both. A
     * change made through either field is seen through the other.
     */
    public final ConstraintLayout rootLayout;
    public final GridLayout intervalGrid;
    public final GridLayout numberGrid;
    public final ImageView panelArrow;
    public final TextView infoIntervalText;
    public final TextView infoNumberText;
    public final TextView intervalValueText;
    public final TextView intervalLabelText;
    public final TextView intervalTimeTip;
    public final TextView intervalTip;
    public final TextView intervalTitle;
    public final TextView numberValueText;
    public final TextView numberLabelText;
    public final TextView numberTimeTip;
    public final TextView numberTitle;
    /**
     * Typed as plain View, so bind takes whatever view carries view_burst_info_line with no cast,
     * and this lookup cannot fail on type.
     */
    public final View infoLine;
    /**
     * Assigns arguments in order with no null check. There are twenty-two parameters, several of
     * the same type, so argument order must match field order exactly or the wrong views land in
     * the fields.
     */
    public BurstPanelBinding(ConstraintLayout root, ConstraintLayout infoLayout, ImageView intervalBackButton,
            ConstraintLayout intervalLayout, ImageView numberBackButton, ConstraintLayout numberLayout,
            ConstraintLayout rootLayout, GridLayout intervalGrid, GridLayout numberGrid, ImageView panelArrow,
            TextView infoIntervalText, TextView infoNumberText, TextView intervalValueText,
            TextView intervalLabelText, TextView intervalTimeTip, TextView intervalTip, TextView intervalTitle,
            TextView numberValueText, TextView numberLabelText, TextView numberTimeTip, TextView numberTitle,
            View infoLine) {
        this.root = root;
        this.infoLayout = infoLayout;
        this.intervalBackButton = intervalBackButton;
        this.intervalLayout = intervalLayout;
        this.numberBackButton = numberBackButton;
        this.numberLayout = numberLayout;
        this.rootLayout = rootLayout;
        this.intervalGrid = intervalGrid;
        this.numberGrid = numberGrid;
        this.panelArrow = panelArrow;
        this.infoIntervalText = infoIntervalText;
        this.infoNumberText = infoNumberText;
        this.intervalValueText = intervalValueText;
        this.intervalLabelText = intervalLabelText;
        this.intervalTimeTip = intervalTimeTip;
        this.intervalTip = intervalTip;
        this.intervalTitle = intervalTitle;
        this.numberValueText = numberValueText;
        this.numberLabelText = numberLabelText;
        this.numberTimeTip = numberTimeTip;
        this.numberTitle = numberTitle;
        this.infoLine = infoLine;
    }

    /**
     * Expects the root of the burst panel layout. Failure comes out as an exception, never a null
     * result, so callers need no null check but must not pass a view that lacks any of the twenty
     * ids.
     */
    public static BurstPanelBinding bind(View rootView) {
        // Holds the id of the view currently being looked up. It is assigned as the block's first
        // statement, so it is definitely set when the message code after the block uses it.
        int id;
        // Control leaves this block either by the return at the innermost level or by falling past
        // its end once any lookup yields null. Only the second path reaches the exception.
        missingId: {
            id = R.id.cl_burst_info_layout;
            // Lookup order decides which id is reported when several are absent: with both
            // cl_burst_info_layout and tv_burst_number missing, only cl_burst_info_layout appears
            // in the message.
            ConstraintLayout infoLayout = (ConstraintLayout) rootView.findViewById(R.id.cl_burst_info_layout);
            if (infoLayout != null) {
                id = R.id.cl_burst_interval_back;
                // The cast follows the field type, not the id's prefix. The view with
                // cl_burst_interval_back must be an ImageView or a subclass, or bind throws
                // ClassCastException instead of the missing-view message.
                ImageView intervalBackButton = (ImageView) rootView.findViewById(R.id.cl_burst_interval_back);
                if (intervalBackButton != null) {
                    id = R.id.cl_burst_interval_layout;
                    ConstraintLayout intervalLayout = (ConstraintLayout) rootView.findViewById(R.id.cl_burst_interval_layout);
                    if (intervalLayout != null) {
                        id = R.id.cl_burst_number_back;
                        ImageView numberBackButton = (ImageView) rootView.findViewById(R.id.cl_burst_number_back);
                        if (numberBackButton != null) {
                            id = R.id.cl_burst_number_layout;
                            ConstraintLayout numberLayout = (ConstraintLayout) rootView.findViewById(R.id.cl_burst_number_layout);
                            if (numberLayout != null) {
                                // Casts rootView here, midway through the lookups, with no id
                                // update. If the root is not a ConstraintLayout, the
                                // ClassCastException appears only once the five earlier views were
                                // all found; if one of them is missing, the missing-view exception
                                // is thrown first.
                                ConstraintLayout rootLayout = (ConstraintLayout) rootView;
                                id = R.id.gl_burst_interval_grid;
                                // GridLayout is the platform android.widget class, so a layout
                                // that uses the AndroidX grid under this id would fail the cast.
                                GridLayout intervalGrid = (GridLayout) rootView.findViewById(R.id.gl_burst_interval_grid);
                                if (intervalGrid != null) {
                                    id = R.id.gl_burst_number_grid;
                                    GridLayout numberGrid = (GridLayout) rootView.findViewById(R.id.gl_burst_number_grid);
                                    if (numberGrid != null) {
                                        id = R.id.iv_burst_panel_arrow;
                                        ImageView panelArrow = (ImageView) rootView.findViewById(R.id.iv_burst_panel_arrow);
                                        if (panelArrow != null) {
                                            id = R.id.tv_burst_info_interval;
                                            TextView infoIntervalText = (TextView) rootView.findViewById(R.id.tv_burst_info_interval);
                                            if (infoIntervalText != null) {
                                                id = R.id.tv_burst_info_number;
                                                TextView infoNumberText = (TextView) rootView.findViewById(R.id.tv_burst_info_number);
                                                if (infoNumberText != null) {
                                                    id = R.id.tv_burst_interval;
                                                    // Two ids differ only by suffix: tv_burst_interval
                                                    // binds intervalValueText and tv_burst_interval_text
                                                    // binds intervalLabelText. The number-side ids below
                                                    // pair the same way.
                                                    TextView intervalValueText = (TextView) rootView.findViewById(R.id.tv_burst_interval);
                                                    if (intervalValueText != null) {
                                                        id = R.id.tv_burst_interval_text;
                                                        TextView intervalLabelText = (TextView) rootView.findViewById(R.id.tv_burst_interval_text);
                                                        if (intervalLabelText != null) {
                                                            id = R.id.tv_burst_interval_time_tip;
                                                            TextView intervalTimeTip = (TextView) rootView.findViewById(R.id.tv_burst_interval_time_tip);
                                                            if (intervalTimeTip != null) {
                                                                id = R.id.tv_burst_interval_tip;
                                                                // intervalTip has no number-side counterpart, so the
                                                                // interval half of the panel binds one more TextView
                                                                // than the number half.
                                                                TextView intervalTip = (TextView) rootView.findViewById(R.id.tv_burst_interval_tip);
                                                                if (intervalTip != null) {
                                                                    id = R.id.tv_burst_interval_title;
                                                                    TextView intervalTitle = (TextView) rootView.findViewById(R.id.tv_burst_interval_title);
                                                                    if (intervalTitle != null) {
                                                                        id = R.id.tv_burst_number;
                                                                        TextView numberValueText = (TextView) rootView.findViewById(R.id.tv_burst_number);
                                                                        if (numberValueText != null) {
                                                                            id = R.id.tv_burst_number_text;
                                                                            TextView numberLabelText = (TextView) rootView.findViewById(R.id.tv_burst_number_text);
                                                                            if (numberLabelText != null) {
                                                                                id = R.id.tv_burst_number_time_tip;
                                                                                TextView numberTimeTip = (TextView) rootView.findViewById(R.id.tv_burst_number_time_tip);
                                                                                if (numberTimeTip != null) {
                                                                                    id = R.id.tv_burst_number_title;
                                                                                    TextView numberTitle = (TextView) rootView.findViewById(R.id.tv_burst_number_title);
                                                                                    if (numberTitle != null) {
                                                                                        id = R.id.view_burst_info_line;
                                                                                        View infoLine = rootView.findViewById(R.id.view_burst_info_line);
                                                                                        if (infoLine != null) {
                                                                                            // Reached only when all twenty lookups succeeded.
                                                                                            // rootView is cast again here, the same cast that
                                                                                            // produced rootLayout, so root and rootLayout are
                                                                                            // one object.
                                                                                            return new BurstPanelBinding((ConstraintLayout) rootView, infoLayout, intervalBackButton,
                                                                                                    intervalLayout, numberBackButton, numberLayout, rootLayout, intervalGrid,
                                                                                                    numberGrid, panelArrow, infoIntervalText, infoNumberText, intervalValueText,
                                                                                                    intervalLabelText, intervalTimeTip, intervalTip, intervalTitle, numberValueText,
                                                                                                    numberLabelText, numberTimeTip, numberTitle, infoLine);
                                                                                        }
                                                                                    }
                                                                                }
                                                                            }
                                                                        }
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // getResourceName returns the package-qualified type/entry form; for example, when only
        // the info line is absent the message ends in id/view_burst_info_line. If the id is not in
        // those resources, it throws Resources.NotFoundException instead.
        String missingId = rootView.getResources().getResourceName(id);
        // NullPointerException is the only failure this method signals for a missing view. Callers
        // that want to recover must catch it around bind, because no null is ever returned.
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
