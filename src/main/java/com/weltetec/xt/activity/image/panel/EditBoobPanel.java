/*
 * Runs the chest-reshaping edit panel. A two-entry menu picks auto mode (id 800), which stores one
 * intensity per selected body, or manual mode (id 801), where a circle control marks an area and
 * the seek bar scales the warp mesh inside it. Edits live in EditRound objects kept in RoundPool.
 * Entering the panel, switching body and finishing a seek-bar drag each push a copied snapshot of
 * the current round onto the step stack, and undo/redo copy those snapshots back into the pool.
 * When the step stack is not in use, undo and redo go through RoundStep records instead, while pro
 * state and analytics are recomputed by scanning every pooled round.
 */
package com.weltetec.xt.activity.image.panel;

import android.graphics.PointF;
import android.view.MotionEvent;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.recyclerview.widget.LinearLayoutManager;

import butterknife.BindView;

import com.cherisher.face.beauty.editor.R;
import com.weltetec.xt.activity.image.ImageEditActivity;
import com.weltetec.xt.adapter.BaseMenuAdapter;
import app.ui.adapter.MenuAdapter;
import com.weltetec.xt.bean.MenuBean;
import com.weltetec.xt.detect.DetectData;
import app.billing.EventReporter;
import app.billing.VipManager;
import com.weltetec.xt.model.EditStatus;
import com.weltetec.xt.model.EditStep;
import com.weltetec.xt.model.image.EditRound;
import com.weltetec.xt.model.image.FuncStep;
import com.weltetec.xt.model.image.RoundBoobInfo;
import com.weltetec.xt.model.image.RoundPool;
import com.weltetec.xt.model.image.RoundStep;
import com.weltetec.xt.render.mesh.WarpMeshHelper;
import com.weltetec.xt.tutorial.TutorialType;
import app.util.GeometryUtil;
import com.weltetec.xt.view.AdjustSeekBar;
import com.weltetec.xt.view.IdentifyControlView;
import com.weltetec.xt.view.manual.CircleControlView;
import com.prilaren.album.view.SmartRecyclerView;

import java.util.ArrayList;
import java.util.List;

public class EditBoobPanel extends BaseEditPanel<RoundBoobInfo> {
  @BindView
  ImageView multiBodyIv;
  
  @BindView
  SmartRecyclerView rvChest;
  
  @BindView
  AdjustSeekBar sbChest;
  
  private CircleControlView circleControl;
  
  private MenuAdapter menuAdapter;
  
  private MenuBean selectedMenu;
  
  private WarpMeshHelper warpHelper;
  
  /**
   * Result of the last updateProState call, returned by isProUsed.
   */
  private boolean proUsed;
  
  /**
   * Drag lifecycle: start makes sure an info object exists for the selected mode and, in manual
   * mode, zeroes the stored intensity without rebasing the vertices. Each user move re-applies the
   * intensity live, and release applies the final value and records the whole drag as a single
   * undo step.
   */
  private final AdjustSeekBar.SeekBarListener seekBarListener = new AdjustSeekBar.SeekBarListener() {
      @Override
      public void onStopTrackingTouch(AdjustSeekBar seekBar) {
        // Applied once more on release, so the stored value matches the final slider position even
        // if no user move arrived.
        EditBoobPanel.this.applyProgressIntensity(seekBar.getProgress());
        EditBoobPanel.this.pushBoobStep();
        EditBoobPanel.this.activity.setSeekBarTouching(false);
        EditBoobPanel.this.refreshProState();
        EditBoobPanel.this.updateCircleVisibility();
      }
      
      @Override
      public void onProgressChanged(AdjustSeekBar seekBar, int progress, boolean fromUser) {
        // Only user moves are applied; positions set from code by updateSeekBarProgress are not
        // re-applied here.
        if (fromUser)
          EditBoobPanel.this.applyProgressIntensity(progress); 
      }
      
      @Override
      public void onStartTrackingTouch(AdjustSeekBar seekBar) {
        EditBoobPanel.this.activity.setSeekBarTouching(true);
        // Must run first, because applyProgressIntensity only looks infos up and never creates
        // them, so without this a first drag would have nothing to write into.
        EditBoobPanel.this.ensureCurrentBoobInfo();
        EditBoobPanel.this.resetManualState(false);
        EditBoobPanel.this.updateCircleVisibility();
      }
    };
  
