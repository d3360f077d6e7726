/*
 * Holds direct, typed references to the views of one inflated editor layout, so callers can use
 * fields instead of repeated ID searches. The static bind method takes the layout's root and
 * searches it for each required ID in a fixed order. It casts each hit to the field's type and
 * passes everything to the constructor. The first ID that finds nothing ends the search and is
 * reported by resource name in a NullPointerException. The root itself is cast to
 * XConstraintLayout and stored twice, as rootLayout and contentLayout, and the finished object
 * keeps no other state and does no work on the views.
 */
package app.ui.binding;

import android.view.SurfaceView;
import android.view.View;
import android.view.ViewStub;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.cherisher.face.beauty.editor.R;
import com.weltetec.xt.view.AdjustBubbleSeekBar;
import com.weltetec.xt.view.ProView;
import com.weltetec.xt.view.SmartConstraintLayout;
import com.weltetec.xt.view.XConstraintLayout;
import com.weltetec.xt.view.export.ImageExportView;
import com.weltetec.xt.view.manual.TransformView;
import com.prilaren.album.view.SmartRecyclerView;

/**
 * Instances come from bind, or from the public constructor when the caller already holds every
 * view. The class is final and has no setters, so the set of references cannot change after
 * construction. The views they point to stay mutable and belong to the layout hierarchy, not to
 * this object.
 */
public final class EditorPanelBinding {
  /**
   * Holds the root view given to bind, cast to XConstraintLayout. bind passes that same cast
   * object as contentLayout too, so both fields name one view.
   */
  @NonNull
  public final XConstraintLayout rootLayout;

  /**
   * Bound from R.id.autoLineView, the first ID that bind searches for.
   */
  @NonNull
  public final View autoLineView;

  /**
   * The four ConstraintLayout fields come from R.id.clAuto, clBottomArea, clBottomTab and
   * clManual, searched in that order right after autoLineView.
   */
  @NonNull
  public final ConstraintLayout autoContainer;

  @NonNull
  public final ConstraintLayout bottomAreaContainer;

  @NonNull
  public final ConstraintLayout bottomTabContainer;

  @NonNull
  public final ConstraintLayout manualContainer;

  /**
   * Filled by a cast of rootView, not by a lookup, so it is the same object as rootLayout. Code
   * that treats the two as separate containers would act on one view twice.
   */
  @NonNull
  public final XConstraintLayout contentLayout;

  /**
   * Found under R.id.cl_top_bar_image. The declared type drives the cast inserted at the
   * assignment in bind, so a view of another class under that ID throws ClassCastException there
   * rather than a missing-view error.
   */
  @NonNull
  public final SmartConstraintLayout topBarLayout;

  @NonNull
  public final ConstraintLayout undoAreaContainer;

  /**
   * A CardView bound from R.id.cv_btn_fit_center.
   */
  @NonNull
  public final CardView fitCenterButton;

  /**
   * The FrameLayout fields from here to videoLayout map to IDs with an fl or fl_ prefix;
   * hairContainer is found under R.id.flPMHairContainer.
   */
  @NonNull
  public final FrameLayout abovePanelContainer;

  @NonNull
  public final FrameLayout controlContainer;

  @NonNull
  public final FrameLayout mainMenusContainer;

  @NonNull
  public final FrameLayout hairContainer;

  @NonNull
  public final FrameLayout panelContainer;

  @NonNull
  public final FrameLayout subMenusContainer;

  @NonNull
  public final FrameLayout templateContainer;

  @NonNull
  public final FrameLayout videoLayout;

  /**
   * The ImageView fields map to iv-prefixed IDs. cancelBackground, doneBackground and
   * undoBackground come from the Bg-suffixed IDs ivCancelBg, ivDoneBg and ivUndoBg.
   */
  @NonNull
  public final ImageView cancelIcon;

  @NonNull
  public final ImageView cancelBackground;

  @NonNull
  public final ImageView checkIcon;

  @NonNull
  public final ImageView contrastIcon;

  @NonNull
  public final ImageView doneBackground;

  @NonNull
  public final ImageView editBackIcon;

  @NonNull
  public final ImageView editSaveIcon;

  /**
   * Bound from R.id.ivIcon.
   */
  @NonNull
  public final ImageView icon;

  @NonNull
  public final ImageView multiBodyIcon;

  @NonNull
  public final ImageView multiFaceIcon;

  @NonNull
  public final ImageView panelTopShadow;

  @NonNull
  public final ImageView redoIcon;

  @NonNull
  public final ImageView resolutionIcon;

  /**
   * Comes from R.id.iv_resolution_btn, while resolutionIcon above comes from R.id.iv_resolution;
   * the two are separate views.
   */
  @NonNull
  public final ImageView resolutionButtonIcon;

