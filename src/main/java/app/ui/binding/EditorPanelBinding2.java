/*
 * Turns an inflated editor layout into one object of typed view references. bind(View) searches
 * the given root for each required child by resource id, casts it to the declared class and, once
 * every lookup has succeeded, passes all of them to the constructor, which stores them in public
 * final fields. The lookups run in a fixed order inside nested null checks. The int i always holds
 * the id of the lookup in progress, so the first missing child ends the chain and falls through to
 * code that turns i into a resource name and throws a NullPointerException. The root is not looked
 * up but cast to XConstraintLayout and stored twice, as rootView and clPanelRoot. The object keeps
 * no other state, and its ViewStub fields point at the stubs as they were found when bind ran.
 */
package app.ui.binding;

import android.view.SurfaceView;
import android.view.View;
import android.view.ViewStub;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.cherisher.face.beauty.editor.R;
import com.weltetec.xt.view.AdjustBubbleSeekBar;
import com.weltetec.xt.view.ProView;
import com.weltetec.xt.view.SmartConstraintLayout;
import com.weltetec.xt.view.XConstraintLayout;
import com.weltetec.xt.view.export.VideoExportView;
import com.weltetec.xt.view.manual.TransformView;
import com.weltetec.xt.view.seekbar.VideoThumbnailBar;
import com.prilaren.album.view.SmartRecyclerView;

/**
 * Holds one final reference per required view of the editor layout and has only the constructor
 * and bind. Each reference is fixed once construction ends, but the views behind them stay mutable
 * and can still change their text, visibility and layout. While this object is reachable it also
 * keeps every one of these views, and so their tree, from being garbage collected.
 */
public final class EditorPanelBinding2 {
    /**
     * Same object as clPanelRoot whenever this binding comes from bind, which casts the view it
     * was given and passes it for both parameters. Comparing the two with == is then true. A
     * binding built by calling the constructor directly may hold two different objects.
     */
    public final XConstraintLayout rootView;

    /**
     * Declared as a plain View, so bind applies no cast and accepts a view of any class carrying
     * R.id.autoLineView. It is the very first lookup, so a layout without it fails before any
     * other child, or the class of the root, is checked.
     */
    public final View autoLineView;

    /**
     * Plain View found under R.id.bg_main_menus with no cast. Changing the class of that layout
     * element therefore cannot make bind throw a cast error; only removing the id can stop bind
     * here.
     */
    public final View bgMainMenus;

    /**
     * Found right after bgMainMenus under R.id.bg_sub_menus, again as a plain View without a cast,
     * so only its absence can end bind at this step.
     */
    public final View bgSubMenus;

    /**
     * Cast to SmartRecyclerView from R.id.bottomRecyclerView. If that id belongs to a view of
     * another class, the cast throws ClassCastException, and that exception leaves bind in place
     * of the missing-view message.
     */
    public final SmartRecyclerView bottomRecyclerView;

    /**
     * The ConstraintLayout under R.id.clAuto. A subclass of ConstraintLayout with that id passes
     * the cast as well, because a Java cast accepts any subtype of the target class.
     */
    public final ConstraintLayout clAuto;

    /**
     * Found under R.id.cl_bottom_bar. The id is written with underscores while the field uses
     * camel case, so the layout has to be searched for the id as written here, not for the field
     * name.
     */
    public final ConstraintLayout clBottomBar;

    /**
     * Found under R.id.clBottomPanel and checked right after cl_bottom_bar. A layout lacking both
     * reports only cl_bottom_bar, because bind stops at the first gap and never reaches this
     * lookup.
     */
    public final ConstraintLayout clBottomPanel;

    /**
     * ConstraintLayout under R.id.clBottomTab. Like every child field, it is never null in a
     * binding returned by bind, since bind returns only after all lookups have produced a view.
     */
    public final ConstraintLayout clBottomTab;

    /**
     * Found under R.id.cl_main_menu. bind checks only that the id exists and that its view is a
     * ConstraintLayout; whether rvMainMenus or flMainMenusContainer sits inside it is never
     * checked, because each of those is searched for from the root by its own id.
     */
    public final ConstraintLayout clMainMenu;

    /**
     * The last child found before the root is cast. A layout without R.id.clManual is reported as
     * missing that id even when its root is not an XConstraintLayout, because the root cast comes
     * only after this lookup succeeds.
     */
    public final ConstraintLayout clManual;

    /**
     * Not looked up by id. bind passes the cast root here too, so within a binding from bind this
     * field and rootView name one object, and a change made through either is seen through both.
     */
    public final XConstraintLayout clPanelRoot;

    /**
     * Cast to SmartConstraintLayout from R.id.cl_top_bar. It is the first child looked up after
     * the root has been cast, so reaching this lookup proves the root already passed its
     * XConstraintLayout check.
     */
    public final SmartConstraintLayout clTopBar;

    /**
     * ConstraintLayout under R.id.clUndoArea. bind does not tie it to ivUndo, ivRedo or ivUndoBg;
     * each of those is found by its own id anywhere under the root, whether or not it lies inside
     * this layout.
     */
    public final ConstraintLayout clUndoArea;

    /**
     * FrameLayout under R.id.fl_control. The cast needs a FrameLayout or a subclass of it, so
     * giving that id to another ViewGroup class makes bind throw ClassCastException at this
     * lookup.
     */
    public final FrameLayout flControl;

    /**
     * FrameLayout under R.id.fl_main_menus_container. Like every lookup in bind, it is searched
     * from the root through all descendants, so it is found at any depth of nesting.
     */
    public final FrameLayout flMainMenusContainer;

    /**
     * FrameLayout under R.id.fl_video_panel. It is checked before svVideo, thumbnailBarVideo and
     * llVideoBar. If a layout lacks all of these, this id is the one named in the error.
     */
    public final FrameLayout flVideoPanel;

    /**
     * The only field whose id comes from com.weltetec.moledetect.R rather than this package's R.
     * bind searches for whatever value that constant holds and, if the lookup fails, passes the
     * same value to the view's Resources to get a name for the message.
     */
    public final ImageView ivBack;