  private final BaseMenuAdapter.MenuSelectListener<MenuBean> menuSelectListener = new BaseMenuAdapter.MenuSelectListener<MenuBean>() {
      @Override
      public boolean onSelect(int position, MenuBean menuBean, boolean clicked) {
        EditBoobPanel.this.selectedMenu = menuBean;
        // 800 is the auto entry defined in setupMenuData, and only it gets the identify hint.
        if (menuBean.id == 800)
          EditBoobPanel.this.createIdentifyControl(); 
        EditBoobPanel.this.refreshIdentifyControl();
        EditBoobPanel.this.updateCircleControl();
        EditBoobPanel.this.updateMultiBodyVisibility();
        EditBoobPanel.this.updateSeekBarProgress();
        EventReporter.report("boob_" + menuBean.innerName, "2.3.0");
        return true;
      }
    };
  
  public EditBoobPanel(ImageEditActivity activity) {
    super(activity, DetectData.DetectType.BODY);
  }
  
  /**
   * onTouchEvent sets the filter's round id to -1 while a finger is down and restores it to this
   * same id on release.
   */
  private void updateGlRound() {
    this.imageEditor.getBoobFilter().setRoundId(getCurrentRoundId());
  }
  
  /**
   * Copies a step snapshot into the pooled round with the same id: auto infos go through
   * updateAutoInfos, and the manual info is copied with instanceCopy or cleared when the snapshot
   * has none. restoreFuncStep calls this only when the current round's id equals the snapshot's
   * id, so the pool lookup is expected to succeed.
   */
  private void copyBoobRoundInfo(EditRound<RoundBoobInfo> round) {
    EditRound<RoundBoobInfo> editRound = RoundPool.getInstance().findBoobRound(round.id);
    ((RoundBoobInfo)editRound.editInfo).updateAutoInfos(((RoundBoobInfo)round.editInfo).autoBoobInfo);
    RoundBoobInfo editInfo = round.editInfo;
    if (editInfo.manualBoob != null) {
      ((RoundBoobInfo)editRound.editInfo).setManualBoob(editInfo.manualBoob.instanceCopy());
      return;
    } 
    ((RoundBoobInfo)editRound.editInfo).setManualBoob(null);
  }
  
  private void updateCircleVisibility() {
    if (isPreviewDisabled())
      return; 
    if (this.circleControl == null)
      return; 
    // The circle is hidden while the slider is being dragged, while multi-body selection is on, or
    // while the activity is comparing.
    boolean showCircle = !this.sbChest.isDragging() && !this.multiBodyIv.isSelected() && !this.activity.isComparing();
    this.circleControl.setShowCircle(showCircle);
  }
  
  private void updateCircleControl() {
    if (this.circleControl != null) {
      boolean manualMenu = isUsingStepStack() && this.selectedMenu != null && this.selectedMenu.id == 801;
      // View.VISIBLE only for the manual menu with a step stack, INVISIBLE for the other menu, and
      // GONE when no step stack is used.
      this.circleControl.setVisibility(manualMenu ? 0 : (isUsingStepStack() ? 4 : 8));
      RoundBoobInfo.ManualBoob manualBoob = getManualBoob(false);
      // Puts the circle back at the position saved for this round, or clears it when there is no
      // manual info; no info is created here.
      this.circleControl.setCircleP((manualBoob == null) ? null : manualBoob.centerPos);
    } 
  }
  
  private void refreshProState() {
    updateProState(false);
  }
  
  private void updateProState(boolean force) {
    boolean used;
    // Pro usage is flagged only when a pro menu has a non-zero intensity and the user is not pro;
    // the adapter then redraws so items show their freshly computed usedPro flags.
    if (hasUsedProMenu() && !VipManager.getInstance().isPro()) {
      used = true;
    } else {
      used = false;
    } 
    this.proUsed = used;
    this.activity.setFuncProUsed(13, used);
    if (this.menuAdapter != null && isUsingStepStack())
      this.menuAdapter.notifyDataSetChanged(); 
  }
  
  private void updateMultiBodyVisibility() {
    boolean autoMenu = isUsingStepStack() && this.selectedMenu != null && this.selectedMenu.id == 800;
    float[] bodyData = DetectData.bodyFaceMap.get(getBodyIndex());
    boolean multiBody = bodyData != null && bodyData[0] > 1.0F;
    // Both flags are already booleans, so the non-short-circuit & gives the same result as &&.
    this.multiBodyIv.setVisibility((autoMenu & multiBody) ? 0 : 4);
  }
  
  private void resetManualIntensity() {
    resetManualState(true);
  }
  