  @NonNull
  public final ImageView tutorialsIcon;

  /**
   * Bound from R.id.ivTutorials2, a different ID from the one behind tutorialsIcon.
   */
  @NonNull
  public final ImageView tutorials2Icon;

  @NonNull
  public final ImageView undoIcon;

  @NonNull
  public final ImageView undoBackground;

  /**
   * LinearLayout found under R.id.llBottomPanel.
   */
  @NonNull
  public final LinearLayout bottomPanel;

  /**
   * Bound from R.id.manualLineView.
   */
  @NonNull
  public final View manualLine;

  /**
   * A FrameLayout found under R.id.result_container, outside the fl-prefixed group above.
   */
  @NonNull
  public final FrameLayout resultContainer;

  /**
   * Bound from R.id.rl_resolution.
   */
  @NonNull
  public final RelativeLayout resolutionLayout;

  /**
   * The three list fields are SmartRecyclerView instances from R.id.rvBottomMenu, rv_main_menus
   * and rv_sub_menus.
   */
  @NonNull
  public final SmartRecyclerView bottomMenuList;

  @NonNull
  public final SmartRecyclerView mainMenuList;

  @NonNull
  public final SmartRecyclerView subMenuList;

  /**
   * Found under R.id.sb_bottom_unidirectional_tone.
   */
  @NonNull
  public final AdjustBubbleSeekBar unidirectionalToneSeekBar;

  /**
   * Bound from R.id.splitView; splitLine2 below comes from R.id.split_view_2.
   */
  @NonNull
  public final View splitLine;

  @NonNull
  public final View splitLine2;

  /**
   * The ViewStub fields hold placeholders found under stub_ IDs. Inflating a stub replaces it in
   * its parent, so the field keeps pointing at the detached stub object after inflation.
   */
  @NonNull
  public final ViewStub arStickerPanelStub;

  /**
   * Bound from R.id.stub_beauty_body_panel2; the field name drops the trailing 2.
   */
  @NonNull
  public final ViewStub beautyBodyPanelStub;

  @NonNull
  public final ViewStub beautyPanelStub;

  @NonNull
  public final ViewStub blurPanelStub;

  @NonNull
  public final ViewStub bodyMagicPanelStub;

  @NonNull
  public final ViewStub cartoonPanelStub;

  @NonNull
  public final ViewStub cosmeticPanelStub;

  @NonNull
  public final ViewStub cropPanelStub;

  @NonNull
  public final ViewStub curveTonePanelStub;

  @NonNull
  public final ViewStub effectPanelStub;

  @NonNull
  public final ViewStub enhancePanelStub;

  @NonNull
  public final ViewStub facePanelStub;

  @NonNull
  public final ViewStub filterPanelStub;

  @NonNull
  public final ViewStub freeStretchPanelStub;

  @NonNull
  public final ViewStub grainPanelStub;

  @NonNull
  public final ViewStub hairPanelStub;

  @NonNull
  public final ViewStub hslPanelStub;

  @NonNull
  public final ViewStub magicPanelStub;

  /**
   * Bound from R.id.stub_makeup_brush, the one stub ID here without a panel suffix.
   */
  @NonNull
  public final ViewStub makeupBrushStub;

  @NonNull
  public final ViewStub patchPanelStub;

  @NonNull
  public final ViewStub plumpPanelStub;

  /**
   * Bound from R.id.stub_remode_panel. removePanelStub below is a separate stub from
   * R.id.stub_remove_panel.
   */
  @NonNull
  public final ViewStub remodePanelStub;

  @NonNull
  public final ViewStub removePanelStub;

  @NonNull
  public final ViewStub selectivePanelStub;

  @NonNull
  public final ViewStub shrinkPanelStub;

  @NonNull
  public final ViewStub sideFacePanelStub;

  @NonNull
  public final ViewStub skinTonePanelStub;

  @NonNull
  public final ViewStub smoothBodyPanelStub;

  @NonNull
  public final ViewStub splitTonePanelStub;

  @NonNull
  public final ViewStub stereoPanelStub;

  @NonNull
  public final ViewStub stickerPanelStub;

  @NonNull
  public final ViewStub tattooPanelStub;

  @NonNull
  public final ViewStub templatePanelStub;

  @NonNull
  public final ViewStub tonePanelStub;

  /**
   * SurfaceView bound from R.id.sv_render.
   */
  @NonNull
  public final SurfaceView renderSurface;

  /**
   * The TextView fields come from tvAuto, tvExport, tvManual, tvPanelName, tv_resolution_btn and
   * tvToast.
   */
  @NonNull
  public final TextView autoText;

  @NonNull
  public final TextView exportText;

  @NonNull
  public final TextView manualText;

  @NonNull
  public final TextView panelNameText;

