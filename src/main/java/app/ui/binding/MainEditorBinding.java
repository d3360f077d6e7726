/*
 * Collects the main editor screen's views into final fields in a single pass. bind walks a fixed
 * sequence of 28 IDs beneath the given root and breaks out at the first one with no view. If every
 * view is found, bind hands them all, plus the root cast to XConstraintLayout, to the constructor.
 * The same root object ends up in both root and rootView, and getRoot returns it. The IDs are
 * drawn from more than one package's ID class. A missing view ends in a NullPointerException whose
 * message names the resource of the first absent ID.
 */
package app.ui.binding;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.cherisher.face.beauty.editor.R;
import com.weltetec.xt.view.CustomNestedScrollView;
import com.weltetec.xt.view.MainDisplayView;
import com.weltetec.xt.view.RadiusCardView;
import com.weltetec.xt.view.XConstraintLayout;

/**
 * Holds 30 final view references, each set only by the constructor; nothing in this class reads or
 * changes the state of the views themselves.
 */
public final class MainEditorBinding {
    /**
     * When built by bind, this is the same object as rootView; getRoot returns this field.
     */
    @NonNull
    public final XConstraintLayout root;

    @NonNull
    public final RadiusCardView cardView;

    @NonNull
    public final ConstraintLayout clBottomArea;

    @NonNull
    public final ConstraintLayout clBottomBar;

    @NonNull
    public final ConstraintLayout clCameraBtn;

    @NonNull
    public final ConstraintLayout clCameraBtn2;

    @NonNull
    public final ConstraintLayout clFilter;

    @NonNull
    public final ConstraintLayout clGalleryBtn;

    @NonNull
    public final ConstraintLayout clGalleryBtn2;

    @NonNull
    public final ConstraintLayout clHair;

    @NonNull
    public final ConstraintLayout clMakeup;

    @NonNull
    public final ConstraintLayout clRetouch;

    @NonNull
    public final ConstraintLayout clTemplate;

    @NonNull
    public final ConstraintLayout clTopBar;

    @NonNull
    public final MainDisplayView displayView;

    @NonNull
    public final ImageView ivFilter;

    @NonNull
    public final ImageView ivHair;

    @NonNull
    public final ImageView ivMakeup;

    @NonNull
    public final ImageView ivPro;

    @NonNull
    public final ImageView ivResourceCenter;

    @NonNull
    public final ImageView ivRetouch;

    @NonNull
    public final ImageView ivSetting;

    @NonNull
    public final ImageView ivTemplate;

    @NonNull
    public final View placeholderView;

    /**
     * Filled from the constructor's rootView_ parameter, while the constructor's rootView
     * parameter goes to root; bind passes the same view for both.
     */
    @NonNull
    public final XConstraintLayout rootView;

    @NonNull
    public final CustomNestedScrollView scrollView;

    @NonNull
    public final View statusBarView;

    @NonNull
    public final TextView tvDebug;

    @NonNull
    public final TextView tvHair;

    @NonNull
    public final View viewBottomBg;