  /**
   * Acts only in manual mode. It sets haveUse from isSelfUse and zeroes the intensity, which puts
   * the slider back at 0. With resetVertices, the current warped vertices become the new baseline,
   * so the next drag scales from the mesh as it is now rather than from the earlier original.
   */
  private void resetManualState(boolean resetVertices) {
    MenuBean menuBean = this.selectedMenu;
    if (menuBean != null && menuBean.id == 801) {
      RoundBoobInfo.ManualBoob manualBoob = getManualBoob(false);
      if (manualBoob != null) {
        manualBoob.haveUse = manualBoob.isSelfUse();
        if (resetVertices)
          manualBoob.setOriginalVertices(WarpMeshHelper.copyOf(manualBoob.vertices)); 
        manualBoob.intensity = 0.0F;
      } 
      updateSeekBarProgress();
    } 
  }
  
  private void updateUndoRedoState() {
    this.activity.updateUndoRedo(this.stepStack.hasPrev(), this.stepStack.hasNext());
  }
  
  private void refreshMenuState() {
    MenuBean menuBean = this.selectedMenu;
    // Position 0 is the auto entry, so auto is reselected unless it is already the current menu.
    if (menuBean == null || menuBean.id != 800)
      this.menuAdapter.callSelectPosition(0); 
  }
  
  /**
   * Maps progress to 0..1, so progress 50 with a max of 100 gives 0.5. Auto mode just stores that
   * value. Manual mode restarts from the stored original vertices on every call, so repeated moves
   * do not compound. It scales by 2f+1 (0.5 gives 2.0, 0 gives 1.0) around the circle's identity
   * center, using the squared radius as a fraction of texture width (100 px on a 1000 px texture
   * gives 0.1, squared 0.01). Neither mode creates a missing info object.
   */
  private void applyProgressIntensity(int progress) {
    MenuBean menuBean = this.selectedMenu;
    if (menuBean == null)
      return; 
    float f = progress * 1.0F / this.sbChest.getMax();
    if (menuBean.id == 800) {
      RoundBoobInfo.AutoBoob autoBoob = getAutoBoob(false);
      if (autoBoob != null)
        autoBoob.intensity = f; 
    } else if (menuBean.id == 801) {
      PointF pointF = this.circleControl.getIdentityCenterP();
      RoundBoobInfo.ManualBoob manualBoob = getManualBoob(false);
      if (manualBoob == null)
        return; 
      // circle radius relative to the texture width
      float radius = this.circleControl.getRadius() * 1.0F / this.imageEditor.getRenderer().getTexture().getWidth();
      this.warpHelper.setVertices(WarpMeshHelper.copyOf(manualBoob.getOriginalVertices()));
      this.warpHelper.scale(pointF, 2.0F * f + 1.0F, radius * radius);
      manualBoob.setVertices(WarpMeshHelper.copyOf(this.warpHelper.getVertices()));
      manualBoob.intensity = f;
      pointF = this.circleControl.getCenterP();
      // The circle's own center from getCenterP is stored separately from the warp center, because
      // updateCircleControl later restores the circle with it.
      manualBoob.centerPos = new PointF(pointF.x, pointF.y);
    } 
    updatePreview();
  }
  
  /**
   * Creates the info object that the selected mode will write into, passing create=true down to
   * getCurrentRound so the round can be created as well.
   */
  private void ensureCurrentBoobInfo() {
    MenuBean menuBean = this.selectedMenu;
    if (menuBean == null)
      return; 
    if (menuBean.id == 800) {
      getAutoBoob(true);
      return;
    } 
    if (this.selectedMenu.id == 801)
      getManualBoob(true); 
  }
  
  private void switchToBodies() {
    showPanelType(TutorialType.BODIES);
  }
  
  /**
   * Only reached from getManualBoob when the round has no manual info, and it installs the new
   * object on the current round.
   */
  private RoundBoobInfo.ManualBoob createManualBoob() {
    EditRound<RoundBoobInfo> editRound = getCurrentRound(true);
    RoundBoobInfo.ManualBoob manualBoob = new RoundBoobInfo.ManualBoob();
    ((RoundBoobInfo)editRound.editInfo).setManualBoob(manualBoob);
    return manualBoob;
  }
  