  @NonNull
  public final TextView resolutionButtonText;

  @NonNull
  public final TextView toastText;

  /**
   * These last four come from view_export, view_pro_top, view_surface_mask and view_transform.
   * bind searches for them last, so a missing one is reported only after every earlier ID was
   * found.
   */
  @NonNull
  public final ImageExportView exportView;

  @NonNull
  public final ProView proTopView;

  @NonNull
  public final View surfaceMaskView;

  @NonNull
  public final TransformView transformView;

  public EditorPanelBinding(@NonNull XConstraintLayout rootLayout, @NonNull View autoLineView,
      @NonNull ConstraintLayout autoContainer, @NonNull ConstraintLayout bottomAreaContainer,
      @NonNull ConstraintLayout bottomTabContainer, @NonNull ConstraintLayout manualContainer,
      @NonNull XConstraintLayout contentLayout, @NonNull SmartConstraintLayout topBarLayout,
      @NonNull ConstraintLayout undoAreaContainer, @NonNull CardView fitCenterButton,
      @NonNull FrameLayout abovePanelContainer, @NonNull FrameLayout controlContainer,
      @NonNull FrameLayout mainMenusContainer, @NonNull FrameLayout hairContainer,
      @NonNull FrameLayout panelContainer, @NonNull FrameLayout subMenusContainer,
      @NonNull FrameLayout templateContainer, @NonNull FrameLayout videoLayout,
      @NonNull ImageView cancelIcon, @NonNull ImageView cancelBackground,
      @NonNull ImageView checkIcon, @NonNull ImageView contrastIcon,
      @NonNull ImageView doneBackground, @NonNull ImageView editBackIcon,
      @NonNull ImageView editSaveIcon, @NonNull ImageView icon, @NonNull ImageView multiBodyIcon,
      @NonNull ImageView multiFaceIcon, @NonNull ImageView panelTopShadow,
      @NonNull ImageView redoIcon, @NonNull ImageView resolutionIcon,
      @NonNull ImageView resolutionButtonIcon, @NonNull ImageView tutorialsIcon,
      @NonNull ImageView tutorials2Icon, @NonNull ImageView undoIcon,
      @NonNull ImageView undoBackground, @NonNull LinearLayout bottomPanel,
      @NonNull View manualLine, @NonNull FrameLayout resultContainer,
      @NonNull RelativeLayout resolutionLayout, @NonNull SmartRecyclerView bottomMenuList,
      @NonNull SmartRecyclerView mainMenuList, @NonNull SmartRecyclerView subMenuList,
      @NonNull AdjustBubbleSeekBar unidirectionalToneSeekBar, @NonNull View splitLine,
      @NonNull View splitLine2, @NonNull ViewStub arStickerPanelStub,
      @NonNull ViewStub beautyBodyPanelStub, @NonNull ViewStub beautyPanelStub,
      @NonNull ViewStub blurPanelStub, @NonNull ViewStub bodyMagicPanelStub,
      @NonNull ViewStub cartoonPanelStub, @NonNull ViewStub cosmeticPanelStub,
      @NonNull ViewStub cropPanelStub, @NonNull ViewStub curveTonePanelStub,
      @NonNull ViewStub effectPanelStub, @NonNull ViewStub enhancePanelStub,
      @NonNull ViewStub facePanelStub, @NonNull ViewStub filterPanelStub,
      @NonNull ViewStub freeStretchPanelStub, @NonNull ViewStub grainPanelStub,
      @NonNull ViewStub hairPanelStub, @NonNull ViewStub hslPanelStub,
      @NonNull ViewStub magicPanelStub, @NonNull ViewStub makeupBrushStub,
      @NonNull ViewStub patchPanelStub, @NonNull ViewStub plumpPanelStub,
      @NonNull ViewStub remodePanelStub, @NonNull ViewStub removePanelStub,
      @NonNull ViewStub selectivePanelStub, @NonNull ViewStub shrinkPanelStub,
      @NonNull ViewStub sideFacePanelStub, @NonNull ViewStub skinTonePanelStub,
      @NonNull ViewStub smoothBodyPanelStub, @NonNull ViewStub splitTonePanelStub,
      @NonNull ViewStub stereoPanelStub, @NonNull ViewStub stickerPanelStub,
      @NonNull ViewStub tattooPanelStub, @NonNull ViewStub templatePanelStub,
      @NonNull ViewStub tonePanelStub, @NonNull SurfaceView renderSurface, @NonNull TextView autoText,
      @NonNull TextView exportText, @NonNull TextView manualText, @NonNull TextView panelNameText,
      @NonNull TextView resolutionButtonText, @NonNull TextView toastText,
      @NonNull ImageExportView exportView, @NonNull ProView proTopView,
      @NonNull View surfaceMaskView, @NonNull TransformView transformView) {
    // The assignments do not depend on each other, so their order carries no meaning. Each final
    // field must be assigned exactly once here or the class will not compile.
    this.rootLayout = rootLayout;
    this.autoLineView = autoLineView;
    this.autoContainer = autoContainer;
    this.bottomAreaContainer = bottomAreaContainer;
    this.bottomTabContainer = bottomTabContainer;
    this.manualContainer = manualContainer;
    this.contentLayout = contentLayout;
    this.topBarLayout = topBarLayout;
    this.undoAreaContainer = undoAreaContainer;
    this.fitCenterButton = fitCenterButton;
    this.abovePanelContainer = abovePanelContainer;
    this.controlContainer = controlContainer;
    this.mainMenusContainer = mainMenusContainer;
    this.hairContainer = hairContainer;
    this.panelContainer = panelContainer;
    this.subMenusContainer = subMenusContainer;
    this.templateContainer = templateContainer;
    this.videoLayout = videoLayout;
    this.cancelIcon = cancelIcon;
    this.cancelBackground = cancelBackground;
    this.checkIcon = checkIcon;
    this.contrastIcon = contrastIcon;
    this.doneBackground = doneBackground;
    this.editBackIcon = editBackIcon;
    this.editSaveIcon = editSaveIcon;
    this.icon = icon;
    this.multiBodyIcon = multiBodyIcon;
    this.multiFaceIcon = multiFaceIcon;
    this.panelTopShadow = panelTopShadow;
    this.redoIcon = redoIcon;
    this.resolutionIcon = resolutionIcon;
    this.resolutionButtonIcon = resolutionButtonIcon;
    this.tutorialsIcon = tutorialsIcon;
    this.tutorials2Icon = tutorials2Icon;
    this.undoIcon = undoIcon;
    this.undoBackground = undoBackground;
    this.bottomPanel = bottomPanel;
    this.manualLine = manualLine;
    this.resultContainer = resultContainer;
    this.resolutionLayout = resolutionLayout;
    this.bottomMenuList = bottomMenuList;
    this.mainMenuList = mainMenuList;
    this.subMenuList = subMenuList;
    this.unidirectionalToneSeekBar = unidirectionalToneSeekBar;
    this.splitLine = splitLine;
    this.splitLine2 = splitLine2;
    this.arStickerPanelStub = arStickerPanelStub;
    this.beautyBodyPanelStub = beautyBodyPanelStub;
    this.beautyPanelStub = beautyPanelStub;
    this.blurPanelStub = blurPanelStub;
    this.bodyMagicPanelStub = bodyMagicPanelStub;
    this.cartoonPanelStub = cartoonPanelStub;
    this.cosmeticPanelStub = cosmeticPanelStub;
    this.cropPanelStub = cropPanelStub;
    this.curveTonePanelStub = curveTonePanelStub;
    this.effectPanelStub = effectPanelStub;
    this.enhancePanelStub = enhancePanelStub;
    this.facePanelStub = facePanelStub;
    this.filterPanelStub = filterPanelStub;
    this.freeStretchPanelStub = freeStretchPanelStub;
    this.grainPanelStub = grainPanelStub;
    this.hairPanelStub = hairPanelStub;
    this.hslPanelStub = hslPanelStub;
    this.magicPanelStub = magicPanelStub;
    this.makeupBrushStub = makeupBrushStub;
    this.patchPanelStub = patchPanelStub;
    this.plumpPanelStub = plumpPanelStub;
    this.remodePanelStub = remodePanelStub;
    this.removePanelStub = removePanelStub;
    this.selectivePanelStub = selectivePanelStub;
    this.shrinkPanelStub = shrinkPanelStub;
    this.sideFacePanelStub = sideFacePanelStub;
    this.skinTonePanelStub = skinTonePanelStub;
    this.smoothBodyPanelStub = smoothBodyPanelStub;
    this.splitTonePanelStub = splitTonePanelStub;
    this.stereoPanelStub = stereoPanelStub;
    this.stickerPanelStub = stickerPanelStub;
    this.tattooPanelStub = tattooPanelStub;
    this.templatePanelStub = templatePanelStub;
    this.tonePanelStub = tonePanelStub;
    this.renderSurface = renderSurface;
    this.autoText = autoText;
    this.exportText = exportText;
    this.manualText = manualText;
    this.panelNameText = panelNameText;
    this.resolutionButtonText = resolutionButtonText;
    this.toastText = toastText;
    this.exportView = exportView;
    this.proTopView = proTopView;
    this.surfaceMaskView = surfaceMaskView;
    this.transformView = transformView;
  }