    /**
     * Argument order must match bind's call exactly, since most parameters share a type and a swap
     * would still compile. The first argument becomes root and rootView_ becomes rootView. No
     * argument is null-checked here; bind's lookups are what keep these fields non-null.
     */
    public MainEditorBinding(@NonNull XConstraintLayout rootView, @NonNull RadiusCardView cardView,
            @NonNull ConstraintLayout clBottomArea, @NonNull ConstraintLayout clBottomBar,
            @NonNull ConstraintLayout clCameraBtn, @NonNull ConstraintLayout clCameraBtn2,
            @NonNull ConstraintLayout clFilter, @NonNull ConstraintLayout clGalleryBtn,
            @NonNull ConstraintLayout clGalleryBtn2, @NonNull ConstraintLayout clHair,
            @NonNull ConstraintLayout clMakeup, @NonNull ConstraintLayout clRetouch,
            @NonNull ConstraintLayout clTemplate, @NonNull ConstraintLayout clTopBar,
            @NonNull MainDisplayView displayView, @NonNull ImageView ivFilter, @NonNull ImageView ivHair,
            @NonNull ImageView ivMakeup, @NonNull ImageView ivPro, @NonNull ImageView ivResourceCenter,
            @NonNull ImageView ivRetouch, @NonNull ImageView ivSetting, @NonNull ImageView ivTemplate,
            @NonNull View placeholderView, @NonNull XConstraintLayout rootView_,
            @NonNull CustomNestedScrollView scrollView, @NonNull View statusBarView, @NonNull TextView tvDebug,
            @NonNull TextView tvHair, @NonNull View viewBottomBg) {
        this.root = rootView;
        this.cardView = cardView;
        this.clBottomArea = clBottomArea;
        this.clBottomBar = clBottomBar;
        this.clCameraBtn = clCameraBtn;
        this.clCameraBtn2 = clCameraBtn2;
        this.clFilter = clFilter;
        this.clGalleryBtn = clGalleryBtn;
        this.clGalleryBtn2 = clGalleryBtn2;
        this.clHair = clHair;
        this.clMakeup = clMakeup;
        this.clRetouch = clRetouch;
        this.clTemplate = clTemplate;
        this.clTopBar = clTopBar;
        this.displayView = displayView;
        this.ivFilter = ivFilter;
        this.ivHair = ivHair;
        this.ivMakeup = ivMakeup;
        this.ivPro = ivPro;
        this.ivResourceCenter = ivResourceCenter;
        this.ivRetouch = ivRetouch;
        this.ivSetting = ivSetting;
        this.ivTemplate = ivTemplate;
        this.placeholderView = placeholderView;
        this.rootView = rootView_;
        this.scrollView = scrollView;
        this.statusBarView = statusBarView;
        this.tvDebug = tvDebug;
        this.tvHair = tvHair;
        this.viewBottomBg = viewBottomBg;
    }

    /**
     * Returns root, the very view that was passed to bind, not a child found inside it.
     */
    @NonNull
    public XConstraintLayout getRoot() {
        return this.root;
    }

