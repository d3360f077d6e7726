/*
 * Holds typed references to the child views of one inflated export panel layout, so callers can
 * read them as fields instead of repeating lookups. The static bind method is the entry point. It
 * takes the already inflated root view and calls findViewById once for each of forty-nine ids, in
 * a fixed alphabetical order of id names. It casts each result to its field type. Only when every
 * lookup has returned a view does it cast the root to ConstraintLayout and pass all fifty
 * references to the constructor. The first id that finds nothing ends the chain, and its resource
 * name goes into a NullPointerException message. Instances share no state, and each bind call
 * produces a new, independent object.
 */
package app.ui.binding;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.cherisher.face.beauty.editor.R;
import com.weltetec.xt.view.ProView;
import com.weltetec.xt.view.SmartConstraintLayout;
import com.weltetec.xt.view.export.ResolutionBar;

/**
 * Final, with every field public and final: a binding's references are fixed once it is built. To
 * work with a different view tree, call bind again on that tree's root rather than trying to
 * change an existing instance.
 */
public final class ExportPanelBinding {
    /**
     * The view passed to bind itself, not the result of a lookup. bind casts it to
     * ConstraintLayout only after all forty-nine child lookups have succeeded, so a root of
     * another class fails last, not first.
     */
    public final ConstraintLayout rootView;
    /**
     * Filled from R.id.bar_resolution and cast to ResolutionBar. It is the first id bind checks,
     * so if the root lacks it, the error names bar_resolution even when other ids are missing as
     * well.
     */
    public final ResolutionBar barResolution;
    /**
     * This field and the five after it, through clTop, are ConstraintLayout lookups. A layout
     * element under any of these ids must be a ConstraintLayout or a subclass, or the cast in bind
     * throws ClassCastException.
     */
    public final ConstraintLayout clExif;
    public final ConstraintLayout clFileSizeLoading;
    /**
     * Bound from the id spelled cl_fromat, not cl_format. The field name and the id differ, so
     * renaming either side must keep the id exactly as bind looks it up.
     */
    public final ConstraintLayout clFormat;
    public final ConstraintLayout clQuality;
    public final ConstraintLayout clResolution;
    public final ConstraintLayout clTop;
    /**
     * Typed SmartConstraintLayout rather than plain ConstraintLayout. The element under cl_top_bar
     * must be that class or a subclass for bind's cast to pass.
     */
    public final SmartConstraintLayout clTopBar;
    /**
     * This field and the fourteen after it, through ivVipS, are ImageView lookups. Each is cast to
     * ImageView in bind and is non-null whenever the binding came from bind.
     */
    public final ImageView ivBanner;
    public final ImageView ivCheckJpg;
    public final ImageView ivCheckL;
    public final ImageView ivCheckM;
    public final ImageView ivCheckPng;
    public final ImageView ivCheckS;
    public final ImageView ivExifSwitch;
    /**
     * Unlike its ImageView neighbours, its lookup id is taken from the com.weltetec.moledetect
     * package's R class. The layout must therefore carry the view under the id that class defines
     * for iv_loading.
     */
    public final ImageView ivLoading;
    public final ImageView ivResetResolution;
    public final ImageView ivResolution;
    public final ImageView ivResolutionBtn;
    public final ImageView ivSave;
    public final ImageView ivVipExif;
    public final ImageView ivVipM;
    public final ImageView ivVipS;
    /**
     * This field and loadingSuffix are TextView lookups under loading_prefix and loading_suffix.
     * Both ids come from the app's own R, not from the package that supplies the id for ivLoading.
     */
    public final TextView loadingPrefix;
    public final TextView loadingSuffix;
    /**
     * This field and the six after it, through rlResolution, are RelativeLayout lookups. Each
     * element under these ids must be a RelativeLayout or a subclass.
     */
    public final RelativeLayout rlExifSave;
    public final RelativeLayout rlFormatJpg;
    public final RelativeLayout rlFormatPng;
    public final RelativeLayout rlQualityL;
    public final RelativeLayout rlQualityM;
    public final RelativeLayout rlQualityS;
    public final RelativeLayout rlResolution;
    /**
     * This field and the fourteen after it, through tvX, are TextView lookups. A view of another
     * class under any of these ids makes bind throw ClassCastException rather than the
     * missing-view exception.
     */
    public final TextView tvExif;
    public final TextView tvFileSize;
    public final TextView tvFormat;
    public final TextView tvHeight;
    public final TextView tvJpg;
    public final TextView tvPng;
    public final TextView tvQuality;
    public final TextView tvQualityL;
    public final TextView tvQualityM;
    public final TextView tvQualityS;
    public final TextView tvResolution;
    public final TextView tvResolutionBtn;
    public final TextView tvSaveExif;
    public final TextView tvWidth;
    public final TextView tvX;
    /**
     * Typed as plain View, and bind assigns it without a cast. Any view class under view_block is
     * accepted, and only its absence makes bind fail.
     */
    public final View viewBlock;
    /**
     * The last lookup in bind, reached only after all forty-eight earlier child lookups succeeded.
     * The element under view_pro must be a ProView or a subclass.
     */
    public final ProView viewPro;