  /**
   * Expects the root of the inflated layout, not a child. findViewById searches the given view and
   * its descendants, so passing a subtree makes IDs outside it look missing. On success it returns
   * a new binding and it never returns null: an absent ID, or a root that is not an
   * XConstraintLayout, ends in an exception.
   */
  @NonNull
  public static EditorPanelBinding bind(@NonNull View rootView) {
    // Each lookup records its id first, so a missing view can be named in the exception.
    int id;
    // The success path returns from inside this labeled block, so control reaches the code after
    // it only through a break; that is why those lines can assume id holds the ID that failed. id
    // is left unassigned above, so a new break placed before the first assignment would fail
    // Java's definite-assignment check.
    missingId: {
      // If this first search fails, id is R.id.autoLineView and the message names autoLineView.
      id = R.id.autoLineView;
      View autoLineView = rootView.findViewById(id);
      if (autoLineView == null) {
        break missingId;
      }

      // Example: when autoLineView is found but clAuto is not, id was overwritten with R.id.clAuto
      // just before the search. The break then reports clAuto, and no later ID is tried.
      id = R.id.clAuto;
      ConstraintLayout autoContainer = rootView.findViewById(id);
      if (autoContainer == null) {
        break missingId;
      }

      id = R.id.clBottomArea;
      ConstraintLayout bottomAreaContainer = rootView.findViewById(id);
      if (bottomAreaContainer == null) {
        break missingId;
      }

      id = R.id.clBottomTab;
      ConstraintLayout bottomTabContainer = rootView.findViewById(id);
      if (bottomTabContainer == null) {
        break missingId;
      }

      id = R.id.clManual;
      ConstraintLayout manualContainer = rootView.findViewById(id);
      if (manualContainer == null) {
        break missingId;
      }

      // A cast, not a search, and it runs after the five lookups above. With those views present,
      // a root of another class throws ClassCastException here. A missing clManual, by contrast,
      // is reported first as a NullPointerException.
      XConstraintLayout contentLayout = (XConstraintLayout) rootView;

      // From here the lookups resume. Their order only decides which ID is reported when several
      // are absent; the first missing one in source order wins.
      id = R.id.cl_top_bar_image;
      SmartConstraintLayout topBarLayout = rootView.findViewById(id);
      if (topBarLayout == null) {
        break missingId;
      }

      id = R.id.clUndoArea;
      ConstraintLayout undoAreaContainer = rootView.findViewById(id);
      if (undoAreaContainer == null) {
        break missingId;
      }

      id = R.id.cv_btn_fit_center;
      CardView fitCenterButton = rootView.findViewById(id);
      if (fitCenterButton == null) {
        break missingId;
      }

      id = R.id.fl_above_panel_container;
      FrameLayout abovePanelContainer = rootView.findViewById(id);
      if (abovePanelContainer == null) {
        break missingId;
      }

      id = R.id.fl_control;
      FrameLayout controlContainer = rootView.findViewById(id);
      if (controlContainer == null) {
        break missingId;
      }

      id = R.id.fl_main_menus_container;
      FrameLayout mainMenusContainer = rootView.findViewById(id);
      if (mainMenusContainer == null) {
        break missingId;
      }

      id = R.id.flPMHairContainer;
      FrameLayout hairContainer = rootView.findViewById(id);
      if (hairContainer == null) {
        break missingId;
      }

      id = R.id.fl_panel_container;
      FrameLayout panelContainer = rootView.findViewById(id);
      if (panelContainer == null) {
        break missingId;
      }

      id = R.id.fl_sub_menus_container;
      FrameLayout subMenusContainer = rootView.findViewById(id);
      if (subMenusContainer == null) {
        break missingId;
      }

      id = R.id.fl_template_container;
      FrameLayout templateContainer = rootView.findViewById(id);
      if (templateContainer == null) {
        break missingId;
      }

      id = R.id.fl_video_layout;
      FrameLayout videoLayout = rootView.findViewById(id);
      if (videoLayout == null) {
        break missingId;
      }

      id = R.id.ivCancel;
      ImageView cancelIcon = rootView.findViewById(id);
      if (cancelIcon == null) {
        break missingId;
      }

      id = R.id.ivCancelBg;
      ImageView cancelBackground = rootView.findViewById(id);
      if (cancelBackground == null) {
        break missingId;
      }

      id = R.id.ivCheck;
      ImageView checkIcon = rootView.findViewById(id);
      if (checkIcon == null) {
        break missingId;
      }

      id = R.id.iv_contrast;
      ImageView contrastIcon = rootView.findViewById(id);
      if (contrastIcon == null) {
        break missingId;
      }

      id = R.id.ivDoneBg;
      ImageView doneBackground = rootView.findViewById(id);
      if (doneBackground == null) {
        break missingId;
      }

      id = R.id.ivEditBack;
      ImageView editBackIcon = rootView.findViewById(id);
      if (editBackIcon == null) {
        break missingId;
      }

      id = R.id.ivEditSave;
      ImageView editSaveIcon = rootView.findViewById(id);
      if (editSaveIcon == null) {
        break missingId;
      }

      id = R.id.ivIcon;
      ImageView icon = rootView.findViewById(id);
      if (icon == null) {
        break missingId;
      }

      id = R.id.iv_multi_body;
      ImageView multiBodyIcon = rootView.findViewById(id);
      if (multiBodyIcon == null) {
        break missingId;
      }

      id = R.id.iv_multi_face;
      ImageView multiFaceIcon = rootView.findViewById(id);
      if (multiFaceIcon == null) {
        break missingId;
      }

      id = R.id.iv_panel_top_shadow;
      ImageView panelTopShadow = rootView.findViewById(id);
      if (panelTopShadow == null) {
        break missingId;
      }

      id = R.id.iv_redo;
      ImageView redoIcon = rootView.findViewById(id);
      if (redoIcon == null) {
        break missingId;
      }

      id = R.id.iv_resolution;
      ImageView resolutionIcon = rootView.findViewById(id);
      if (resolutionIcon == null) {
        break missingId;
      }

      id = R.id.iv_resolution_btn;
      ImageView resolutionButtonIcon = rootView.findViewById(id);
      if (resolutionButtonIcon == null) {
        break missingId;
      }

      id = R.id.ivTutorials;
      ImageView tutorialsIcon = rootView.findViewById(id);
      if (tutorialsIcon == null) {
        break missingId;
      }

      id = R.id.ivTutorials2;
      ImageView tutorials2Icon = rootView.findViewById(id);
      if (tutorials2Icon == null) {
        break missingId;
      }

      id = R.id.iv_undo;
      ImageView undoIcon = rootView.findViewById(id);
      if (undoIcon == null) {
        break missingId;
      }

      id = R.id.ivUndoBg;
      ImageView undoBackground = rootView.findViewById(id);
      if (undoBackground == null) {
        break missingId;
      }

      id = R.id.llBottomPanel;
      LinearLayout bottomPanel = rootView.findViewById(id);
      if (bottomPanel == null) {
        break missingId;
      }

      id = R.id.manualLineView;
      View manualLine = rootView.findViewById(id);
      if (manualLine == null) {
        break missingId;
      }

      id = R.id.result_container;
      FrameLayout resultContainer = rootView.findViewById(id);
      if (resultContainer == null) {
        break missingId;
      }

      id = R.id.rl_resolution;
      RelativeLayout resolutionLayout = rootView.findViewById(id);
      if (resolutionLayout == null) {
        break missingId;
      }

      id = R.id.rvBottomMenu;
      SmartRecyclerView bottomMenuList = rootView.findViewById(id);
      if (bottomMenuList == null) {
        break missingId;
      }

      id = R.id.rv_main_menus;
      SmartRecyclerView mainMenuList = rootView.findViewById(id);
      if (mainMenuList == null) {
        break missingId;
      }

      id = R.id.rv_sub_menus;
      SmartRecyclerView subMenuList = rootView.findViewById(id);
      if (subMenuList == null) {
        break missingId;
      }

      id = R.id.sb_bottom_unidirectional_tone;
      AdjustBubbleSeekBar unidirectionalToneSeekBar = rootView.findViewById(id);
      if (unidirectionalToneSeekBar == null) {
        break missingId;
      }

      id = R.id.splitView;
      View splitLine = rootView.findViewById(id);
      if (splitLine == null) {
        break missingId;
      }

      id = R.id.split_view_2;
      View splitLine2 = rootView.findViewById(id);
      if (splitLine2 == null) {
        break missingId;
      }

      // First stub lookup. A stub that was already inflated has left the hierarchy, so unless the
      // inflated view carries this ID the search returns null and bind fails here.
      id = R.id.stub_ar_sticker_panel;
      ViewStub arStickerPanelStub = rootView.findViewById(id);
      if (arStickerPanelStub == null) {
        break missingId;
      }

      id = R.id.stub_beauty_body_panel2;
      ViewStub beautyBodyPanelStub = rootView.findViewById(id);
      if (beautyBodyPanelStub == null) {
        break missingId;
      }

      id = R.id.stub_beauty_panel;
      ViewStub beautyPanelStub = rootView.findViewById(id);
      if (beautyPanelStub == null) {
        break missingId;
      }

      id = R.id.stub_blur_panel;
      ViewStub blurPanelStub = rootView.findViewById(id);
      if (blurPanelStub == null) {
        break missingId;
      }

      id = R.id.stub_body_magic_panel;
      ViewStub bodyMagicPanelStub = rootView.findViewById(id);
      if (bodyMagicPanelStub == null) {
        break missingId;
      }

      id = R.id.stub_cartoon_panel;
      ViewStub cartoonPanelStub = rootView.findViewById(id);
      if (cartoonPanelStub == null) {
        break missingId;
      }

      id = R.id.stub_cosmetic_panel;
      ViewStub cosmeticPanelStub = rootView.findViewById(id);
      if (cosmeticPanelStub == null) {
        break missingId;
      }

      id = R.id.stub_crop_panel;
      ViewStub cropPanelStub = rootView.findViewById(id);
      if (cropPanelStub == null) {
        break missingId;
      }

      id = R.id.stub_curve_tone_panel;
      ViewStub curveTonePanelStub = rootView.findViewById(id);
      if (curveTonePanelStub == null) {
        break missingId;
      }

      id = R.id.stub_effect_panel;
      ViewStub effectPanelStub = rootView.findViewById(id);
      if (effectPanelStub == null) {
        break missingId;
      }

      id = R.id.stub_enhance_panel;
      ViewStub enhancePanelStub = rootView.findViewById(id);
      if (enhancePanelStub == null) {
        break missingId;
      }

      id = R.id.stub_face_panel;
      ViewStub facePanelStub = rootView.findViewById(id);
      if (facePanelStub == null) {
        break missingId;
      }

      id = R.id.stub_filter_panel;
      ViewStub filterPanelStub = rootView.findViewById(id);
      if (filterPanelStub == null) {
        break missingId;
      }

      id = R.id.stub_free_stretch_panel;
      ViewStub freeStretchPanelStub = rootView.findViewById(id);
      if (freeStretchPanelStub == null) {
        break missingId;
      }

      id = R.id.stub_grain_panel;
      ViewStub grainPanelStub = rootView.findViewById(id);
      if (grainPanelStub == null) {
        break missingId;
      }

      id = R.id.stub_hair_panel;
      ViewStub hairPanelStub = rootView.findViewById(id);
      if (hairPanelStub == null) {
        break missingId;
      }

      id = R.id.stub_hsl_panel;
      ViewStub hslPanelStub = rootView.findViewById(id);
      if (hslPanelStub == null) {
        break missingId;
      }

      id = R.id.stub_magic_panel;
      ViewStub magicPanelStub = rootView.findViewById(id);
      if (magicPanelStub == null) {
        break missingId;
      }

      id = R.id.stub_makeup_brush;
      ViewStub makeupBrushStub = rootView.findViewById(id);
      if (makeupBrushStub == null) {
        break missingId;
      }

      id = R.id.stub_patch_panel;
      ViewStub patchPanelStub = rootView.findViewById(id);
      if (patchPanelStub == null) {
        break missingId;
      }

      id = R.id.stub_plump_panel;
      ViewStub plumpPanelStub = rootView.findViewById(id);
      if (plumpPanelStub == null) {
        break missingId;
      }

      id = R.id.stub_remode_panel;
      ViewStub remodePanelStub = rootView.findViewById(id);
      if (remodePanelStub == null) {
        break missingId;
      }

      id = R.id.stub_remove_panel;
      ViewStub removePanelStub = rootView.findViewById(id);
      if (removePanelStub == null) {
        break missingId;
      }

      id = R.id.stub_selective_panel;
      ViewStub selectivePanelStub = rootView.findViewById(id);
      if (selectivePanelStub == null) {
        break missingId;
      }

      id = R.id.stub_shrink_panel;
      ViewStub shrinkPanelStub = rootView.findViewById(id);
      if (shrinkPanelStub == null) {
        break missingId;
      }

      id = R.id.stub_side_face_panel;
      ViewStub sideFacePanelStub = rootView.findViewById(id);
      if (sideFacePanelStub == null) {
        break missingId;
      }

      id = R.id.stub_skin_tone_panel;
      ViewStub skinTonePanelStub = rootView.findViewById(id);
      if (skinTonePanelStub == null) {
        break missingId;
      }

      id = R.id.stub_smooth_body_panel;
      ViewStub smoothBodyPanelStub = rootView.findViewById(id);
      if (smoothBodyPanelStub == null) {
        break missingId;
      }

      id = R.id.stub_split_tone_panel;
      ViewStub splitTonePanelStub = rootView.findViewById(id);
      if (splitTonePanelStub == null) {
        break missingId;
      }

      id = R.id.stub_stereo_panel;
      ViewStub stereoPanelStub = rootView.findViewById(id);
      if (stereoPanelStub == null) {
        break missingId;
      }

      id = R.id.stub_sticker_panel;
      ViewStub stickerPanelStub = rootView.findViewById(id);
      if (stickerPanelStub == null) {
        break missingId;
      }

      id = R.id.stub_tattoo_panel;
      ViewStub tattooPanelStub = rootView.findViewById(id);
      if (tattooPanelStub == null) {
        break missingId;
      }

      id = R.id.stub_template_panel;
      ViewStub templatePanelStub = rootView.findViewById(id);
      if (templatePanelStub == null) {
        break missingId;
      }

      id = R.id.stub_tone_panel;
      ViewStub tonePanelStub = rootView.findViewById(id);
      if (tonePanelStub == null) {
        break missingId;
      }

      // The binding only keeps this reference; nothing here touches the view's surface.
      id = R.id.sv_render;
      SurfaceView renderSurface = rootView.findViewById(id);
      if (renderSurface == null) {
        break missingId;
      }

      id = R.id.tvAuto;
      TextView autoText = rootView.findViewById(id);
      if (autoText == null) {
        break missingId;
      }

      id = R.id.tvExport;
      TextView exportText = rootView.findViewById(id);
      if (exportText == null) {
        break missingId;
      }

      id = R.id.tvManual;
      TextView manualText = rootView.findViewById(id);
      if (manualText == null) {
        break missingId;
      }

      id = R.id.tvPanelName;
      TextView panelNameText = rootView.findViewById(id);
      if (panelNameText == null) {
        break missingId;
      }

      id = R.id.tv_resolution_btn;
      TextView resolutionButtonText = rootView.findViewById(id);
      if (resolutionButtonText == null) {
        break missingId;
      }

      id = R.id.tvToast;
      TextView toastText = rootView.findViewById(id);
      if (toastText == null) {
        break missingId;
      }

      // The custom view types start here, and the same generic cast applies. A view of an
      // unrelated class under R.id.view_export would throw ClassCastException at this assignment.
      id = R.id.view_export;
      ImageExportView exportView = rootView.findViewById(id);
      if (exportView == null) {
        break missingId;
      }

      id = R.id.view_pro_top;
      ProView proTopView = rootView.findViewById(id);
      if (proTopView == null) {
        break missingId;
      }

      id = R.id.view_surface_mask;
      View surfaceMaskView = rootView.findViewById(id);
      if (surfaceMaskView == null) {
        break missingId;
      }

      id = R.id.view_transform;
      TransformView transformView = rootView.findViewById(id);
      if (transformView == null) {
        break missingId;
      }

      // rootView is cast again here for rootLayout, while contentLayout passes the earlier cast,
      // so both parameters receive the same object. The arguments must stay in constructor order,
      // since many neighbouring parameters share a type.
      return new EditorPanelBinding((XConstraintLayout) rootView, autoLineView, autoContainer,
          bottomAreaContainer, bottomTabContainer, manualContainer, contentLayout, topBarLayout,
          undoAreaContainer, fitCenterButton, abovePanelContainer, controlContainer,
          mainMenusContainer, hairContainer, panelContainer, subMenusContainer, templateContainer,
          videoLayout, cancelIcon, cancelBackground, checkIcon, contrastIcon, doneBackground,
          editBackIcon, editSaveIcon, icon, multiBodyIcon, multiFaceIcon, panelTopShadow, redoIcon,
          resolutionIcon, resolutionButtonIcon, tutorialsIcon, tutorials2Icon, undoIcon,
          undoBackground, bottomPanel, manualLine, resultContainer, resolutionLayout, bottomMenuList,
          mainMenuList, subMenuList, unidirectionalToneSeekBar, splitLine, splitLine2,
          arStickerPanelStub, beautyBodyPanelStub, beautyPanelStub, blurPanelStub, bodyMagicPanelStub,
          cartoonPanelStub, cosmeticPanelStub, cropPanelStub, curveTonePanelStub, effectPanelStub,
          enhancePanelStub, facePanelStub, filterPanelStub, freeStretchPanelStub, grainPanelStub,
          hairPanelStub, hslPanelStub, magicPanelStub, makeupBrushStub, patchPanelStub,
          plumpPanelStub, remodePanelStub, removePanelStub, selectivePanelStub, shrinkPanelStub,
          sideFacePanelStub, skinTonePanelStub, smoothBodyPanelStub, splitTonePanelStub,
          stereoPanelStub, stickerPanelStub, tattooPanelStub, templatePanelStub, tonePanelStub,
          renderSurface, autoText, exportText, manualText, panelNameText, resolutionButtonText,
          toastText, exportView, proTopView, surfaceMaskView, transformView);
    }
    // Reached only through a break. getResourceName turns the saved ID into a package:type/entry
    // string, so a missing clAuto yields a name ending in id/clAuto.
    String missingId = rootView.getResources().getResourceName(id);
    // Throws instead of returning null, so no caller can receive a partly filled binding. concat
    // appends the resource name to the fixed prefix.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