    /**
     * Each findViewById call searches rootView and its descendants. Its generic result takes the
     * local variable's type, so an ID held by a view of a different class throws
     * ClassCastException at that assignment instead of reaching the null check.
     */
    @NonNull
    public static MainEditorBinding bind(@NonNull View rootView) {
        int id;
        missingId: {
            // id is reassigned before every lookup because the exit path reports whatever it
            // holds; a new lookup added without this assignment would make the message name the
            // previous ID.
            id = R.id.cardView;
            RadiusCardView cardView = rootView.findViewById(id);
            // break skips every later lookup and the return, jumping straight to the exception
            // after the labeled block.
            if (cardView == null) {
                break missingId;
            }

            id = R.id.clBottomArea;
            ConstraintLayout clBottomArea = rootView.findViewById(id);
            if (clBottomArea == null) {
                break missingId;
            }

            id = R.id.clBottomBar;
            ConstraintLayout clBottomBar = rootView.findViewById(id);
            if (clBottomBar == null) {
                break missingId;
            }

            id = R.id.clCameraBtn;
            ConstraintLayout clCameraBtn = rootView.findViewById(id);
            if (clCameraBtn == null) {
                break missingId;
            }

            id = R.id.clCameraBtn2;
            ConstraintLayout clCameraBtn2 = rootView.findViewById(id);
            if (clCameraBtn2 == null) {
                break missingId;
            }

            id = R.id.clFilter;
            ConstraintLayout clFilter = rootView.findViewById(id);
            if (clFilter == null) {
                break missingId;
            }

            id = R.id.clGalleryBtn;
            ConstraintLayout clGalleryBtn = rootView.findViewById(id);
            if (clGalleryBtn == null) {
                break missingId;
            }

            id = R.id.clGalleryBtn2;
            ConstraintLayout clGalleryBtn2 = rootView.findViewById(id);
            if (clGalleryBtn2 == null) {
                break missingId;
            }

            // Lookups run strictly in this order, and the order decides which ID gets reported
            // when several views are missing at once.
            id = R.id.clHair;
            ConstraintLayout clHair = rootView.findViewById(id);
            if (clHair == null) {
                break missingId;
            }

            id = R.id.clMakeup;
            ConstraintLayout clMakeup = rootView.findViewById(id);
            if (clMakeup == null) {
                break missingId;
            }

            id = R.id.clRetouch;
            ConstraintLayout clRetouch = rootView.findViewById(id);
            if (clRetouch == null) {
                break missingId;
            }

            id = R.id.clTemplate;
            ConstraintLayout clTemplate = rootView.findViewById(id);
            if (clTemplate == null) {
                break missingId;
            }

            // This ID is read from com.prilaren.album.R, not this app's R class. The lookup
            // matches whichever view in this tree carries that value.
            id = com.prilaren.album.R.id.clTopBar;
            ConstraintLayout clTopBar = rootView.findViewById(id);
            if (clTopBar == null) {
                break missingId;
            }

            id = R.id.displayView;
            MainDisplayView displayView = rootView.findViewById(id);
            if (displayView == null) {
                break missingId;
            }

            id = R.id.ivFilter;
            ImageView ivFilter = rootView.findViewById(id);
            if (ivFilter == null) {
                break missingId;
            }

            id = R.id.ivHair;
            ImageView ivHair = rootView.findViewById(id);
            if (ivHair == null) {
                break missingId;
            }

            id = R.id.ivMakeup;
            ImageView ivMakeup = rootView.findViewById(id);
            if (ivMakeup == null) {
                break missingId;
            }

            id = R.id.ivPro;
            ImageView ivPro = rootView.findViewById(id);
            if (ivPro == null) {
                break missingId;
            }

            id = R.id.ivResourceCenter;
            ImageView ivResourceCenter = rootView.findViewById(id);
            if (ivResourceCenter == null) {
                break missingId;
            }

            id = R.id.ivRetouch;
            ImageView ivRetouch = rootView.findViewById(id);
            if (ivRetouch == null) {
                break missingId;
            }

            id = R.id.ivSetting;
            ImageView ivSetting = rootView.findViewById(id);
            if (ivSetting == null) {
                break missingId;
            }

            id = R.id.ivTemplate;
            ImageView ivTemplate = rootView.findViewById(id);
            if (ivTemplate == null) {
                break missingId;
            }

            id = R.id.placeholderView;
            View placeholderView = rootView.findViewById(id);
            if (placeholderView == null) {
                break missingId;
            }

            // The cast sits midway through the lookups, so a root that is not an XConstraintLayout
            // throws ClassCastException only after the 23 lookups above succeed. If the root has
            // the wrong type and scrollView is also missing, the caller sees ClassCastException,
            // not the missing-view message.
            XConstraintLayout rootView_ = (XConstraintLayout) rootView;

            // scrollView's ID is read from org.litepal.R rather than
            // com.cherisher.face.beauty.editor.R, so the scroll view in this layout must carry the
            // value that class defines, or this lookup breaks out.
            id = org.litepal.R.id.scrollView;
            CustomNestedScrollView scrollView = rootView.findViewById(id);
            if (scrollView == null) {
                break missingId;
            }

            id = R.id.statusBarView;
            View statusBarView = rootView.findViewById(id);
            if (statusBarView == null) {
                break missingId;
            }

            id = R.id.tvDebug;
            TextView tvDebug = rootView.findViewById(id);
            if (tvDebug == null) {
                break missingId;
            }

            id = R.id.tvHair;
            TextView tvHair = rootView.findViewById(id);
            if (tvHair == null) {
                break missingId;
            }

            // Last lookup in the chain; any view added after it must also set id and break on null
            // to keep the all-or-nothing result.
            id = R.id.viewBottomBg;
            View viewBottomBg = rootView.findViewById(id);
            if (viewBottomBg == null) {
                break missingId;
            }

            // Reached only when all 28 lookups found a view. The root is cast again here for root,
            // while rootView_ supplies the rootView field, so both fields refer to one object.
            return new MainEditorBinding((XConstraintLayout) rootView, cardView, clBottomArea, clBottomBar,
                    clCameraBtn, clCameraBtn2, clFilter, clGalleryBtn, clGalleryBtn2, clHair, clMakeup, clRetouch,
                    clTemplate, clTopBar, displayView, ivFilter, ivHair, ivMakeup, ivPro, ivResourceCenter,
                    ivRetouch, ivSetting, ivTemplate, placeholderView, rootView_, scrollView, statusBarView, tvDebug,
                    tvHair, viewBottomBg);
        }
        // id holds the first absent ID in lookup order. For example, if clHair and tvDebug are
        // both missing, clHair's resource is reported in package:type/entry form, because the
        // chain stopped there before tvDebug was tried.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