    /**
     * Found under R.id.iv_btn_mask_left, which is checked before iv_btn_mask_right. With both
     * absent, the message names only the left one.
     */
    public final ImageView ivBtnMaskLeft;

    /**
     * Found under R.id.iv_btn_mask_right. A view carries only one id, so a binding from bind never
     * holds the same view in this field and in ivBtnMaskLeft.
     */
    public final ImageView ivBtnMaskRight;

    /**
     * ImageView under R.id.ivCancel. ImageButton extends ImageView in the Android framework, so a
     * button element with this id also passes the cast.
     */
    public final ImageView ivCancel;

    /**
     * ImageView under R.id.ivCheck, looked up right after ivCancel. The order only decides which
     * id the message names when both are absent.
     */
    public final ImageView ivCheck;

    /**
     * Found under R.id.iv_contrast. This id is in snake case while its neighbours ivCheck and
     * ivIcon use camel case, and each id must be matched exactly as written here.
     */
    public final ImageView ivContrast;

    /**
     * ImageView under R.id.ivIcon. If the tree holds several views with this id, findViewById
     * returns whichever match its search reaches first, so this field refers to just one of them.
     */
    public final ImageView ivIcon;

    /**
     * Found under R.id.iv_multi_body, which is checked before iv_multi_face. The layout must
     * contain both for bind to succeed.
     */
    public final ImageView ivMultiBody;

    /**
     * ImageView under R.id.iv_multi_face. Being a separate id, it always refers to a different
     * view from ivMultiBody.
     */
    public final ImageView ivMultiFace;

    /**
     * ImageView under R.id.iv_panel_top_shadow. bind requires it exactly as it requires the
     * interactive views; the cast and null check treat every id alike.
     */
    public final ImageView ivPanelTopShadow;

    /**
     * ImageView under R.id.iv_play. For example, if a layout lacked both iv_play and tvAuto, the
     * error would name iv_play, because its lookup comes far earlier in the chain. Once iv_play is
     * present, the next call would name tvAuto.
     */
    public final ImageView ivPlay;

    /**
     * ImageView under R.id.iv_play_pole, checked right after iv_play and using its own id, so each
     * must be present on its own.
     */
    public final ImageView ivPlayPole;

    /**
     * ImageView under R.id.iv_redo, looked up before iv_undo. The order of those two lookups
     * matters only for which id the message names when both are absent.
     */
    public final ImageView ivRedo;

    /**
     * ImageView under R.id.iv_resolution. It is distinct from ivResolutionBtn and tvResolutionBtn,
     * and bind needs all three ids present, whatever their nesting under rlResolution.
     */
    public final ImageView ivResolution;

    /**
     * ImageView under R.id.iv_resolution_btn. Despite the name, it is stored only as an ImageView,
     * so the cast accepts any ImageView subclass, including ImageButton.
     */
    public final ImageView ivResolutionBtn;

    /**
     * ImageView under R.id.iv_save. Like every other child, its absence makes bind throw rather
     * than return a binding with this field null.
     */
    public final ImageView ivSave;

    /**
     * ImageView under R.id.ivTutorials. Because a view carries only one id, the view found here is
     * never the one stored in ivTutorials2.
     */
    public final ImageView ivTutorials;

    /**
     * ImageView under R.id.ivTutorials2, searched for independently of ivTutorials. Each of the
     * two must exist for bind to succeed.
     */
    public final ImageView ivTutorials2;

    /**
     * ImageView under R.id.iv_undo, checked after iv_redo and iv_save in the chain, and before
     * ivUndoBg.
     */
    public final ImageView ivUndo;

    /**
     * ImageView under R.id.ivUndoBg. It is the last of the ImageView lookups, followed by the
     * CardView lookup for llVideoBar.
     */
    public final ImageView ivUndoBg;

    /**
     * Declared as CardView although its id is R.id.ll_video_bar. The cast requires that element to
     * be a CardView or a subclass, so changing it to another layout class makes bind throw
     * ClassCastException at this lookup.
     */
    public final CardView llVideoBar;

    /**
     * Plain View under R.id.manualLineView, with no cast. autoLineView is looked up first of all,
     * while this one is reached only after every ImageView and the CardView.
     */
    public final View manualLineView;

    /**
     * RelativeLayout under R.id.rl_resolution. The cast needs RelativeLayout or a subclass, so
     * turning that element into a ConstraintLayout, for example, breaks bind with
     * ClassCastException.
     */
    public final RelativeLayout rlResolution;

    /**
     * SmartRecyclerView under R.id.rv_main_menus. A plain RecyclerView with that id fails the
     * cast, because the declared class is the subclass.
     */
    public final SmartRecyclerView rvMainMenus;

    /**
     * SmartRecyclerView under R.id.rv_sub_menus, checked right after rv_main_menus and cast the
     * same way.
     */
    public final SmartRecyclerView rvSubMenus;

    /**
     * AdjustBubbleSeekBar under R.id.sb_bottom_unidirectional_tone. It is the only view of that
     * class here, and the element with this id must be of that class or a subclass.
     */
    public final AdjustBubbleSeekBar sbBottomUnidirectionalTone;

    /**
     * Plain View under R.id.splitView, with no cast, so any view class with that id is accepted.
     */
    public final View splitView;

    /**
     * Plain View under R.id.split_view_2. Its id style differs from splitView's, so the two ids
     * are matched separately, and a view carrying one of them never also carries the other.
     */
    public final View splitView2;

    /**
     * First of the twenty ViewStub fields, found under R.id.stub_ar_sticker_panel. A ViewStub
     * stays in the tree only until it is inflated, when it is replaced by the inflated layout;
     * this field keeps pointing at the stub object even after that.
     */
    public final ViewStub stubArStickerPanel;

    /**
     * ViewStub under R.id.stub_beauty_body_panel2. In the Android framework, calling inflate() on
     * a stub that has already been inflated throws IllegalStateException, because the stub no
     * longer has a parent ViewGroup.
     */
    public final ViewStub stubBeautyBodyPanel2;