    /**
     * Stores each argument in the field of the same name, with no null or type checks. A caller
     * that builds a binding directly instead of through bind can leave fields null, while code
     * reading the fields relies on bind's guarantee that none are. The parameter order must match
     * the argument order in bind's return statement. Parameters share types in long runs, such as
     * fifteen ImageViews and fifteen TextViews, so swapping two of the same type still compiles
     * but wires views to the wrong fields.
     */
    public ExportPanelBinding(ConstraintLayout rootView, ResolutionBar barResolution, ConstraintLayout clExif, ConstraintLayout clFileSizeLoading, ConstraintLayout clFormat, ConstraintLayout clQuality, ConstraintLayout clResolution, ConstraintLayout clTop, SmartConstraintLayout clTopBar, ImageView ivBanner, ImageView ivCheckJpg, ImageView ivCheckL, ImageView ivCheckM, ImageView ivCheckPng, ImageView ivCheckS, ImageView ivExifSwitch, ImageView ivLoading, ImageView ivResetResolution, ImageView ivResolution, ImageView ivResolutionBtn, ImageView ivSave, ImageView ivVipExif, ImageView ivVipM, ImageView ivVipS, TextView loadingPrefix, TextView loadingSuffix, RelativeLayout rlExifSave, RelativeLayout rlFormatJpg, RelativeLayout rlFormatPng, RelativeLayout rlQualityL, RelativeLayout rlQualityM, RelativeLayout rlQualityS, RelativeLayout rlResolution, TextView tvExif, TextView tvFileSize, TextView tvFormat, TextView tvHeight, TextView tvJpg, TextView tvPng, TextView tvQuality, TextView tvQualityL, TextView tvQualityM, TextView tvQualityS, TextView tvResolution, TextView tvResolutionBtn, TextView tvSaveExif, TextView tvWidth, TextView tvX, View viewBlock, ProView viewPro) {
        // The root is kept as the same object bind received. A later findViewById on rootView
        // therefore searches the same tree that every other field came from.
        this.rootView = rootView;
        this.barResolution = barResolution;
        this.clExif = clExif;
        this.clFileSizeLoading = clFileSizeLoading;
        this.clFormat = clFormat;
        this.clQuality = clQuality;
        this.clResolution = clResolution;
        this.clTop = clTop;
        this.clTopBar = clTopBar;
        this.ivBanner = ivBanner;
        this.ivCheckJpg = ivCheckJpg;
        this.ivCheckL = ivCheckL;
        this.ivCheckM = ivCheckM;
        this.ivCheckPng = ivCheckPng;
        this.ivCheckS = ivCheckS;
        this.ivExifSwitch = ivExifSwitch;
        this.ivLoading = ivLoading;
        this.ivResetResolution = ivResetResolution;
        this.ivResolution = ivResolution;
        this.ivResolutionBtn = ivResolutionBtn;
        this.ivSave = ivSave;
        this.ivVipExif = ivVipExif;
        this.ivVipM = ivVipM;
        this.ivVipS = ivVipS;
        this.loadingPrefix = loadingPrefix;
        this.loadingSuffix = loadingSuffix;
        this.rlExifSave = rlExifSave;
        this.rlFormatJpg = rlFormatJpg;
        this.rlFormatPng = rlFormatPng;
        this.rlQualityL = rlQualityL;
        this.rlQualityM = rlQualityM;
        this.rlQualityS = rlQualityS;
        this.rlResolution = rlResolution;
        this.tvExif = tvExif;
        this.tvFileSize = tvFileSize;
        this.tvFormat = tvFormat;
        this.tvHeight = tvHeight;
        this.tvJpg = tvJpg;
        this.tvPng = tvPng;
        this.tvQuality = tvQuality;
        this.tvQualityL = tvQualityL;
        this.tvQualityM = tvQualityM;
        this.tvQualityS = tvQualityS;
        this.tvResolution = tvResolution;
        this.tvResolutionBtn = tvResolutionBtn;
        this.tvSaveExif = tvSaveExif;
        this.tvWidth = tvWidth;
        this.tvX = tvX;
        // Takes any View, matching the uncast lookup for view_block in bind.
        this.viewBlock = viewBlock;
        this.viewPro = viewPro;
    }