  /**
   * Gathers auto and manual infos from every pooled round and reports each kind at most once, at
   * its first non-zero intensity. notifyEditChanged fires only when at least one kind was used.
   */
  private void onDoneTracking() {
    EventReporter.report("boob_done", "2.3.0");
    List<EditRound<RoundBoobInfo>> list = RoundPool.getInstance().getBoobEditRoundList();
    ArrayList<RoundBoobInfo.AutoBoob> autoBoobs = new ArrayList<>();
    for (EditRound<RoundBoobInfo> editRound : list)
      autoBoobs.addAll(((RoundBoobInfo)editRound.editInfo).autoBoobInfo); 
    ArrayList<RoundBoobInfo.ManualBoob> manualBoobs = new ArrayList<>();
    for (EditRound<RoundBoobInfo> editRound : list) {
      RoundBoobInfo.ManualBoob manualBoob = ((RoundBoobInfo)editRound.editInfo).manualBoob;
      if (manualBoob != null)
        manualBoobs.add(manualBoob); 
    } 
    boolean autoUsed = false;
    for (RoundBoobInfo.AutoBoob autoBoob : autoBoobs) {
      if (GeometryUtil.isNotEqual(autoBoob.intensity, 0.0F)) {
        EventReporter.report(String.format("boob_%s_done", new Object[] { "auto" }), "2.2.0");
        autoUsed = true;
        break;
      } 
    } 
    boolean manualUsed = false;
    for (RoundBoobInfo.ManualBoob manualBoob : manualBoobs) {
      if (GeometryUtil.isNotEqual(manualBoob.intensity, 0.0F)) {
        EventReporter.report(String.format("boob_%s_done", new Object[] { "manual" }), "2.3.0");
        manualUsed = true;
        break;
      } 
    } 
    if (autoUsed || manualUsed) {
      EventReporter.report("boob_donewithedit", "2.3.0");
      notifyEditChanged(13);
    } 
  }
  
  /**
   * Auto infos are keyed by body: the lookup uses EditStatus.selectedBody, and a created info is
   * tagged with that index, so each body keeps its own intensity. Without create, a missing round
   * or info returns null.
   */
  private RoundBoobInfo.AutoBoob getAutoBoob(boolean create) {
    EditRound<RoundBoobInfo> editRound = getCurrentRound(create);
    if (editRound == null)
      return null; 
    RoundBoobInfo.AutoBoob autoBoob = editRound.editInfo.findAutoInfo(EditStatus.selectedBody);
    RoundBoobInfo.AutoBoob result = autoBoob;
    if (autoBoob == null)
      if (create) {
        autoBoob = new RoundBoobInfo.AutoBoob();
        autoBoob.targetIndex = EditStatus.selectedBody;
        editRound.editInfo.addAutoBoobInfo(autoBoob);
        result = autoBoob;
      } else {
        result = autoBoob;
      }  
    return result;
  }
  
  /**
   * One manual info per round, shared by all bodies, unlike auto infos; it is created only when
   * create is true.
   */
  private RoundBoobInfo.ManualBoob getManualBoob(boolean create) {
    EditRound<RoundBoobInfo> editRound = getCurrentRound(create);
    if (editRound == null)
      return null; 
    RoundBoobInfo.ManualBoob manualBoob = editRound.editInfo.getManualInfo();
    RoundBoobInfo.ManualBoob result = manualBoob;
    if (manualBoob == null) {
      result = manualBoob;
      if (create)
        result = createManualBoob(); 
    } 
    return result;
  }
  
  private void initCircleControl() {
    // Created once and laid over the whole container (-1 is MATCH_PARENT). It starts INVISIBLE
    // until updateCircleControl shows it for the manual menu.
    if (this.circleControl == null) {
      this.circleControl = new CircleControlView(this.activity);
      this.circleControl.setTransformHelper(this.activity.transformHelper);
      this.circleControl.setVisibility(4);
      FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(-1, -1);
      getContainer().addView(this.circleControl, layoutParams);
    } 
  }
  
  private void initWarpHelper() {
    if (this.warpHelper == null) {
      this.warpHelper = new WarpMeshHelper();
      int[] viewport = this.imageEditor.getRenderer().getViewport();
      // The render rect is set from the renderer viewport before the render size is read, so the
      // mesh is initialised with the size that matches that viewport.
      this.activity.getRenderView().setRenderRect(viewport[0], viewport[1], viewport[2], viewport[3]);
      this.warpHelper.init(this.activity.getRenderView().getRenderWidth(), this.activity.getRenderView().getRenderHeight());
    } 
  }
  