    /**
     * ViewStub under R.id.stub_beauty_panel. In the framework, inflate() returns the inflated
     * view, which is not stored anywhere in this binding and must be kept by the caller if it is
     * needed later.
     */
    public final ViewStub stubBeautyPanel;

    /**
     * ViewStub under R.id.stub_body_magic_panel. In the framework, calling setVisibility with
     * VISIBLE or INVISIBLE on a stub not yet inflated inflates it. Later calls forward to the
     * inflated view, so repeating them on this field does not inflate twice.
     */
    public final ViewStub stubBodyMagicPanel;

    /**
     * ViewStub under R.id.stub_curve_tone_panel. In the framework, the inflated view receives the
     * layout parameters of the stub it replaces, so its size and constraints come from the stub's
     * element.
     */
    public final ViewStub stubCurveTonePanel;

    /**
     * ViewStub under R.id.stub_effect_panel. In the framework, inflate() throws
     * IllegalArgumentException when the stub has no layout resource set.
     */
    public final ViewStub stubEffectPanel;

    /**
     * ViewStub under R.id.stub_face_panel. If the stub sets an inflated id, the framework gives
     * that id to the inflated root; otherwise the root keeps the id from its own layout.
     */
    public final ViewStub stubFacePanel;

    /**
     * ViewStub under R.id.stub_filter_panel. Before inflation a ViewStub is invisible and takes no
     * space, so holding it here costs little until it is used.
     */
    public final ViewStub stubFilterPanel;

    /**
     * ViewStub under R.id.stub_free_stretch_panel. Its lookup follows stub_filter_panel and
     * precedes stub_grain_panel in the chain, which fixes which id the message names when several
     * stubs are absent.
     */
    public final ViewStub stubFreeStretchPanel;

    /**
     * ViewStub under R.id.stub_grain_panel. The cast needs a real ViewStub, so if this id sits on
     * an already inflated panel instead, bind throws ClassCastException.
     */
    public final ViewStub stubGrainPanel;

    /**
     * ViewStub under R.id.stub_hsl_panel. Binding a tree in which this stub was already inflated
     * fails here, with the missing-view error or with a cast error, depending on which view now
     * carries the id.
     */
    public final ViewStub stubHslPanel;

    /**
     * ViewStub under R.id.stub_magic_panel. It is separate from stubBodyMagicPanel; the two ids
     * are looked up on their own, so each stub must exist.
     */
    public final ViewStub stubMagicPanel;

    /**
     * ViewStub under R.id.stub_plump_panel. Like the other stubs, it passes the null check only
     * while it has not been inflated, because inflation detaches it from the tree.
     */
    public final ViewStub stubPlumpPanel;

    /**
     * ViewStub under R.id.stub_shrink_panel. Inflating it later changes nothing in this binding;
     * the field still points at the detached stub.
     */
    public final ViewStub stubShrinkPanel;

    /**
     * ViewStub under R.id.stub_skin_tone_panel, checked before stub_slim_face_panel. With both
     * absent, only stub_skin_tone_panel is named.
     */
    public final ViewStub stubSkinTonePanel;

    /**
     * ViewStub under R.id.stub_slim_face_panel. It is separate from stubFacePanel, which is
     * searched for earlier under its own id.
     */
    public final ViewStub stubSlimFacePanel;

    /**
     * ViewStub under R.id.stub_smooth_body_panel. In the framework, inflate() replaces the stub at
     * its index in the parent, so the inflated panel takes the stub's place in the layout order.
     */
    public final ViewStub stubSmoothBodyPanel;

    /**
     * ViewStub under R.id.stub_split_tone_panel. It is one of several tone stubs, together with
     * stubCurveTonePanel, stubSkinTonePanel and stubTonePanel, each bound under a different id.
     */
    public final ViewStub stubSplitTonePanel;

    /**
     * ViewStub under R.id.stub_stereo_panel, the second-to-last stub in the lookup chain.
     */
    public final ViewStub stubStereoPanel;

    /**
     * Last ViewStub, under R.id.stub_tone_panel. If every stub is found, the chain moves on to the
     * video views.
     */
    public final ViewStub stubTonePanel;

    /**
     * SurfaceView under R.id.sv_video. This field holds the view only; in the framework, the
     * drawing surface behind it is created and destroyed separately and is reached through its
     * SurfaceHolder.
     */
    public final SurfaceView svVideo;

    /**
     * VideoThumbnailBar under R.id.thumbnail_bar_video. The element with that id must be of this
     * class or a subclass, or bind throws ClassCastException.
     */
    public final VideoThumbnailBar thumbnailBarVideo;

    /**
     * TextView under R.id.tvAuto. Button extends TextView in the Android framework, so a button
     * with this id also passes the cast.
     */
    public final TextView tvAuto;

    /**
     * TextView under R.id.tvManual, checked right after tvAuto. Each needs its own id in the
     * layout.
     */
    public final TextView tvManual;

    /**
     * TextView under R.id.tvPanelName. Like every field here, it is set once; showing a different
     * name means changing the text on this view, not replacing the reference.
     */
    public final TextView tvPanelName;

    /**
     * TextView under R.id.tv_resolution_btn. It is separate from the ImageView under
     * iv_resolution_btn, so the two ids always refer to different views.
     */
    public final TextView tvResolutionBtn;

    /**
     * VideoExportView under R.id.view_export. It is cast to that exact class or a subclass, so any
     * other view with this id makes bind fail with ClassCastException.
     */
    public final VideoExportView viewExport;

    /**
     * ProView under R.id.view_pro_top, one of the last lookups. A layout without it fails only
     * after almost every other id has been confirmed present.
     */
    public final ProView viewProTop;

    /**
     * Plain View under R.id.view_surface_mask, with no cast. It is the last plain View lookup, so
     * a view of any class with that id is accepted.
     */
    public final View viewSurfaceMask;