    /**
     * Requires a non-null, already inflated view whose subtree contains all forty-nine ids.
     * Passing null fails at the first findViewById call with a plain NullPointerException, not the
     * descriptive one at the bottom. findViewById checks the view itself and then its descendants,
     * so the ids may sit at any depth. If two views share an id, only the one findViewById returns
     * is bound. The method never returns null: every path that does not reach the constructor ends
     * at the throw.
     */
    public static ExportPanelBinding bind(View view) {
        // id is reassigned before each lookup and never after a failed one. When control falls out
        // of the nested checks, it still holds the id that found nothing, and the error message at
        // the bottom depends on that.
        int id = R.id.bar_resolution;
        View found = view.findViewById(id);
        // The cast runs before the null check. Casting null is legal in Java and gives null, but a
        // non-null view of another class throws ClassCastException here. A wrong-type view
        // therefore surfaces as that exception, not as the missing-view message.
        ResolutionBar barResolution = (ResolutionBar)found;
        // Each nested if goes deeper only on success. A null result skips every deeper block and
        // drops straight to the throw, so no lookup after the first missing id is ever made.
        if (found != null) {
            id = R.id.cl_exif;
            found = view.findViewById(id);
            ConstraintLayout clExif = (ConstraintLayout)found;
            if (found != null) {
                id = R.id.cl_file_size_loading;
                found = view.findViewById(id);
                ConstraintLayout clFileSizeLoading = (ConstraintLayout)found;
                if (found != null) {
                    // The id is spelled cl_fromat, while the local and field are clFormat. The
                    // lookup goes by the id as written, so the layout has to declare that exact
                    // spelling.
                    id = R.id.cl_fromat;
                    found = view.findViewById(id);
                    ConstraintLayout clFormat = (ConstraintLayout)found;
                    if (found != null) {
                        id = R.id.cl_quality;
                        found = view.findViewById(id);
                        ConstraintLayout clQuality = (ConstraintLayout)found;
                        if (found != null) {
                            id = R.id.cl_resolution;
                            found = view.findViewById(id);
                            ConstraintLayout clResolution = (ConstraintLayout)found;
                            if (found != null) {
                                // cl_top is checked before cl_top_bar because the order is
                                // alphabetical by id name. If both are missing, the error names
                                // cl_top.
                                id = R.id.cl_top;
                                found = view.findViewById(id);
                                ConstraintLayout clTop = (ConstraintLayout)found;
                                if (found != null) {
                                    id = R.id.cl_top_bar;
                                    found = view.findViewById(id);
                                    // The cast requires SmartConstraintLayout. A plain
                                    // ConstraintLayout under cl_top_bar would pass the earlier
                                    // ConstraintLayout-typed lookups' rules but fails here with
                                    // ClassCastException.
                                    SmartConstraintLayout clTopBar = (SmartConstraintLayout)found;
                                    if (found != null) {
                                        id = R.id.iv_banner;
                                        found = view.findViewById(id);
                                        ImageView ivBanner = (ImageView)found;
                                        if (found != null) {
                                            id = R.id.iv_check_jpg;
                                            found = view.findViewById(id);
                                            ImageView ivCheckJpg = (ImageView)found;
                                            if (found != null) {
                                                id = R.id.iv_check_l;
                                                found = view.findViewById(id);
                                                ImageView ivCheckL = (ImageView)found;
                                                if (found != null) {
                                                    // Worked example of the ordering: if iv_check_m and
                                                    // tv_quality_m are both absent, only iv_check_m is
                                                    // reported, because it is checked first. Restoring
                                                    // it and binding again would then report
                                                    // tv_quality_m.
                                                    id = R.id.iv_check_m;
                                                    found = view.findViewById(id);
                                                    ImageView ivCheckM = (ImageView)found;
                                                    if (found != null) {
                                                        id = R.id.iv_check_png;
                                                        found = view.findViewById(id);
                                                        ImageView ivCheckPng = (ImageView)found;
                                                        if (found != null) {
                                                            id = R.id.iv_check_s;
                                                            found = view.findViewById(id);
                                                            ImageView ivCheckS = (ImageView)found;
                                                            if (found != null) {
                                                                id = R.id.iv_exif_switch;
                                                                found = view.findViewById(id);
                                                                ImageView ivExifSwitch = (ImageView)found;
                                                                if (found != null) {
                                                                    // this id lives in a library module's R class
                                                                    id = com.weltetec.moledetect.R.id.iv_loading;
                                                                    // The same findViewById search runs with the other
                                                                    // package's id. If no view in this tree carries that
                                                                    // id, bind fails here, and the resource name at the
                                                                    // bottom is resolved for this id through the view's
                                                                    // own Resources.
                                                                    found = view.findViewById(id);
                                                                    ImageView ivLoading = (ImageView)found;
                                                                    if (found != null) {
                                                                        // Lookups return to the app's own R here. Only the
                                                                        // single preceding lookup uses ids from the other
                                                                        // package.
                                                                        id = R.id.iv_reset_resolution;
                                                                        found = view.findViewById(id);
                                                                        ImageView ivResetResolution = (ImageView)found;
                                                                        if (found != null) {
                                                                            id = R.id.iv_resolution;
                                                                            found = view.findViewById(id);
                                                                            ImageView ivResolution = (ImageView)found;
                                                                            if (found != null) {
                                                                                id = R.id.iv_resolution_btn;
                                                                                found = view.findViewById(id);
                                                                                ImageView ivResolutionBtn = (ImageView)found;
                                                                                if (found != null) {
                                                                                    // Worked example: if the layout has every id except
                                                                                    // iv_save, the checks up to iv_resolution_btn pass
                                                                                    // and findViewById returns null here. id keeps
                                                                                    // R.id.iv_save, no deeper block runs, and bind
                                                                                    // throws with the resource name of iv_save.
                                                                                    id = R.id.iv_save;
                                                                                    found = view.findViewById(id);
                                                                                    ImageView ivSave = (ImageView)found;
                                                                                    if (found != null) {
                                                                                        id = R.id.iv_vip_exif;
                                                                                        found = view.findViewById(id);
                                                                                        ImageView ivVipExif = (ImageView)found;
                                                                                        if (found != null) {
                                                                                            id = R.id.iv_vip_m;
                                                                                            found = view.findViewById(id);
                                                                                            ImageView ivVipM = (ImageView)found;
                                                                                            if (found != null) {
                                                                                                id = R.id.iv_vip_s;
                                                                                                found = view.findViewById(id);
                                                                                                ImageView ivVipS = (ImageView)found;
                                                                                                if (found != null) {
                                                                                                    // The cast type changes here from ImageView to
                                                                                                    // TextView. Each local's declared type decides which
                                                                                                    // view class the layout must use under its id.
                                                                                                    id = R.id.loading_prefix;
                                                                                                    found = view.findViewById(id);
                                                                                                    TextView loadingPrefix = (TextView)found;
                                                                                                    if (found != null) {
                                                                                                        id = R.id.loading_suffix;
                                                                                                        found = view.findViewById(id);
                                                                                                        TextView loadingSuffix = (TextView)found;
                                                                                                        if (found != null) {
                                                                                                            // The seven RelativeLayout lookups from rl_exif_save
                                                                                                            // through rl_resolution run one after another. A
                                                                                                            // missing one among them is reported before any tv_
                                                                                                            // id is checked.
                                                                                                            id = R.id.rl_exif_save;
                                                                                                            found = view.findViewById(id);
                                                                                                            RelativeLayout rlExifSave = (RelativeLayout)found;
                                                                                                            if (found != null) {
                                                                                                                id = R.id.rl_format_jpg;
                                                                                                                found = view.findViewById(id);
                                                                                                                RelativeLayout rlFormatJpg = (RelativeLayout)found;
                                                                                                                if (found != null) {
                                                                                                                    id = R.id.rl_format_png;
                                                                                                                    found = view.findViewById(id);
                                                                                                                    RelativeLayout rlFormatPng = (RelativeLayout)found;
                                                                                                                    if (found != null) {
                                                                                                                        id = R.id.rl_quality_l;
                                                                                                                        found = view.findViewById(id);
                                                                                                                        RelativeLayout rlQualityL = (RelativeLayout)found;
                                                                                                                        if (found != null) {
                                                                                                                            id = R.id.rl_quality_m;
                                                                                                                            found = view.findViewById(id);
                                                                                                                            RelativeLayout rlQualityM = (RelativeLayout)found;
                                                                                                                            if (found != null) {
                                                                                                                                id = R.id.rl_quality_s;
                                                                                                                                found = view.findViewById(id);
                                                                                                                                RelativeLayout rlQualityS = (RelativeLayout)found;
                                                                                                                                if (found != null) {
                                                                                                                                    id = R.id.rl_resolution;
                                                                                                                                    found = view.findViewById(id);
                                                                                                                                    RelativeLayout rlResolution = (RelativeLayout)found;
                                                                                                                                    if (found != null) {
                                                                                                                                        // tv_exif starts a run of fifteen TextView lookups
                                                                                                                                        // that ends at tv_x. Every one must succeed before
                                                                                                                                        // view_block and view_pro are looked up.
                                                                                                                                        id = R.id.tv_exif;
                                                                                                                                        found = view.findViewById(id);
                                                                                                                                        TextView tvExif = (TextView)found;
                                                                                                                                        if (found != null) {
                                                                                                                                            id = R.id.tv_file_size;
                                                                                                                                            found = view.findViewById(id);
                                                                                                                                            TextView tvFileSize = (TextView)found;
                                                                                                                                            if (found != null) {
                                                                                                                                                id = R.id.tv_format;
                                                                                                                                                found = view.findViewById(id);
                                                                                                                                                TextView tvFormat = (TextView)found;
                                                                                                                                                if (found != null) {
                                                                                                                                                    // Adding a view to this binding takes four edits in
                                                                                                                                                    // matching order: another lookup-and-if level in
                                                                                                                                                    // this chain, a field, a constructor parameter, and
                                                                                                                                                    // an argument in the return statement. Leaving out
                                                                                                                                                    // any one of them either fails to compile or binds
                                                                                                                                                    // views to the wrong fields.
                                                                                                                                                    id = R.id.tv_height;
                                                                                                                                                    found = view.findViewById(id);
                                                                                                                                                    TextView tvHeight = (TextView)found;
                                                                                                                                                    if (found != null) {
                                                                                                                                                        id = R.id.tv_jpg;
                                                                                                                                                        found = view.findViewById(id);
                                                                                                                                                        TextView tvJpg = (TextView)found;
                                                                                                                                                        if (found != null) {
                                                                                                                                                            id = R.id.tv_png;
                                                                                                                                                            found = view.findViewById(id);
                                                                                                                                                            TextView tvPng = (TextView)found;
                                                                                                                                                            if (found != null) {
                                                                                                                                                                id = R.id.tv_quality;
                                                                                                                                                                found = view.findViewById(id);
                                                                                                                                                                TextView tvQuality = (TextView)found;
                                                                                                                                                                if (found != null) {
                                                                                                                                                                    // tv_quality_l, tv_quality_m and tv_quality_s come
                                                                                                                                                                    // after tv_quality because the order is alphabetical
                                                                                                                                                                    // by id name. A layout missing all four reports
                                                                                                                                                                    // tv_quality.
                                                                                                                                                                    id = R.id.tv_quality_l;
                                                                                                                                                                    found = view.findViewById(id);
                                                                                                                                                                    TextView tvQualityL = (TextView)found;
                                                                                                                                                                    if (found != null) {
                                                                                                                                                                        id = R.id.tv_quality_m;
                                                                                                                                                                        found = view.findViewById(id);
                                                                                                                                                                        TextView tvQualityM = (TextView)found;
                                                                                                                                                                        if (found != null) {
                                                                                                                                                                            id = R.id.tv_quality_s;
                                                                                                                                                                            found = view.findViewById(id);
                                                                                                                                                                            TextView tvQualityS = (TextView)found;
                                                                                                                                                                            if (found != null) {
                                                                                                                                                                                id = R.id.tv_resolution;
                                                                                                                                                                                found = view.findViewById(id);
                                                                                                                                                                                TextView tvResolution = (TextView)found;
                                                                                                                                                                                if (found != null) {
                                                                                                                                                                                    id = R.id.tv_resolution_btn;
                                                                                                                                                                                    found = view.findViewById(id);
                                                                                                                                                                                    TextView tvResolutionBtn = (TextView)found;
                                                                                                                                                                                    if (found != null) {
                                                                                                                                                                                        id = R.id.tv_save_exif;
                                                                                                                                                                                        found = view.findViewById(id);
                                                                                                                                                                                        TextView tvSaveExif = (TextView)found;
                                                                                                                                                                                        if (found != null) {
                                                                                                                                                                                            // tv_width is checked after tv_save_exif and before
                                                                                                                                                                                            // tv_x, following the alphabetical order. It has no
                                                                                                                                                                                            // ordering link to tv_height, which was checked much
                                                                                                                                                                                            // earlier.
                                                                                                                                                                                            id = R.id.tv_width;
                                                                                                                                                                                            found = view.findViewById(id);
                                                                                                                                                                                            TextView tvWidth = (TextView)found;
                                                                                                                                                                                            if (found != null) {
                                                                                                                                                                                                id = R.id.tv_x;
                                                                                                                                                                                                found = view.findViewById(id);
                                                                                                                                                                                                TextView tvX = (TextView)found;
                                                                                                                                                                                                if (found != null) {
                                                                                                                                                                                                    id = R.id.view_block;
                                                                                                                                                                                                    found = view.findViewById(id);
                                                                                                                                                                                                    // No cast is needed because the local's type is View
                                                                                                                                                                                                    // itself. For this id a wrong class cannot throw;
                                                                                                                                                                                                    // only a null result stops the chain.
                                                                                                                                                                                                    View viewBlock = found;
                                                                                                                                                                                                    if (found != null) {
                                                                                                                                                                                                        id = R.id.view_pro;
                                                                                                                                                                                                        found = view.findViewById(id);
                                                                                                                                                                                                        // The final child lookup. Reaching it means all
                                                                                                                                                                                                        // forty-eight earlier lookups returned views of the
                                                                                                                                                                                                        // expected classes.
                                                                                                                                                                                                        ProView viewPro = (ProView)found;
                                                                                                                                                                                                        if (found != null) {
                                                                                                                                                                                                            // The root cast happens only here, after every child
                                                                                                                                                                                                            // was found. If the passed view is not a
                                                                                                                                                                                                            // ConstraintLayout, bind throws ClassCastException
                                                                                                                                                                                                            // even though all forty-nine children exist. The
                                                                                                                                                                                                            // arguments follow the constructor's parameter order
                                                                                                                                                                                                            // exactly.
                                                                                                                                                                                                            return new ExportPanelBinding((ConstraintLayout)view, barResolution, clExif, clFileSizeLoading, clFormat, clQuality, clResolution, clTop, clTopBar, ivBanner, ivCheckJpg, ivCheckL, ivCheckM, ivCheckPng, ivCheckS, ivExifSwitch, ivLoading, ivResetResolution, ivResolution, ivResolutionBtn, ivSave, ivVipExif, ivVipM, ivVipS, loadingPrefix, loadingSuffix, rlExifSave, rlFormatJpg, rlFormatPng, rlQualityL, rlQualityM, rlQualityS, rlResolution, tvExif, tvFileSize, tvFormat, tvHeight, tvJpg, tvPng, tvQuality, tvQualityL, tvQualityM, tvQualityS, tvResolution, tvResolutionBtn, tvSaveExif, tvWidth, tvX, viewBlock, viewPro);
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
                                }
                            }
                        }
                    }
                }
            }
        }

        // Reached only when some lookup returned null, with id still holding that lookup's id.
        // getResourceName gives the full package:type/entry form. It throws
        // Resources.NotFoundException if the view's Resources do not know the id, which would
        // replace the message below.
        String resourceName = view.getResources().getResourceName(id);
        // Throwing instead of returning null means callers never receive a partly filled binding.
        // The message is the fixed prefix joined with the name looked up above, so it identifies
        // exactly the first id in bind's order that was absent.
        throw new NullPointerException("Missing required view with ID: ".concat(resourceName));
    }
}