  private void bindListeners() {
    this.sbChest.setSeekBarListener(this.seekBarListener);
    this.circleControl.setControlListener(new CircleControlView.ControlListener() {
          @Override
          public void onMove() {}
          
          @Override
          public void onFinish() {}
          
          // Touching the circle rebases the manual warp, so a moved circle and a new drag add a
          // warp on top of the previous one instead of replacing it.
          @Override
          public void onStart() {
            EditBoobPanel.this.resetManualIntensity();
          }
        });
  }
  
  private void setupMenuData() {
    ArrayList<MenuBean> menus = new ArrayList<>(2);
    menus.add(new MenuBean(800, getString(R.string.menu_chest_auto), R.drawable.selector_chest_menu, true, "auto"));
    menus.add(new MenuBean(801, getString(R.string.menu_chest_munual), R.drawable.selector_function_manual, "manual"));
    this.menuAdapter.setData(menus);
    // Selects the auto entry as the initial menu.
    this.menuAdapter.selectItem(menus.get(0));
  }
  
  private void setupAdapter() {
    this.menuAdapter = new MenuAdapter();
    this.menuAdapter.setShowIcon(true);
    this.menuAdapter.setShowText(true);
    this.menuAdapter.setMenuSelectListener(this.menuSelectListener);
    LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this.activity);
    // Orientation 0 is LinearLayoutManager.HORIZONTAL.
    linearLayoutManager.setOrientation(0);
    this.rvChest.setLayoutManager(linearLayoutManager);
    this.rvChest.setAdapter(this.menuAdapter);
  }
  
  /**
   * Order matters: bindListeners needs circleControl to exist, and setupMenuData needs the adapter
   * created by setupAdapter.
   */
  private void initPanel() {
    initCircleControl();
    initWarpHelper();
    setupAdapter();
    setupMenuData();
    bindListeners();
  }
  
  private void bindMultiBodyClick() {
    // Called on every panel entry; setOnClickListener replaces the previous listener, so clicks
    // are not handled twice.
    this.multiBodyIv.setOnClickListener(view -> {
          this.multiBodyClickCount++;
          this.multiBodyMode = false;
          // Turning multi-body on highlights the selection rect, hides the circle and switches to
          // the bodies tutorial. Turning it off only deselects and re-shows the circle.
          if (!this.multiBodyIv.isSelected()) {
            this.multiBodyIv.setSelected(true);
            this.activity.refreshSelectRect();
            updateCircleVisibility();
            updateMultiBodyIcon(true);
            switchToBodies();
            EventReporter.report("boob_multiple_on", "2.3.0");
            return;
          } 
          this.multiBodyIv.setSelected(false);
          updateCircleVisibility();
          EventReporter.report("boob_multiple_off", "2.3.0");
        });
  }
  
  /**
   * Records the current round, copied so later edits do not alter the snapshot, together with the
   * selected body. A missing round is pushed as null, which restoreFuncStep treats as deleting the
   * current round.
   */
  private void pushBoobStep() {
    EditRound<RoundBoobInfo> editRound = RoundPool.getInstance().findBoobRound(getCurrentRoundId());
    if (editRound != null)
      editRound = editRound.instanceCopy(); 
    FuncStep<RoundBoobInfo> funcStep = new FuncStep<>(12, editRound, EditStatus.selectedBody);
    this.stepStack.push(funcStep);
    updateUndoRedoState();
  }
  
  /**
   * The copy gives the pool its own instance, so later edits do not change the stored step; it
   * becomes current only when the step stack is in use.
   */
  private void saveRoundCopy(EditRound<RoundBoobInfo> round) {
    round = round.instanceCopy();
    RoundPool.getInstance().addBoobRound(round);
    if (isUsingStepStack())
      this.currentRound = round; 
  }
  
  /**
   * Switches to the step's body first. A null step or a null round deletes the current round.
   * Otherwise the snapshot is re-added when no round is current, or copied into the current round
   * when the ids match; a current round with a different id is left unchanged.
   */
  private void restoreFuncStep(FuncStep<RoundBoobInfo> funcStep) {
    switchBodyFromStep(funcStep);
    if (funcStep == null || funcStep.round == null) {
      RoundPool.getInstance().deleteBoobRound(getCurrentRoundId());
      refreshRound();
    } else {
      EditRound<RoundBoobInfo> editRound = getCurrentRound(false);
      if (editRound == null) {
        saveRoundCopy(funcStep.round);
      } else if (editRound.id == funcStep.round.id) {
        copyBoobRoundInfo(funcStep.round);
      } 
    } 
    updatePreview();
  }
  
  /**
   * Redo path without a step stack: it re-adds a copy of the recorded round and reloads the saved
   * round image when one exists.
   */
  private void restoreRoundStep(RoundStep<RoundBoobInfo> roundStep) {
    if (roundStep == null)
      return; 
    if (roundStep.round != null) {
      EditRound<RoundBoobInfo> editRound = roundStep.round.instanceCopy();
      RoundPool.getInstance().addBoobRound(editRound);
    } 
    if (roundStep.roundImage != null)
      restoreRoundImage(roundStep.roundImage.path, roundStep.roundImage.width, roundStep.roundImage.height); 
  }
  
  private void releaseCircleControl() {
    CircleControlView circleControlView = this.circleControl;
    if (circleControlView != null)
      circleControlView.reset(); 
  }
  
  private void showSwitchBodyToast() {
    // Shown 1-based, so selectedBody 0 appears as 1.
    String str = String.format(getString(R.string.switch_body), new Object[] { Integer.valueOf(EditStatus.selectedBody + 1) });
    this.activity.showTip(true, str);
  }
  
  /**
   * A null step stands for body 0. Nothing changes if that body is already selected. Without a
   * step stack only the global index moves; otherwise the selection rect and a toast follow.
   */
  private void switchBodyFromStep(FuncStep<RoundBoobInfo> funcStep) {
    int person;
    if (funcStep != null) {
      person = funcStep.person;
    } else {
      person = 0;
    } 
    if (person == EditStatus.selectedBody)
      return; 
    if (!isUsingStepStack()) {
      EditStatus.selectedBody = person;
      return;
    } 
    EditStatus.selectedBody = person;
    this.activity.getSelectRectView().setSelectRect(EditStatus.selectedBody);
    this.activity.refreshSelectRect();
    showSwitchBodyToast();
  }
  
  /**
   * Restores the previous step's image, or resets to the source image when there is none. It then
   * removes the round the undone step added, and undoing with no step clears every boob round.
   */
  private void undoRoundSteps(RoundStep<RoundBoobInfo> roundStep, RoundStep<RoundBoobInfo> prevRoundStep) {
    if (prevRoundStep == null || prevRoundStep.roundImage == null) {
      this.imageEditor.getImageSource().resetImage();
    } else {
      restoreRoundImage(prevRoundStep.roundImage.path, prevRoundStep.roundImage.width, prevRoundStep.roundImage.height);
    } 
    if (roundStep == null) {
      RoundPool.getInstance().clearBoobRound();
    } else if (roundStep.round != null) {
      RoundPool.getInstance().deleteBoobRound(roundStep.round.id);
    } 
  }
  
  private void updateSeekBarProgress() {
    if (this.selectedMenu == null) {
      this.sbChest.setProgress(0);
      return;
    } 
    if (this.selectedMenu.id == 801) {
      float f;
      RoundBoobInfo.ManualBoob manualBoob = getManualBoob(false);
      if (manualBoob == null) {
        f = 0.0F;
      } else {
        f = manualBoob.intensity;
      } 
      // The int cast truncates, so an intensity of 0.376 with a max of 100 gives 37.
      this.sbChest.setProgress((int)(this.sbChest.getMax() * f));
      return;
    } 
    if (this.selectedMenu.id == 800) {
      float f;
      RoundBoobInfo.AutoBoob autoBoob = getAutoBoob(false);
      if (autoBoob == null) {
        f = 0.0F;
      } else {
        f = autoBoob.intensity;
      } 
      this.sbChest.setProgress((int)(this.sbChest.getMax() * f));
    } 
  }
  
  private void updateMultiBodyIcon(boolean animate) {
    float[] bodyData = DetectData.bodyFaceMap.get(getBodyIndex());
    // The icon is GONE unless the first body-data value is above 1; when shown, it also updates
    // the body face view, animated on request.
    if (bodyData == null || !(bodyData[0] > 1.0F)) {
      this.multiBodyIv.setVisibility(8);
      return;
    } 
    this.multiBodyIv.setVisibility(0);
    updateBodyFace(bodyData, animate);
  }
  
  // whether any pro menu currently has a non-zero intensity applied
  private boolean hasUsedProMenu() {
    // Every menu's usedPro is cleared first. Only the menu with id 800 is compared against the
    // auto intensities, and the inner loop stops at the first non-zero one, which leaves usedPro
    // true; manual intensities are not examined.
    if (this.menuAdapter == null || this.menuAdapter.getData() == null)
      return false; 
    List<EditRound<RoundBoobInfo>> list = RoundPool.getInstance().getBoobEditRoundList();
    ArrayList<RoundBoobInfo.AutoBoob> autoBoobs = new ArrayList<>();
    for (EditRound<RoundBoobInfo> editRound : list)
      autoBoobs.addAll(((RoundBoobInfo)editRound.editInfo).autoBoobInfo); 
    boolean used = false;
    for (MenuBean menuBean : this.menuAdapter.getData()) {
      menuBean.usedPro = false;
      if (!menuBean.pro)
        continue; 
      for (RoundBoobInfo.AutoBoob autoBoob : autoBoobs) {
        if (menuBean.id == 800 && (menuBean.usedPro = GeometryUtil.isNotEqual(autoBoob.intensity, 0.0F)))
          break; 
      } 
      used = used || menuBean.usedPro;
    } 
    return used;
  }
  
  @Override
  protected void onInitPanel() {
    initPanel();
  }
  
  @Override
  public void onPanelResume() {
    // Pro state is re-read from VipManager only when the panel has edits.
    if (isEdited())
      refreshProState(); 
  }
  
  @Override
  public void onRedo(EditStep editStep) {
    // Only null steps or steps of this panel's type (12) are handled. With a step stack the
    // stack's next entry is restored and the editStep argument is not used.
    if (editStep == null || editStep.editType == 12) {
      if (!isUsingStepStack()) {
        restoreRoundStep((RoundStep<RoundBoobInfo>)editStep);
        refreshProState();
        return;
      } 
      restoreFuncStep(this.stepStack.next());
      updateUndoRedoState();
      refreshProState();
      updateSeekBarProgress();
    } 
  }
  
  @Override
  public void onRestoreRound(RoundStep roundStep) {
    // Adds the step's own round object, whereas restoreRoundStep adds a copy.
    if (roundStep != null)
      RoundPool.getInstance().addBoobRound(roundStep.round); 
    refreshProState();
  }
  
  @Override
  public void onSaveTracking() {
    // Same auto/manual scan as onDoneTracking, but it reports save events, and it is skipped when
    // nothing was edited.
    if (!isEdited())
      return; 
    List<EditRound<RoundBoobInfo>> list = RoundPool.getInstance().getBoobEditRoundList();
    ArrayList<RoundBoobInfo.AutoBoob> autoBoobs = new ArrayList<>();
    for (EditRound<RoundBoobInfo> editRound : list)
      autoBoobs.addAll(((RoundBoobInfo)editRound.editInfo).autoBoobInfo); 
    ArrayList<RoundBoobInfo.ManualBoob> manualBoobs = new ArrayList<>();
    for (EditRound<RoundBoobInfo> editRound : list) {
      RoundBoobInfo.ManualBoob manualBoob = ((RoundBoobInfo)editRound.editInfo).manualBoob;
      if (manualBoob != null)
        manualBoobs.add(manualBoob); 
    } 
    boolean autoUsed = false;
    for (RoundBoobInfo.AutoBoob autoBoob : autoBoobs) {
      if (GeometryUtil.isNotEqual(autoBoob.intensity, 0.0F)) {
        EventReporter.report("savewith_boob_auto", "2.3.0");
        autoUsed = true;
        break;
      } 
    } 
    boolean manualUsed = false;
    for (RoundBoobInfo.ManualBoob manualBoob : manualBoobs) {
      if (GeometryUtil.isNotEqual(manualBoob.intensity, 0.0F)) {
        EventReporter.report("savewith_boob_manual", "2.3.0");
        manualUsed = true;
        break;
      } 
    } 
    if (autoUsed || manualUsed)
      EventReporter.report("savewith_boob", "2.3.0"); 
  }
  
  @Override
  protected void onEnterPanel() {
    super.onEnterPanel();
    // The entry state is recorded as the first step right after preparation, so undo can return to
    // it; the filter, listeners and views are synced afterwards.
    prepareEditState();
    pushBoobStep();
    updateGlRound();
    bindMultiBodyClick();
    updateCircleVisibility();
    updateUndoRedoState();
    updateProState(true);
    refreshMenuState();
    updateSeekBarProgress();
    EventReporter.report("boob_enter", "2.3.0");
  }
  
  @Override
  public void onPause() {
    // Leaving the screen rebases the manual warp and zeroes its intensity, as touching the circle
    // does.
    resetManualIntensity();
  }
  
  @Override
  public void onStop() {
    super.onStop();
    resetManualIntensity();
  }
  
  @Override
  public void onReset() {}
  
  @Override
  public void onUndo(EditStep editStep, EditStep prevEditStep) {
    // Mirrors onRedo: without a step stack it undoes through the RoundStep records, otherwise it
    // restores the stack's previous entry.
    if (editStep == null || editStep.editType == 12) {
      if (!isUsingStepStack()) {
        undoRoundSteps((RoundStep<RoundBoobInfo>)editStep, (RoundStep<RoundBoobInfo>)prevEditStep);
        refreshProState();
        return;
      } 
      restoreFuncStep(this.stepStack.prev());
      updateUndoRedoState();
      refreshProState();
      updateSeekBarProgress();
    } 
  }
  
  @Override
  protected void onClearSelection() {
    if (this.imageEditor != null)
      this.imageEditor.getBoobFilter().setTargetRoundId(-1); 
  }
  
  @Override
  protected void onApply(boolean applied) {
    applyPanelType(TutorialType.BOOB);
    updateMultiBodyIcon(false);
    createIdentifyControl();
  }
  
  @Override
  public int getEditType() {
    return 12;
  }
  
  @Override
  protected void onBack() {
    // Discards the step history before pro state is rechecked; onDone does the same and then sends
    // the completion tracking.
    this.stepStack.clear();
    refreshProState();
    EventReporter.report("boob_back", "2.3.0");
  }
  
  @Override
  protected void onDone() {
    this.stepStack.clear();
    refreshProState();
    onDoneTracking();
  }
  
  @Override
  public TutorialType getTutorialType() {
    // In multi-body mode the bodies tutorial is returned and no tutorial event is reported.
    if (this.multiBodyMode)
      return TutorialType.BODIES; 
    EventReporter.report("boob_tutorials", "3.0.0");
    return TutorialType.BOOB;
  }
  
  @Override
  protected int getStubId() {
    return R.id.stub_chest_panel;
  }
  
  @Override
  protected void onSelectBody(int selectedBody) {
    this.multiBodyMode = false;
    refreshSelection();
    // A negative index only refreshes the selection. Switching to another body resyncs the slider
    // to that body's intensity and records a step, so undo can switch back.
    if (selectedBody < 0)
      return; 
    if (EditStatus.selectedBody != selectedBody) {
      EditStatus.selectedBody = selectedBody;
      updateSeekBarProgress();
      pushBoobStep();
    } 
  }
  
  @Override
  protected EditRound<RoundBoobInfo> createRound(int id) {
    EditRound<RoundBoobInfo> editRound = new EditRound<>(id);
    editRound.editInfo = new RoundBoobInfo(editRound.id);
    // Registered in the pool at once, so a round returned from here can be found by id.
    RoundPool.getInstance().addBoobRound(editRound);
    return editRound;
  }
  
  @Override
  protected void deleteRound(int id) {
    RoundPool.getInstance().deleteBoobRound(id);
  }
  
  @Override
  public boolean isProUsed() {
    return this.proUsed;
  }
  
  @Override
  public void onTouchEvent(MotionEvent event) {
    if (this.imageEditor == null)
      return; 
    // Action 0 is ACTION_DOWN and 1 is ACTION_UP; while the finger is down the filter round id is
    // -1, and it is restored on release.
    if (event.getAction() == 0) {
      this.imageEditor.getBoobFilter().setRoundId(-1);
    } else if (event.getAction() == 1) {
      this.imageEditor.getBoobFilter().setRoundId(getCurrentRoundId());
    } 
    updateCircleVisibility();
  }
  
  @Override
  protected IdentifyControlView createIdentifyControl() {
    float[] bodyData = DetectData.bodyFaceMap.get(getBodyIndex());
    // No hint is created when body data is missing or its first value is above 0. Otherwise it is
    // attached to menu child 1.
    if (bodyData == null || bodyData[0] > 0.0F)
      return null; 
    this.activity.refreshSelectRect();
    IdentifyControlView identifyControlView = super.createIdentifyControl();
    attachIdentifyView(identifyControlView, this.rvChest.getChildAt(1));
    return identifyControlView;
  }
  
  @Override
  protected void onHide() {
    super.onHide();
    // The GL round and circle visibility are resynced before the circle is reset and the filter
    // cleared.
    updateGlRound();
    updateCircleControl();
    releaseCircleControl();
    this.multiBodyIv.setSelected(false);
    this.multiBodyIv.setVisibility(4);
    this.imageEditor.getBoobFilter().clear();
  }
}