    /**
     * TransformView under R.id.view_transform. It is the final lookup, and bind returns a binding
     * only when this one is found.
     */
    public final TransformView viewTransform;

    /**
     * Stores each argument in the field of the same name without any check, so a binding built
     * here directly can hold nulls, while bind reaches this call only after every lookup returned
     * non-null. Many neighbouring parameters share a type, for example the twenty ViewStubs. If
     * bind's argument list and this parameter list drift apart, the code still compiles and views
     * silently land in the wrong fields.
     */
    public EditorPanelBinding2(XConstraintLayout rootView, View autoLineView, View bgMainMenus, View bgSubMenus,
                               SmartRecyclerView bottomRecyclerView, ConstraintLayout clAuto, ConstraintLayout clBottomBar,
                               ConstraintLayout clBottomPanel, ConstraintLayout clBottomTab, ConstraintLayout clMainMenu,
                               ConstraintLayout clManual, XConstraintLayout clPanelRoot,
                               SmartConstraintLayout clTopBar, ConstraintLayout clUndoArea,
                               FrameLayout flControl, FrameLayout flMainMenusContainer, FrameLayout flVideoPanel,
                               ImageView ivBack, ImageView ivBtnMaskLeft, ImageView ivBtnMaskRight, ImageView ivCancel,
                               ImageView ivCheck, ImageView ivContrast, ImageView ivIcon, ImageView ivMultiBody,
                               ImageView ivMultiFace, ImageView ivPanelTopShadow, ImageView ivPlay, ImageView ivPlayPole,
                               ImageView ivRedo, ImageView ivResolution, ImageView ivResolutionBtn, ImageView ivSave,
                               ImageView ivTutorials, ImageView ivTutorials2, ImageView ivUndo, ImageView ivUndoBg,
                               CardView llVideoBar, View manualLineView, RelativeLayout rlResolution,
                               SmartRecyclerView rvMainMenus, SmartRecyclerView rvSubMenus,
                               AdjustBubbleSeekBar sbBottomUnidirectionalTone, View splitView, View splitView2,
                               ViewStub stubArStickerPanel, ViewStub stubBeautyBodyPanel2, ViewStub stubBeautyPanel,
                               ViewStub stubBodyMagicPanel, ViewStub stubCurveTonePanel, ViewStub stubEffectPanel,
                               ViewStub stubFacePanel, ViewStub stubFilterPanel, ViewStub stubFreeStretchPanel,
                               ViewStub stubGrainPanel, ViewStub stubHslPanel, ViewStub stubMagicPanel,
                               ViewStub stubPlumpPanel, ViewStub stubShrinkPanel, ViewStub stubSkinTonePanel,
                               ViewStub stubSlimFacePanel, ViewStub stubSmoothBodyPanel, ViewStub stubSplitTonePanel,
                               ViewStub stubStereoPanel, ViewStub stubTonePanel,
                               SurfaceView svVideo, VideoThumbnailBar thumbnailBarVideo,
                               TextView tvAuto, TextView tvManual, TextView tvPanelName,
                               TextView tvResolutionBtn, VideoExportView viewExport,
                               ProView viewProTop, View viewSurfaceMask, TransformView viewTransform) {
        // Each assignment copies a reference only; the view objects are shared with the view tree,
        // not duplicated.
        this.rootView = rootView;
        this.autoLineView = autoLineView;
        this.bgMainMenus = bgMainMenus;
        this.bgSubMenus = bgSubMenus;
        this.bottomRecyclerView = bottomRecyclerView;
        this.clAuto = clAuto;
        this.clBottomBar = clBottomBar;
        this.clBottomPanel = clBottomPanel;
        this.clBottomTab = clBottomTab;
        this.clMainMenu = clMainMenu;
        this.clManual = clManual;
        // From bind this receives the same object as rootView, so the two fields stay identical.
        this.clPanelRoot = clPanelRoot;
        this.clTopBar = clTopBar;
        this.clUndoArea = clUndoArea;
        this.flControl = flControl;
        this.flMainMenusContainer = flMainMenusContainer;
        this.flVideoPanel = flVideoPanel;
        this.ivBack = ivBack;
        this.ivBtnMaskLeft = ivBtnMaskLeft;
        this.ivBtnMaskRight = ivBtnMaskRight;
        this.ivCancel = ivCancel;
        this.ivCheck = ivCheck;
        this.ivContrast = ivContrast;
        this.ivIcon = ivIcon;
        this.ivMultiBody = ivMultiBody;
        this.ivMultiFace = ivMultiFace;
        this.ivPanelTopShadow = ivPanelTopShadow;
        this.ivPlay = ivPlay;
        this.ivPlayPole = ivPlayPole;
        this.ivRedo = ivRedo;
        this.ivResolution = ivResolution;
        this.ivResolutionBtn = ivResolutionBtn;
        this.ivSave = ivSave;
        this.ivTutorials = ivTutorials;
        this.ivTutorials2 = ivTutorials2;
        this.ivUndo = ivUndo;
        this.ivUndoBg = ivUndoBg;
        this.llVideoBar = llVideoBar;
        this.manualLineView = manualLineView;
        this.rlResolution = rlResolution;
        this.rvMainMenus = rvMainMenus;
        this.rvSubMenus = rvSubMenus;
        this.sbBottomUnidirectionalTone = sbBottomUnidirectionalTone;
        this.splitView = splitView;
        this.splitView2 = splitView2;
        this.stubArStickerPanel = stubArStickerPanel;
        this.stubBeautyBodyPanel2 = stubBeautyBodyPanel2;
        this.stubBeautyPanel = stubBeautyPanel;
        this.stubBodyMagicPanel = stubBodyMagicPanel;
        this.stubCurveTonePanel = stubCurveTonePanel;
        this.stubEffectPanel = stubEffectPanel;
        this.stubFacePanel = stubFacePanel;
        this.stubFilterPanel = stubFilterPanel;
        this.stubFreeStretchPanel = stubFreeStretchPanel;
        this.stubGrainPanel = stubGrainPanel;
        this.stubHslPanel = stubHslPanel;
        this.stubMagicPanel = stubMagicPanel;
        this.stubPlumpPanel = stubPlumpPanel;
        this.stubShrinkPanel = stubShrinkPanel;
        this.stubSkinTonePanel = stubSkinTonePanel;
        this.stubSlimFacePanel = stubSlimFacePanel;
        this.stubSmoothBodyPanel = stubSmoothBodyPanel;
        this.stubSplitTonePanel = stubSplitTonePanel;
        this.stubStereoPanel = stubStereoPanel;
        this.stubTonePanel = stubTonePanel;
        this.svVideo = svVideo;
        this.thumbnailBarVideo = thumbnailBarVideo;
        this.tvAuto = tvAuto;
        this.tvManual = tvManual;
        this.tvPanelName = tvPanelName;
        this.tvResolutionBtn = tvResolutionBtn;
        this.viewExport = viewExport;
        this.viewProTop = viewProTop;
        this.viewSurfaceMask = viewSurfaceMask;
        this.viewTransform = viewTransform;
    }

    /**
     * Returns a fully populated binding or throws; it never returns null. The given view must be
     * the layout's root, must be an XConstraintLayout, and must contain every required id. A null
     * view fails with a plain NullPointerException at the first findViewById, before any message
     * is built. A view of the wrong class under any id ends bind with ClassCastException instead
     * of the missing-view message.
     */
    public static EditorPanelBinding2 bind(View view) {
        // id of the view looked up last; reported when that view is missing
        int i = R.id.autoLineView;
        // findViewById matches the view it is called on as well as all its descendants, so a root
        // that itself carried this id would be returned here.
        View autoLineView = view.findViewById(i);
        // Each successful null check opens the next level of nesting. A null skips every remaining
        // level and falls through to the throw at the end, with i still holding this id.
        if (autoLineView != null) {
            // i is set before each lookup, never after, so when a lookup fails it already names
            // the absent view. Moving the assignment below the call would report the previous id
            // instead.
            i = R.id.bg_main_menus;
            View bgMainMenus = view.findViewById(i);
            if (bgMainMenus != null) {
                i = R.id.bg_sub_menus;
                View bgSubMenus = view.findViewById(i);
                if (bgSubMenus != null) {
                    i = R.id.bottomRecyclerView;
                    // The cast runs before the null check. Casting null succeeds in Java, so an
                    // absent view still reaches the check below, while a present view of another
                    // class throws ClassCastException right here.
                    SmartRecyclerView bottomRecyclerView = (SmartRecyclerView) view.findViewById(i);
                    if (bottomRecyclerView != null) {
                        i = R.id.clAuto;
                        // Same pattern from here on: set i, look up, cast, test for null. Only the
                        // id and the target class change from one step to the next.
                        ConstraintLayout clAuto = (ConstraintLayout) view.findViewById(i);
                        if (clAuto != null) {
                            i = R.id.cl_bottom_bar;
                            ConstraintLayout clBottomBar = (ConstraintLayout) view.findViewById(i);
                            if (clBottomBar != null) {
                                i = R.id.clBottomPanel;
                                ConstraintLayout clBottomPanel = (ConstraintLayout) view.findViewById(i);
                                if (clBottomPanel != null) {
                                    i = R.id.clBottomTab;
                                    ConstraintLayout clBottomTab = (ConstraintLayout) view.findViewById(i);
                                    if (clBottomTab != null) {
                                        i = R.id.cl_main_menu;
                                        ConstraintLayout clMainMenu = (ConstraintLayout) view.findViewById(i);
                                        if (clMainMenu != null) {
                                            i = R.id.clManual;
                                            ConstraintLayout clManual = (ConstraintLayout) view.findViewById(i);
                                            if (clManual != null) {
                                                // The root is cast only after the first ten children
                                                // are found. If it is not an XConstraintLayout, bind
                                                // throws ClassCastException here rather than the
                                                // missing-view error. This one object later fills
                                                // both rootView and clPanelRoot.
                                                XConstraintLayout xConstraintLayout = (XConstraintLayout) view;
                                                i = R.id.cl_top_bar;
                                                // First lookup after the root cast; from here on the
                                                // root's class is known to be right.
                                                SmartConstraintLayout clTopBar = (SmartConstraintLayout) view.findViewById(i);
                                                if (clTopBar != null) {
                                                    i = R.id.clUndoArea;
                                                    ConstraintLayout clUndoArea = (ConstraintLayout) view.findViewById(i);
                                                    if (clUndoArea != null) {
                                                        i = R.id.fl_control;
                                                        FrameLayout flControl = (FrameLayout) view.findViewById(i);
                                                        if (flControl != null) {
                                                            i = R.id.fl_main_menus_container;
                                                            FrameLayout flMainMenusContainer = (FrameLayout) view.findViewById(i);
                                                            if (flMainMenusContainer != null) {
                                                                i = R.id.fl_video_panel;
                                                                FrameLayout flVideoPanel = (FrameLayout) view.findViewById(i);
                                                                if (flVideoPanel != null) {
                                                                    // This constant comes from a different R class from
                                                                    // every other step. bind uses its value for the
                                                                    // search, and the failure path passes the same value
                                                                    // to getResourceName.
                                                                    i = com.weltetec.moledetect.R.id.iv_back;
                                                                    ImageView ivBack = (ImageView) view.findViewById(i);
                                                                    if (ivBack != null) {
                                                                        i = R.id.iv_btn_mask_left;
                                                                        ImageView ivBtnMaskLeft = (ImageView) view.findViewById(i);
                                                                        if (ivBtnMaskLeft != null) {
                                                                            i = R.id.iv_btn_mask_right;
                                                                            ImageView ivBtnMaskRight = (ImageView) view.findViewById(i);
                                                                            if (ivBtnMaskRight != null) {
                                                                                i = R.id.ivCancel;
                                                                                ImageView ivCancel = (ImageView) view.findViewById(i);
                                                                                if (ivCancel != null) {
                                                                                    i = R.id.ivCheck;
                                                                                    ImageView ivCheck = (ImageView) view.findViewById(i);
                                                                                    if (ivCheck != null) {
                                                                                        i = R.id.iv_contrast;
                                                                                        ImageView ivContrast = (ImageView) view.findViewById(i);
                                                                                        if (ivContrast != null) {
                                                                                            i = R.id.ivIcon;
                                                                                            // With duplicate ids in the tree, this and every
                                                                                            // other lookup return the first match the search
                                                                                            // reaches, so the chosen view depends on the tree's
                                                                                            // layout order.
                                                                                            ImageView ivIcon = (ImageView) view.findViewById(i);
                                                                                            if (ivIcon != null) {
                                                                                                i = R.id.iv_multi_body;
                                                                                                ImageView ivMultiBody = (ImageView) view.findViewById(i);
                                                                                                if (ivMultiBody != null) {
                                                                                                    i = R.id.iv_multi_face;
                                                                                                    ImageView ivMultiFace = (ImageView) view.findViewById(i);
                                                                                                    if (ivMultiFace != null) {
                                                                                                        i = R.id.iv_panel_top_shadow;
                                                                                                        ImageView ivPanelTopShadow = (ImageView) view.findViewById(i);
                                                                                                        if (ivPanelTopShadow != null) {
                                                                                                            i = R.id.iv_play;
                                                                                                            // Step for the example traced at the ivPlay field:
                                                                                                            // an absent iv_play ends bind here, and every later
                                                                                                            // id, tvAuto included, goes unchecked.
                                                                                                            ImageView ivPlay = (ImageView) view.findViewById(i);
                                                                                                            if (ivPlay != null) {
                                                                                                                i = R.id.iv_play_pole;
                                                                                                                ImageView ivPlayPole = (ImageView) view.findViewById(i);
                                                                                                                if (ivPlayPole != null) {
                                                                                                                    i = R.id.iv_redo;
                                                                                                                    ImageView ivRedo = (ImageView) view.findViewById(i);
                                                                                                                    if (ivRedo != null) {
                                                                                                                        i = R.id.iv_resolution;
                                                                                                                        ImageView ivResolution = (ImageView) view.findViewById(i);
                                                                                                                        if (ivResolution != null) {
                                                                                                                            i = R.id.iv_resolution_btn;
                                                                                                                            ImageView ivResolutionBtn = (ImageView) view.findViewById(i);
                                                                                                                            if (ivResolutionBtn != null) {
                                                                                                                                i = R.id.iv_save;
                                                                                                                                ImageView ivSave = (ImageView) view.findViewById(i);
                                                                                                                                if (ivSave != null) {
                                                                                                                                    i = R.id.ivTutorials;
                                                                                                                                    ImageView ivTutorials = (ImageView) view.findViewById(i);
                                                                                                                                    if (ivTutorials != null) {
                                                                                                                                        i = R.id.ivTutorials2;
                                                                                                                                        ImageView ivTutorials2 = (ImageView) view.findViewById(i);
                                                                                                                                        if (ivTutorials2 != null) {
                                                                                                                                            i = R.id.iv_undo;
                                                                                                                                            ImageView ivUndo = (ImageView) view.findViewById(i);
                                                                                                                                            if (ivUndo != null) {
                                                                                                                                                i = R.id.ivUndoBg;
                                                                                                                                                ImageView ivUndoBg = (ImageView) view.findViewById(i);
                                                                                                                                                if (ivUndoBg != null) {
                                                                                                                                                    i = R.id.ll_video_bar;
                                                                                                                                                    // The only CardView cast; changing this element's
                                                                                                                                                    // class in the layout breaks bind at this step.
                                                                                                                                                    CardView llVideoBar = (CardView) view.findViewById(i);
                                                                                                                                                    if (llVideoBar != null) {
                                                                                                                                                        i = R.id.manualLineView;
                                                                                                                                                        View manualLineView = view.findViewById(i);
                                                                                                                                                        if (manualLineView != null) {
                                                                                                                                                            i = R.id.rl_resolution;
                                                                                                                                                            RelativeLayout rlResolution = (RelativeLayout) view.findViewById(i);
                                                                                                                                                            if (rlResolution != null) {
                                                                                                                                                                i = R.id.rv_main_menus;
                                                                                                                                                                SmartRecyclerView rvMainMenus = (SmartRecyclerView) view.findViewById(i);
                                                                                                                                                                if (rvMainMenus != null) {
                                                                                                                                                                    i = R.id.rv_sub_menus;
                                                                                                                                                                    SmartRecyclerView rvSubMenus = (SmartRecyclerView) view.findViewById(i);
                                                                                                                                                                    if (rvSubMenus != null) {
                                                                                                                                                                        i = R.id.sb_bottom_unidirectional_tone;
                                                                                                                                                                        // The only AdjustBubbleSeekBar lookup; a plain
                                                                                                                                                                        // SeekBar under this id fails the cast.
                                                                                                                                                                        AdjustBubbleSeekBar sbBottomUnidirectionalTone = (AdjustBubbleSeekBar) view.findViewById(i);
                                                                                                                                                                        if (sbBottomUnidirectionalTone != null) {
                                                                                                                                                                            i = R.id.splitView;
                                                                                                                                                                            View splitView = view.findViewById(i);
                                                                                                                                                                            if (splitView != null) {
                                                                                                                                                                                i = R.id.split_view_2;
                                                                                                                                                                                View splitView2 = view.findViewById(i);
                                                                                                                                                                                if (splitView2 != null) {
                                                                                                                                                                                    // Stub lookups start here. A stub is in the tree
                                                                                                                                                                                    // only until it is inflated, because inflation
                                                                                                                                                                                    // replaces it with its layout. Calling bind again on
                                                                                                                                                                                    // a tree after any stub has been inflated therefore
                                                                                                                                                                                    // fails at that stub, either with the missing-view
                                                                                                                                                                                    // error or with a cast error if the view now
                                                                                                                                                                                    // carrying the id is not a ViewStub.
                                                                                                                                                                                    i = R.id.stub_ar_sticker_panel;
                                                                                                                                                                                    ViewStub stubArStickerPanel = (ViewStub) view.findViewById(i);
                                                                                                                                                                                    if (stubArStickerPanel != null) {
                                                                                                                                                                                        i = R.id.stub_beauty_body_panel2;
                                                                                                                                                                                        ViewStub stubBeautyBodyPanel2 = (ViewStub) view.findViewById(i);
                                                                                                                                                                                        if (stubBeautyBodyPanel2 != null) {
                                                                                                                                                                                            i = R.id.stub_beauty_panel;
                                                                                                                                                                                            ViewStub stubBeautyPanel = (ViewStub) view.findViewById(i);
                                                                                                                                                                                            if (stubBeautyPanel != null) {
                                                                                                                                                                                                i = R.id.stub_body_magic_panel;
                                                                                                                                                                                                ViewStub stubBodyMagicPanel = (ViewStub) view.findViewById(i);
                                                                                                                                                                                                if (stubBodyMagicPanel != null) {
                                                                                                                                                                                                    i = R.id.stub_curve_tone_panel;
                                                                                                                                                                                                    ViewStub stubCurveTonePanel = (ViewStub) view.findViewById(i);
                                                                                                                                                                                                    if (stubCurveTonePanel != null) {
                                                                                                                                                                                                        i = R.id.stub_effect_panel;
                                                                                                                                                                                                        ViewStub stubEffectPanel = (ViewStub) view.findViewById(i);
                                                                                                                                                                                                        if (stubEffectPanel != null) {
                                                                                                                                                                                                            i = R.id.stub_face_panel;
                                                                                                                                                                                                            ViewStub stubFacePanel = (ViewStub) view.findViewById(i);
                                                                                                                                                                                                            if (stubFacePanel != null) {
                                                                                                                                                                                                                i = R.id.stub_filter_panel;
                                                                                                                                                                                                                ViewStub stubFilterPanel = (ViewStub) view.findViewById(i);
                                                                                                                                                                                                                if (stubFilterPanel != null) {
                                                                                                                                                                                                                    i = R.id.stub_free_stretch_panel;
                                                                                                                                                                                                                    ViewStub stubFreeStretchPanel = (ViewStub) view.findViewById(i);
                                                                                                                                                                                                                    if (stubFreeStretchPanel != null) {
                                                                                                                                                                                                                        i = R.id.stub_grain_panel;
                                                                                                                                                                                                                        ViewStub stubGrainPanel = (ViewStub) view.findViewById(i);
                                                                                                                                                                                                                        if (stubGrainPanel != null) {
                                                                                                                                                                                                                            i = R.id.stub_hsl_panel;
                                                                                                                                                                                                                            ViewStub stubHslPanel = (ViewStub) view.findViewById(i);
                                                                                                                                                                                                                            if (stubHslPanel != null) {
                                                                                                                                                                                                                                i = R.id.stub_magic_panel;
                                                                                                                                                                                                                                // Each stub step checks only that a ViewStub with
                                                                                                                                                                                                                                // the id exists; nothing about the stub's layout
                                                                                                                                                                                                                                // resource is checked at bind time.
                                                                                                                                                                                                                                ViewStub stubMagicPanel = (ViewStub) view.findViewById(i);
                                                                                                                                                                                                                                if (stubMagicPanel != null) {
                                                                                                                                                                                                                                    i = R.id.stub_plump_panel;
                                                                                                                                                                                                                                    ViewStub stubPlumpPanel = (ViewStub) view.findViewById(i);
                                                                                                                                                                                                                                    if (stubPlumpPanel != null) {
                                                                                                                                                                                                                                        i = R.id.stub_shrink_panel;
                                                                                                                                                                                                                                        ViewStub stubShrinkPanel = (ViewStub) view.findViewById(i);
                                                                                                                                                                                                                                        if (stubShrinkPanel != null) {
                                                                                                                                                                                                                                            i = R.id.stub_skin_tone_panel;
                                                                                                                                                                                                                                            ViewStub stubSkinTonePanel = (ViewStub) view.findViewById(i);
                                                                                                                                                                                                                                            if (stubSkinTonePanel != null) {
                                                                                                                                                                                                                                                i = R.id.stub_slim_face_panel;
                                                                                                                                                                                                                                                ViewStub stubSlimFacePanel = (ViewStub) view.findViewById(i);
                                                                                                                                                                                                                                                if (stubSlimFacePanel != null) {
                                                                                                                                                                                                                                                    i = R.id.stub_smooth_body_panel;
                                                                                                                                                                                                                                                    ViewStub stubSmoothBodyPanel = (ViewStub) view.findViewById(i);
                                                                                                                                                                                                                                                    if (stubSmoothBodyPanel != null) {
                                                                                                                                                                                                                                                        i = R.id.stub_split_tone_panel;
                                                                                                                                                                                                                                                        ViewStub stubSplitTonePanel = (ViewStub) view.findViewById(i);
                                                                                                                                                                                                                                                        if (stubSplitTonePanel != null) {
                                                                                                                                                                                                                                                            i = R.id.stub_stereo_panel;
                                                                                                                                                                                                                                                            ViewStub stubStereoPanel = (ViewStub) view.findViewById(i);
                                                                                                                                                                                                                                                            if (stubStereoPanel != null) {
                                                                                                                                                                                                                                                                i = R.id.stub_tone_panel;
                                                                                                                                                                                                                                                                // If this last stub is found, all twenty stubs are
                                                                                                                                                                                                                                                                // bound and the chain moves to the video and text
                                                                                                                                                                                                                                                                // views.
                                                                                                                                                                                                                                                                ViewStub stubTonePanel = (ViewStub) view.findViewById(i);
                                                                                                                                                                                                                                                                if (stubTonePanel != null) {
                                                                                                                                                                                                                                                                    i = R.id.sv_video;
                                                                                                                                                                                                                                                                    // Only SurfaceView lookup; any SurfaceView subclass
                                                                                                                                                                                                                                                                    // under this id also passes.
                                                                                                                                                                                                                                                                    SurfaceView svVideo = (SurfaceView) view.findViewById(i);
                                                                                                                                                                                                                                                                    if (svVideo != null) {
                                                                                                                                                                                                                                                                        i = R.id.thumbnail_bar_video;
                                                                                                                                                                                                                                                                        VideoThumbnailBar thumbnailBarVideo = (VideoThumbnailBar) view.findViewById(i);
                                                                                                                                                                                                                                                                        if (thumbnailBarVideo != null) {
                                                                                                                                                                                                                                                                            i = R.id.tvAuto;
                                                                                                                                                                                                                                                                            // Step for the example at the ivPlay field: tvAuto
                                                                                                                                                                                                                                                                            // is reached only when iv_play and everything
                                                                                                                                                                                                                                                                            // between them were found.
                                                                                                                                                                                                                                                                            TextView tvAuto = (TextView) view.findViewById(i);
                                                                                                                                                                                                                                                                            if (tvAuto != null) {
                                                                                                                                                                                                                                                                                i = R.id.tvManual;
                                                                                                                                                                                                                                                                                TextView tvManual = (TextView) view.findViewById(i);
                                                                                                                                                                                                                                                                                if (tvManual != null) {
                                                                                                                                                                                                                                                                                    i = R.id.tvPanelName;
                                                                                                                                                                                                                                                                                    TextView tvPanelName = (TextView) view.findViewById(i);
                                                                                                                                                                                                                                                                                    if (tvPanelName != null) {
                                                                                                                                                                                                                                                                                        i = R.id.tv_resolution_btn;
                                                                                                                                                                                                                                                                                        TextView tvResolutionBtn = (TextView) view.findViewById(i);
                                                                                                                                                                                                                                                                                        if (tvResolutionBtn != null) {
                                                                                                                                                                                                                                                                                            i = R.id.view_export;
                                                                                                                                                                                                                                                                                            // Casts to VideoExportView, so the element with this
                                                                                                                                                                                                                                                                                            // id must be that class or a subclass.
                                                                                                                                                                                                                                                                                            VideoExportView viewExport = (VideoExportView) view.findViewById(i);
                                                                                                                                                                                                                                                                                            if (viewExport != null) {
                                                                                                                                                                                                                                                                                                i = R.id.view_pro_top;
                                                                                                                                                                                                                                                                                                ProView viewProTop = (ProView) view.findViewById(i);
                                                                                                                                                                                                                                                                                                if (viewProTop != null) {
                                                                                                                                                                                                                                                                                                    i = R.id.view_surface_mask;
                                                                                                                                                                                                                                                                                                    View viewSurfaceMask = view.findViewById(i);
                                                                                                                                                                                                                                                                                                    // Last plain View step; a view of any class is
                                                                                                                                                                                                                                                                                                    // accepted.
                                                                                                                                                                                                                                                                                                    if (viewSurfaceMask != null) {
                                                                                                                                                                                                                                                                                                        i = R.id.view_transform;
                                                                                                                                                                                                                                                                                                        TransformView viewTransform = (TransformView) view.findViewById(i);
                                                                                                                                                                                                                                                                                                        // The only path that returns. xConstraintLayout is
                                                                                                                                                                                                                                                                                                        // passed twice, first as rootView and again as
                                                                                                                                                                                                                                                                                                        // clPanelRoot, and the other arguments follow the
                                                                                                                                                                                                                                                                                                        // constructor's parameter order.
                                                                                                                                                                                                                                                                                                        if (viewTransform != null)
                                                                                                                                                                                                                                                                                                            return new EditorPanelBinding2(xConstraintLayout, autoLineView, bgMainMenus, bgSubMenus, bottomRecyclerView, clAuto, clBottomBar, clBottomPanel, clBottomTab, clMainMenu, clManual, xConstraintLayout, clTopBar, clUndoArea, flControl, flMainMenusContainer, flVideoPanel, ivBack, ivBtnMaskLeft, ivBtnMaskRight, ivCancel, ivCheck, ivContrast, ivIcon, ivMultiBody, ivMultiFace, ivPanelTopShadow, ivPlay, ivPlayPole, ivRedo, ivResolution, ivResolutionBtn, ivSave, ivTutorials, ivTutorials2, ivUndo, ivUndoBg, llVideoBar, manualLineView, rlResolution, rvMainMenus, rvSubMenus, sbBottomUnidirectionalTone, splitView, splitView2, stubArStickerPanel, stubBeautyBodyPanel2, stubBeautyPanel, stubBodyMagicPanel, stubCurveTonePanel, stubEffectPanel, stubFacePanel, stubFilterPanel, stubFreeStretchPanel, stubGrainPanel, stubHslPanel, stubMagicPanel, stubPlumpPanel, stubShrinkPanel, stubSkinTonePanel, stubSlimFacePanel, stubSmoothBodyPanel, stubSplitTonePanel, stubStereoPanel, stubTonePanel, svVideo, thumbnailBarVideo, tvAuto, tvManual, tvPanelName, tvResolutionBtn, viewExport, viewProTop, viewSurfaceMask, viewTransform);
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
        // Reached only when some lookup returned null, with i holding that lookup's id.
        // getResourceName gives a name in package:type/entry form, so an absent iv_play yields a
        // name ending in :id/iv_play.
        String resourceName = view.getResources().getResourceName(i);
        // Prefix of the message; the resource name is appended to it below.
        String message = "Missing required view with ID: ";
        // concat returns a new string, and resourceName is reused to hold the full message.
        resourceName = message.concat(resourceName);
        // Only the first absent id is reported per call. After that view is added, the next call
        // reports the next absent one in lookup order, so a layout lacking several views fails
        // once for each of them in turn.
        throw new NullPointerException(resourceName);
    }
}
