/*
 * Edits per-segment video effects from a bottom panel. Effect groups load on a background thread
 * and are then shown as group tabs, a horizontal effect strip and, when an effect has more than
 * one flavor, a flavor strip. Picking an effect finds the segment under the playhead, or creates
 * one starting at 0. It writes the effect, flavor and layer adjusters into that segment's edit
 * info in the shared SegmentPool, refreshes the renderer and pushes an undo step onto a
 * panel-local StepStacker. Tapping the selected adjustable effect again opens an adjust sheet with
 * one seek bar per parameter; back restores a snapshot taken on opening, while confirm keeps the
 * changes. On exit each segment's settings are saved as last edits and the stack's current step is
 * handed back to the activity.
 */
package app.beauty.body.ui;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import androidx.recyclerview.widget.SimpleItemAnimator;

import com.cherisher.face.beauty.editor.R;
import com.weltetec.xt.activity.video.VideoEditActivity;
import com.weltetec.xt.adapter.EffectAdapter;
import com.weltetec.xt.bean.FeatureIntent;
import com.weltetec.xt.bean.LastEffectEditBean;
import com.weltetec.xt.effect.bean.AdjustLayerAdjuster;
import com.weltetec.xt.effect.bean.AdjustParam;
import com.weltetec.xt.effect.bean.EffectBean;
import com.weltetec.xt.effect.bean.EffectFlavor;
import com.weltetec.xt.effect.bean.EffectGroup;
import com.weltetec.xt.effect.bean.EffectLayer;
import com.weltetec.xt.effect.bean.LayerAdjuster;
import com.weltetec.xt.effect.bean.SimpleLayerAdjuster;
import com.weltetec.xt.effect.manager.EffectManager;
import com.weltetec.xt.enums.Tutorials;
import com.weltetec.xt.manager.CollectionManager;
import com.weltetec.xt.manager.LastEditManager;
import com.weltetec.xt.manager.NewPackManager;
import com.weltetec.xt.model.EditStep;
import com.weltetec.xt.model.MenuConst;
import com.weltetec.xt.model.StepStacker;
import com.weltetec.xt.model.video.EditSegment;
import com.weltetec.xt.model.video.EffectEditInfo;
import com.weltetec.xt.model.video.SegmentPool;
import com.weltetec.xt.model.video.SegmentStep;
import com.weltetec.xt.view.AdjustBubbleSeekBar;
import com.weltetec.xt.view.manual.FilterControlView;
import com.weltetec.xt.view.seekbar.IVideoSeekBar;
import com.prilaren.album.view.SmartRecyclerView;
import com.prilaren.album.view.SmoothLinearLayoutManager;
import com.prilaren.gp_delivery.assets.AssetsDeliveryManager;
import com.prilaren.gp_delivery.assets.AssetsType;

import app.beauty.menu.FeatureGate;
import app.config.EffectConfigUtils;
import app.billing.EventReporter;
import app.billing.VipManager;
import app.beauty.body.base.DetectTipPanel;
import app.util.GeometryUtil;
import app.util.ScreenUtils;
import app.util.TapGuard;
import app.util.ThreadUtils;
import app.util.VibrationHelper;
import app.util.ViewAnimations;
import app.toast.ToastUtils;
import app.ui.adapter.EffectFlavorAdapter;
import app.ui.adapter.ResTabAdapter;
import app.ui.adapter.SelectableAdapter;
import app.ui.binding.EffectAdjustBinding;
import app.detect.cache.DetectUtils;
import app.video.detect.VideoDetectManager;
import app.effect.adjust.AdjustParamBuilder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Lifecycle order the code relies on: onViewInflated builds the lists and starts loading, onShow
 * seeds the undo stack and syncs the selection with the playhead, onHide clears currentSegment and
 * disables the segments, and onExit saves last edits and hands the final step to the activity.
 */
@SuppressLint({"NonConstantResourceId"})
public class EffectPanel extends DetectTipPanel {

    // Returned as the step id, stamped on every SegmentStep this panel creates, and compared with
    // a step's editType to ignore undo events that belong to other panels.
    public final int editType;
    // Chooses the view stub and the title text, is passed to the menu badge update, and decides
    // the last flag given to loadEffectGroups.
    public final int panelType;
    public EffectAdjustBinding binding;
    // effectList and groupList come from the binding in onViewInflated; flavorList is built in
    // code by initFlavorList and added to the activity's root layout.
    public SmartRecyclerView effectList;
    public SmartRecyclerView groupList;
    public SmartRecyclerView flavorList;
    // Built lazily by setAdjustVisible the first time a bar is dragged, then only toggled;
    // removeMask detaches it and resets the field so the next drag builds a fresh one.
    public View blockingMask;

    public FilterControlView filterControl;

    // allGroups is the device-filtered group list; flatEffects is every bean of those groups
    // concatenated in group order. The adapter positions of the full list match flatEffects.
    public List<EffectGroup> allGroups;
    public List<EffectBean> flatEffects;
    // Both lists are taken from the unfiltered group list, then given display names from
    // allGroups. hasLastEdit is set from lastEditEffects once at load time.
    public List<EffectBean> collectedEffects;
    public List<EffectBean> lastEditEffects;

    public ImageView noneIcon;

    public ConstraintLayout adjustLayout;
    public TextView hintView;
    public LinearLayout adjustContainer;
    // The three maps keyed by parameter id, plus barKeys as the reverse lookup from a bar to its
    // id, are filled together by createAdjustItem and trimmed together by rebuildAdjustItems. They
    // must stay in step, or a bar's key lookup returns null.
    public final Map<String, AdjustParam> adjustParams = new HashMap<>();
    public final Map<String, LinearLayout> adjustLayouts = new HashMap<>();
    public final Map<String, AdjustBubbleSeekBar> adjustBars = new HashMap<>();
    public final Map<AdjustBubbleSeekBar, String> barKeys = new HashMap<>();
    // Copy of the pool taken when the adjust sheet opens; syncSegmentsSnapshot writes it back into
    // the pool and then sets it to null.
    public List<EditSegment<EffectEditInfo>> segmentBackup;
    // Panel-local undo history. onShow seeds it with the activity's latest step for editType, each
    // edit pushes a full copy of the segment list, and restoreCurrentStep hands the current entry
    // back and clears it.
    public final StepStacker<SegmentStep<EffectEditInfo>> stepStacker = new StepStacker<>();

    public ResTabAdapter<EffectGroup> groupAdapter;
    public EffectAdapter effectAdapter;
    public EffectFlavorAdapter flavorAdapter;
    // Compared by reference in selectEffect to detect a repeat tap on the same bean.
    // relinkSegmentBeans keeps segment beans and list beans the same objects so this test holds.
    public EffectBean selectedEffect;
    public boolean showingLastEdit;  // true: the last-edit list is shown
    public boolean showingCollected; // true: collected list; false: default all list
    public boolean hasLastEdit;  // true: the last-edit list is not empty
    public boolean hasProSegment;
    // Target index for every segment this panel creates or looks up in the pool; it is also the
    // only target index whose segments are highlighted.
    public final int defaultIndex = 0;
    // Segment whose time range holds the playhead, or null when none does. Changed only through
    // updateCurrentSegment, createStartSegment, deleteSegment and onHide.
    public EditSegment<EffectEditInfo> currentSegment;
    // Set once by onStepApplied and never reset here. Later off-panel undo or redo events then
    // also restart detection loading and relink segment beans.
    public boolean needsRefresh;
    // Work that must wait for the effect list. onDataLoaded runs it once and then clears it.
    public Runnable pendingAction;
    // handleFeatureIntent is called from both onDataLoaded and onShow; this flag makes sure the
    // requested effect is scrolled to only once, by whichever call first finds the data ready.
    public volatile boolean featureHandled = false;

    public EffectPanel(VideoEditActivity activity, int editType, int panelType) {
        super(activity);
        this.editType = editType;
        this.panelType = panelType;
    }

    // Runs on the UI thread after loadEffectGroups. The adapters are filled before
    // handleFeatureIntent and pendingAction run, because both read the loaded lists. The none icon
    // starts selected because no effect has been picked yet.
    private void onDataLoaded() {
        effectAdapter.setGroups(allGroups);
        effectAdapter.setData(flatEffects);
        groupAdapter.setData(allGroups);
        groupAdapter.setShowCollection(hasLastEdit);
        noneIcon.setSelected(true);
        groupAdapter.selectAfterExtras();
        handleFeatureIntent();
        if (pendingAction != null) {
            pendingAction.run();
            pendingAction = null;
        }
    }

    // Runs on a background thread and only builds lists; all view work is posted to the UI thread
    // at the end. Groups with a null bean list add nothing to flatEffects. If the activity is
    // already gone, the loaded data is kept but the UI is never filled.
    private void loadEffectGroups() {
        List<EffectGroup> groups = EffectConfigUtils.loadEffectGroups(false, FeatureGate.getTier() <= 2, 1, panelType == MenuConst.MENU_EFFECT);
        allGroups = EffectConfigUtils.filterGroupsByDevice(groups, false, 1);
        EffectConfigUtils.applyGroupInfo(allGroups);

        collectedEffects = EffectConfigUtils.getCollectedEffectsOfType(groups, true);
        lastEditEffects = EffectConfigUtils.getLastEditEffectsOfEffectType(groups, true);
        hasLastEdit = !lastEditEffects.isEmpty();
        EffectConfigUtils.copyEffectNames(allGroups, collectedEffects);
        EffectConfigUtils.copyEffectNames(allGroups, lastEditEffects);

        flatEffects = new ArrayList<>();
        for (EffectGroup group : allGroups) {
            if (group.effectBeans != null) {
                flatEffects.addAll(group.effectBeans);
            }
        }

        if (isActivityGone()) {
            return;
        }
        activity.runOnUiThread(this::onDataLoaded);
    }

    // Tab index 0 is the last-edit tab when hasLastEdit is set. A null group is the collection
    // tab, and any real group returns the strip to the full list. Each mode reloads the adapter
    // only on a change: tapping tab 0 twice loads lastEditEffects once. The result is always true,
    // so the adapter always accepts the tab change.
    private boolean onGroupSelected(int groupIndex, EffectGroup group, boolean updateIndex) {
        updateGroupSelection(groupIndex, group, updateIndex);

        if (hasLastEdit && groupIndex == 0) {
            if (!showingLastEdit) {
                showingLastEdit = true;
                showingCollected = false;
                effectAdapter.setCollectionList(lastEditEffects);
                updateNavArrows(groupIndex);
                syncSelectedEffect();
            }
            return true;
        }

        // Reached for a null group at any index when no last-edit tab exists, or at a non-zero
        // index when one does.
        if (group == null && !showingCollected) {
            showingCollected = true;
            showingLastEdit = false;
            effectAdapter.setEffectList(collectedEffects);
            syncSelectedEffect();
            updateNavArrows(groupIndex);
            return true;
        }
        if (group != null && (showingCollected || showingLastEdit)) {
            showingCollected = false;
            showingLastEdit = false;
            effectAdapter.setData(flatEffects);
            syncSelectedEffect();
            updateNavArrows(groupIndex);
        }
        return true;
    }

    private void showNetError() {
        ToastUtils.showTextNow(getString(R.string.net_error));
    }

    // Writes the flavor id into the current segment, refreshes the render, then pushes a step so
    // the flavor change can be undone on its own.
    private boolean onFlavorSelected(int index, EffectFlavor item, boolean fromUser) {
        flavorList.smoothScrollToMiddle(index);
        setSegmentFlavor(item);
        pushCurrentStep();
        return true;
    }

    // The flavor strip lists flavors only when the current segment's effect has two or more. With
    // one flavor or no segment, the strip is emptied and nothing is selected. The selected item is
    // looked up from the segment's stored flavorId.
    public final void updateFlavorList() {
        boolean canApply = currentSegment != null && currentSegment.editInfo.getFlavorsSize() > 1;
        flavorAdapter.setData(canApply ? currentSegment.editInfo.getFlavors() : null);
        if (canApply) {
            String flavorId = currentSegment.editInfo.flavorId;
            flavorAdapter.selectItem(currentSegment.editInfo.effectBean.getFlavorById(flavorId));
        } else {
            flavorAdapter.selectItem(null);
        }
    }

    // Ignores the passed time and rereads the editor's current time, so the hint always matches
    // what the host reports.
    @Override
    public void onProgress(long timeUs, int flag) {
        if (!isPanelShowing()) {
            return;
        }
        updateLandmarkHint(editHost.getCurrentTime());
    }

    // Does nothing before the panel's views exist. Otherwise it recomputes the pro flag first, so
    // the effect items redraw with the new state.
    @Override
    public void onUpdate() {
        if (!isInflated()) {
            return;
        }
        updateProSegmentFlag();
        refreshEffectList();
    }

    @SuppressLint("NotifyDataSetChanged")
    public final void refreshEffectList() {
        // A full rebind is done only while the panel is visible; a hidden panel refreshes its list
        // on the next show or selection.
        if (effectAdapter != null && isPanelShowing()) {
            effectAdapter.notifyDataSetChanged();
        }
    }

    // In the collection or last-edit list, the arrows follow the selected effect's place in that
    // list. Example: three collected effects with the selection at index 2 gives forward false and
    // backward true. In every other case the passed index is compared with the adapter's item
    // count.
    public final void updateNavArrows(int groupIndex) {
        if (filterControl == null || effectAdapter == null) {
            return;
        }
        if (showingCollected && selectedEffect != null && selectedEffect.collected && collectedEffects.contains(selectedEffect)) {
            int selectedIndex = collectedEffects.indexOf(selectedEffect);
            filterControl.setSwipeDirections(selectedIndex < collectedEffects.size() - 1, selectedIndex != 0);
            return;
        }
        if (showingLastEdit && selectedEffect != null && selectedEffect.lastEdit && lastEditEffects.contains(selectedEffect)) {
            final int selectedIndex = lastEditEffects.indexOf(selectedEffect);
            filterControl.setSwipeDirections(selectedIndex < lastEditEffects.size() - 1, selectedIndex != 0);
            return;
        }

        boolean canSwipeForward = groupIndex < effectAdapter.getItemCount() - 1;
        boolean canSwipeBackward = groupIndex > 0;
        filterControl.setSwipeDirections(canSwipeForward, canSwipeBackward);
    }

    // Only a user tap scrolls the effect strip to the group's first item and marks a new pack as
    // seen. Programmatic calls just move the tab. An analytics click is reported for every
    // non-null group.
    public final void updateGroupSelection(int groupIndex, EffectGroup group, boolean byUser) {
        if (byUser && group != null) {
            int position = effectAdapter.positionOfGroup(group.name);
            effectList.scrollToLeft(position);
        }
        scrollGroupIndex(groupIndex);
        if (byUser) {
            handleNewPack(group);
        }
        if (group != null) {
            EventReporter.reportEffectGroupClick(group.name);
        }
    }

    @SuppressLint("NotifyDataSetChanged")
    public final void syncGroupToEffect(EffectBean bean) {
        // Collected and last-edit lists have no group tabs to follow, so the tab is left alone
        // while either is shown.
        if (showingCollected || showingLastEdit) {
            return;
        }
        EffectGroup matchedGroup = EffectConfigUtils.findGroupOfBean(allGroups, bean);
        scrollToGroup(matchedGroup);
        // The tab list is rebound only when the group lost its new-pack flag, so its badge
        // redraws.
        if (handleNewPack(matchedGroup)) {
            groupAdapter.notifyDataSetChanged();
        }
    }

    // Returns true only when the group was flagged as a new pack and has just been recorded under
    // its type and name; callers use this to decide whether to redraw the tabs.
    public final boolean handleNewPack(EffectGroup group) {
        if (group != null && group.newPack) {
            NewPackManager.addByKey(group.type, group.name);
            return true;
        }
        return false;
    }

    // Group tabs follow the extra tabs at the front, so the tab position is the group index plus
    // getExtraCount(). Example: group 2 with one extra tab is tab 3.
    public final void scrollToGroup(EffectGroup group) {
        if (group == null) {
            return;
        }
        int groupIndex = allGroups.indexOf(group);
        int target = groupIndex + groupAdapter.getExtraCount();
        scrollGroupIndex(target);
    }

    // The selection index goes through unchanged, but the scroll target is clamped at 0 so a
    // negative index cannot be passed to the scroll.
    public final void scrollGroupIndex(int index) {
        groupAdapter.changeSelectPosition(index);
        groupList.smoothScrollToMiddle(Math.max(index, 0));
    }

    // With no selected effect, the tip shows the localized "none" string instead of an effect
    // name.
    public final void updateEffectName() {
        EffectBean effect = selectedEffect;
        String name = effect == null ? getString(R.string.none) : effect.getNameByLanguage();
        activity.showTipText(name);
    }

    public final void updateNoneIcon() {
        boolean none;
        // The icon is selected whenever the segment under the playhead has no effect, including
        // when there is no segment at all.
        EffectEditInfo info = currentSegment != null ? currentSegment.editInfo : null;
        if (info == null || info.effectBean == null) {
            none = true;
        } else {
            none = false;
        }
        noneIcon.setSelected(none);
    }

    // The undo and redo buttons reflect only this panel's stack while it is open.
    public final void updateUndoState() {
        activity.updateUndoRedoButtons(stepStacker.hasPrev(), stepStacker.hasNext());
    }

    public final void pushCurrentStep() {
        // Skipped while the adjust sheet is open; interceptConfirm closes the sheet before it
        // pushes the step.
        if (isAdjustPanelShown()) {
            return;
        }
        List<EditSegment<EffectEditInfo>> list = SegmentPool.getInstance().getEffectSegmentList();
        // The step stores its own list built from instanceCopy(true) of each pool segment, not the
        // pool list itself.
        List<EditSegment<EffectEditInfo>> copyList = new ArrayList<>(list.size());
        for (EditSegment<EffectEditInfo> segment : list) {
            copyList.add(segment.instanceCopy(true));
        }
        SegmentStep<EffectEditInfo> newStep = new SegmentStep<>(editType, copyList, 0);
        stepStacker.push(newStep);
        updateUndoState();
    }

    // Puts the activity's current step object on top of the local stack, so restoreCurrentStep can
    // tell by reference whether anything new was pushed.
    public final void pushCurrentSegmentStep() {
        SegmentStep<EffectEditInfo> step = (SegmentStep<EffectEditInfo>) activity.peekStep(editType);
        stepStacker.push(step);
    }

    public final void handleFeatureIntent() {
        if (featureHandled) {
            return;
        }
        FeatureIntent featureIntent = activity.editMedia.featureIntent;
        // Needs a feature intent with a panel map, loaded groups and an adapter; any missing piece
        // leaves featureHandled false, so a later call can try again.
        if (featureIntent == null || featureIntent.panelMap == null || allGroups == null || effectAdapter == null) {
            return;
        }
        Map<String, Object> panelMap = featureIntent.panelMap;
        Object effectBeanId = panelMap.get("effectBeanId");
        // Only a String value under "effectBeanId" starts the scroll; any other type or a missing
        // key is ignored.
        if (!(effectBeanId instanceof String)) {
            return;
        }
        String id = (String) effectBeanId;
        // The flag is set before posting, so a second call made before the post runs cannot queue
        // a second scroll. Posting to the list lets the scroll run after the list's pending
        // layout.
        featureHandled = true;
        effectList.post(() -> scrollToEffectId(id));
    }

    private void onNoneClicked(View v) {
        clearEffectSelection();
    }

    // Does nothing when no effect is selected. Otherwise it applies a null effect through the
    // normal selection path (index -1) and also clears the adapter's highlight.
    public void clearEffectSelection() {
        if (selectedEffect == null) {
            return;
        }
        selectEffect(-1, null);
        if (effectAdapter != null) {
            effectAdapter.setSelectedItem(null);
        }
    }

    // Returns true when the bean was applied to the segment under the playhead. It returns false
    // when no segment can be made, when a repeat tap opens the adjust sheet, or when the
    // segmentation asset must be downloaded first. The adapter uses the result from canSelect to
    // decide whether to move its highlight.
    public final boolean selectEffect(int index, EffectBean bean) {
        activity.stopPlayback(true);
        // If the playhead is in no segment, createStartSegment adds one from time 0; it fails when
        // checkSegmentLength rejects the range.
        updateCurrentSegment(getCurrentPosition());
        if (currentSegment == null) {
            if (!createStartSegment()) {
                return false;
            }
        }
        if (currentSegment == null) {
            // 理论上不可能为空
            return false;
        }

        // A second tap on the already selected adjustable effect opens the adjust sheet instead of
        // reapplying it, so the segment's adjusters keep their values.
        if (selectedEffect == bean && bean != null && bean.canAdjust()) {
            activity.pausePlayback();
            showAdjustPanel();
            return false;
        } else {
            editHost.getCurrentTime();

            // Effects that use landmark type 4, 5 or 6 need the SEGMENT asset pack. The loop stops
            // as soon as the pack is downloaded. Otherwise the first such type starts the
            // download, or joins one already running, and returns without applying. A null bean
            // gives an empty list, so nothing is checked.
            List<Integer> usedLandmarkTypes = bean == null ? Collections.emptyList() : bean.usedLandmarkTypes();
            for (Integer type : usedLandmarkTypes) {
                if (AssetsDeliveryManager.getInstance().isDownloaded(AssetsType.SEGMENT)) {
                    break;
                }

                if (type == 4 || type == 5 || type == 6) {
                    AssetsDeliveryManager.DownloadListener downloadListener =
                            new AssetsDeliveryManager.DownloadListener() {
                                // Only the first progress callback redraws the item, so the
                                // download state is shown without rebinding on every progress
                                // tick.
                                boolean progressStarted = false;

                                @Override
                                public void onProgress(float progress) {
                                    if (progressStarted) {
                                        return;
                                    }
                                    progressStarted = true;
                                    // Download callbacks are moved to the UI thread before they
                                    // touch the adapter.
                                    ThreadUtils.runOnUiThread(() -> onProgressUpdate(bean));
                                }

                                @Override
                                public void onSuccess() {
                                    ThreadUtils.runOnUiThread(() -> onDownloaded(bean));
                                }

                                @Override
                                public void onFailure() {
                                    ThreadUtils.runOnUiThread(() -> onDownloadFailed(bean));
                                }

                                private void onProgressUpdate(EffectBean bean) {
                                    if (isUnavailable()) {
                                        return;
                                    }
                                    int position = effectAdapter.indexOfItem(bean);
                                    effectAdapter.notifyItemChanged(position);
                                }

                                // Reselects the bean by id through the adapter, which calls
                                // canSelect and so reruns selectEffect now that the asset is
                                // present.
                                private void onDownloaded(EffectBean bean) {
                                    if (isUnavailable()) {
                                        return;
                                    }
                                    effectAdapter.selectEffectById(bean.id);
                                }

                                private void onDownloadFailed(EffectBean bean) {
                                    if (isUnavailable()) {
                                        return;
                                    }
                                    ToastUtils.showText(activity.getString(R.string.net_error));
                                    int index = effectAdapter.indexOfItem(bean);
                                    effectAdapter.notifyItemChanged(index);
                                }
                            };
                    AssetsDeliveryManager assetsDeliveryManager = AssetsDeliveryManager.getInstance();
                    // Adds the listener to a download already in progress instead of starting a
                    // second one.
                    if (assetsDeliveryManager.isDownloading(AssetsType.SEGMENT)) {
                        assetsDeliveryManager.addListener(AssetsType.SEGMENT, downloadListener);
                    } else {
                        assetsDeliveryManager.startDownload(AssetsType.SEGMENT, downloadListener);
                    }
                    EventReporter.reportSegmentDownload();
                    return false;
                }
            }

            effectList.smoothScrollToMiddle(index);
            // 重复点击同一个效果时，若有调节参数，则弹出调节界面
            if (bean != null && this.selectedEffect == bean && bean.canAdjust()) {
                showAdjustPanel();
                return false;
            }

            // selectedEffect must be set first, because the calls below read it: nav arrows, tip
            // text, group sync and applyCurrentEffect. The effect is written into the segment
            // before the flavor strip and none icon are refreshed from that segment.
            this.selectedEffect = bean;
            updateNavArrows(index);
            updateEffectName();
            syncGroupToEffect(bean);
            applyCurrentEffect();
            updateFlavorList();
            updateNoneIcon();
            updateProSegmentFlag();

            // The step is pushed after the effect is applied, so it records the new state. The
            // render refresh and hint updates follow from the segment now holding the effect.
            pushCurrentStep();
            saveSegmentsState();
            updateLandmarkHint(editHost.getCurrentTime());
            updateProgressType(editHost.getCurrentTime());
            reportLastEffectUsed();
        }
        return true;
    }

    // Uses the effect's first flavor from getFirstFlavor(false) and builds adjusters from that
    // flavor's layers. A null effect or a flavor without layers stores a null flavor id and passes
    // null to updateAdjusters. restoreLastEdit may then replace the defaults with saved values.
    public final void applyCurrentEffect() {
        if (currentSegment == null) {
            return;
        }
        EffectFlavor flavor = selectedEffect != null ? selectedEffect.getFirstFlavor(false) : null;
        List<EffectLayer> layers = flavor != null ? flavor.layers : null;
        List<LayerAdjuster> adjusters = layers != null ?
                AdjustParamBuilder.createAdjusters(EffectManager.EffectMode.VIDEO, flavor, layers) : null;

        currentSegment.editInfo.effectBean = selectedEffect;
        currentSegment.editInfo.flavorId = flavor != null ? flavor.id : null;
        currentSegment.editInfo.updateAdjusters(adjusters);
        restoreLastEdit(currentSegment.editInfo);

        hideEditPanel();
    }

    // Saved values are restored only when the effect is marked lastEdit, has a saved bean, and was
    // picked while the last-edit list is showing. Picking the same effect from its group tab
    // starts from defaults. The saved flavor is reused only if the effect still has it.
    public final void restoreLastEdit(EffectEditInfo info) {
        if (info == null) {
            return;
        }
        EffectBean effectBean = info.effectBean;
        if (effectBean == null || !effectBean.lastEdit) {
            return;
        }
        LastEffectEditBean lastEditBean = effectBean.lastEditBean;
        if (lastEditBean == null || !showingLastEdit) {
            return;
        }
        if (effectBean.flavorExist(lastEditBean.flavorId)) {
            info.flavorId = lastEditBean.flavorId;
        }
        // Each adjuster takes the saved value for its type set: morph types get morphIntensity,
        // LUT types lutIntensity, material types materialIntensity. Parameter adjusters merge the
        // saved map, which overwrites matching keys and keeps the others.
        for (LayerAdjuster adjuster : info.adjusters) {
            if (isMorphAdjuster(adjuster)) {
                ((SimpleLayerAdjuster) adjuster).intensity = lastEditBean.morphIntensity;
            } else if (isLutAdjuster(adjuster)) {
                ((SimpleLayerAdjuster) adjuster).intensity = lastEditBean.lutIntensity;
            } else if (isMaterialAdjuster(adjuster)) {
                ((SimpleLayerAdjuster) adjuster).intensity = lastEditBean.materialIntensity;
            } else if (adjuster instanceof AdjustLayerAdjuster) {
                ((AdjustLayerAdjuster) adjuster).parameter.putAll(lastEditBean.adjustParameter);
            }
        }
    }

    public final void reportLastEffectUsed() {
        if (selectedEffect != null) {
            // Reports the English name, so events stay the same whatever the UI language is.
            EventReporter.reportEffectClick(selectedEffect.name.en);
        }
    }

    public final void refreshSelection() {
        syncSelectedEffect();
    }

    // The highlight follows the effect stored in the segment under the playhead, not the last
    // tapped bean; with no segment, selection is cleared. The flavor strip and none icon are
    // refreshed to match.
    public final void syncSelectedEffect() {
        EffectBean effectBean = currentSegment != null ? currentSegment.editInfo.effectBean : null;
        selectedEffect = effectBean;
        effectAdapter.selectItem(effectBean);
        updateFlavorList();
        updateNoneIcon();
    }

    // Ignored when there is no current segment or the flavor is null; otherwise the render is
    // refreshed right away.
    public final void setSegmentFlavor(EffectFlavor flavor) {
        if (currentSegment != null && flavor != null) {
            currentSegment.editInfo.flavorId = flavor.id;
            saveSegmentsState();
        }
    }

    private void scrollToEffectId(String effectId) {
        int index = effectAdapter.indexOfEffect(effectId);
        effectList.smoothScrollToMiddle(index);
        effectAdapter.selectEffectById(effectId);
    }

    // Hot-package beans use the id of the plain bean with a "ho_" prefix.
    public final EffectBean findEffectById(String id) {
        // The id must not be null, and every group's bean list is read, so each group is expected
        // to have a non-null effectBeans list.
        EffectBean result = null;
        for (EffectGroup group : allGroups) {
            for (EffectBean bean : group.effectBeans) {
                if (id.equals(bean.id)) {
                    result = bean;
                    break;
                }
            }
        }
        return result;
    }

    // Favourites come in pairs: a hot-package bean has the plain id with a three-character "ho_"
    // prefix, so "ho_abc" pairs with "abc" and substring(3) turns it back. Removing unmarks both
    // beans and takes both out of the list. Adding records the tapped id, marks both beans, and
    // puts the tapped bean first.
    public final void toggleFavourite(int index, EffectBean bean) {
        VibrationHelper.vibrateDefault();
        EffectBean pairedBean = findEffectById(bean.isHotPackageBean() ? bean.id.substring(3) : "ho_" + bean.id);
        if (bean.collected) {
            if (pairedBean != null) {
                CollectionManager.removeCollection(CollectionManager.RES_TYPE.EFFECT, pairedBean.id);
                pairedBean.collected = false;
            }
            CollectionManager.removeCollection(CollectionManager.RES_TYPE.EFFECT, bean.id);
            bean.collected = false;
            collectedEffects.remove(pairedBean);
            collectedEffects.remove(bean);
            // While the collection list is shown, the adapter is reloaded because items appear or
            // disappear; in other lists only the two changed items are redrawn.
            if (showingCollected) {
                effectAdapter.setEffectList(collectedEffects);
            } else {
                effectAdapter.notifyItemChanged(effectAdapter.indexOfItem(pairedBean));
                effectAdapter.notifyItemChanged(index);
            }
            ToastUtils.showText(getString(R.string.removed_from_favourite));
            return;
        }
        // New favourites are refused once the list already holds 10 entries; removal has no such
        // check.
        if (collectedEffects.size() >= 10) {
            ToastUtils.showText(getString(R.string.collect_up));
            return;
        }
        CollectionManager.addCollection(CollectionManager.RES_TYPE.EFFECT, bean.id);
        bean.collected = true;
        if (pairedBean != null) {
            pairedBean.collected = true;
        }
        collectedEffects.add(0, bean);
        if (showingCollected) {
            effectAdapter.setEffectList(collectedEffects);
        } else {
            effectAdapter.notifyItemChanged(effectAdapter.indexOfItem(pairedBean));
            effectAdapter.notifyItemChanged(index);
        }
        ToastUtils.showText(getString(R.string.collect_to_favourite));
    }

    // Does nothing before the views exist. First it reports group and name events for every
    // segment with an effect. The second loop sets a flag at the first such segment, so the single
    // export-used event fires exactly when at least one segment has an effect.
    @Override
    public void onSaveStart() {
        if (!isInflated()) {
            return;
        }

        List<EditSegment<EffectEditInfo>> list = SegmentPool.getInstance().getEffectSegmentList();
        for (EditSegment<EffectEditInfo> segment : list) {
            if (segment.editInfo.effectBean == null) {
                continue;
            }

            EventReporter.reportVideoEffect(segment.editInfo.effectBean.groupName, segment.editInfo.effectBean.name.en);
            EventReporter.reportEffectExportCategory(segment.editInfo.effectBean.groupName);
            EventReporter.reportEffectExport(segment.editInfo.effectBean.name.en);
        }

        boolean hasNormal = false;
        boolean hasLastEdit = false;
        for (EditSegment<EffectEditInfo> segment : list) {
            if (segment.editInfo.effectBean == null) {
                continue;
            }

            if (segment.editInfo.effectBean.lastEdit) {
                hasLastEdit = true;
            }
            if (hasLastEdit) {
                break;
            }

            hasNormal = true;
        }
        if (hasNormal || hasLastEdit) {
            EventReporter.reportEffectUsedOnExport();
        }
    }

    // Pro effects are counted only while the VIP feature is not open; with it open the flag stays
    // false. The menu badge is updated in both cases.
    public final void updateProSegmentFlag() {
        hasProSegment = false;
        if (!VipManager.getInstance().isFeatureOpen()) {
            List<EditSegment<EffectEditInfo>> list = SegmentPool.getInstance().getEffectSegmentList();
            for (EditSegment<EffectEditInfo> segment : list) {
                if (segment.editInfo.effectBean != null && segment.editInfo.effectBean.isProEffect()) {
                    hasProSegment = true;
                    break;
                }
            }
        }
        activity.selectMenuPair(panelType, hasProSegment, false);
    }

    private void onLandmarkUpdate() {
        updateLandmarkHint(editHost.getCurrentTime());
    }

    // Reads the first edit info at the given time. With none, the type defaults to 1 and the hint
    // is hidden. Types 2 and 6 check face features, types 3 and 5 check body landmarks. A hint
    // shows only when the first value is 0 and playback is stopped, offset by the negative flavor
    // strip height.
    public final void updateLandmarkHint(long globalTime) {
        List<EffectEditInfo> editInfos = new ArrayList<>(1);
        SegmentPool.getInstance().getEffectEditInfo(editInfos, globalTime);
        EffectEditInfo editInfo = editInfos.isEmpty() ? null : editInfos.get(0);
        int type = editInfo != null && editInfo.effectBean != null ? editInfo.effectBean.usedLandmarkType() : 1;
        boolean necessary = editInfo != null && editInfo.effectBean != null && editInfo.effectBean.landmarkNecessary;

        if (necessary && (type == 2 || type == 6)) {
            float[] faceFeatures = DetectUtils.getFaceFeatures(globalTime);
            boolean showFaceHint = faceFeatures != null && faceFeatures[0] == 0 && !activity.isEditorPlaying();
            showToastAt(showFaceHint, getString(R.string.effect_identify_failed_face), -flavorList.getHeight());
        } else if (necessary && (type == 3 || type == 5)) {
            float[] landmarks = DetectUtils.getLandmarks(globalTime);
            boolean showBodyHint = landmarks != null && landmarks[0] == 0 && !activity.isEditorPlaying();
            showToastAt(showBodyHint, getString(R.string.effect_identify_failed_body), -flavorList.getHeight());
        } else {
            showToast(false, null);
        }
    }

    // Order matters: the segment under the playhead is found before the selection is synced, and
    // the activity's step is pushed before the undo buttons are updated. Body and portrait-segment
    // loading are started each time the panel opens.
    @Override
    public void onShow() {
        super.onShow();
        activity.durationText.setVisibility(View.VISIBLE);
        if (panelType == MenuConst.MENU_AR_STICKER) {
            activity.durationText.setText(getString(R.string.menu_ar_sticker));
        } else {
            activity.durationText.setText(getString(R.string.menu_effect));
        }
        setSegmentsEnabled(true);
        updateCurrentSegment(getCurrentPosition());
        refreshSelection();
        updateLandmarkHint(editHost.getCurrentTime());
        updateProgressType(editHost.getCurrentTime());
        pushCurrentSegmentStep();
        updateUndoState();
        setHasEffectSegments(true);
        setFilterVisible(true);
        updateFilterVisibility();

        VideoDetectManager.getInstance().startBodyLoading();
        VideoDetectManager.getInstance().startPortraitSegmentLoading();
        handleFeatureIntent();
    }

    @Override
    public void onStop() {

    }

    @Override
    public Tutorials getTutorial() {
        return null;
    }

    @Override
    public int getStepId() {
        return editType;
    }

    // The two panel types inflate different stubs; any value other than MENU_EFFECT uses the AR
    // sticker stub.
    @Override
    public int getStubId() {
        return panelType == MenuConst.MENU_EFFECT ? R.id.stub_effect_panel : R.id.stub_ar_sticker_panel;
    }

    // Reflects the last updateProSegmentFlag call, not a fresh scan.
    @Override
    public boolean isProUsed() {
        return hasProSegment;
    }

    // The flavor strip lives in the activity's root layout, outside the panel view, so it is shown
    // and hidden by hand.
    public final void updateFilterVisibility() {
        flavorList.setVisibility(isPanelShowing() ? View.VISIBLE : View.GONE);
    }

    // Editor callbacks are moved to the UI thread before the hint is recomputed.
    @Override
    public void onEditEnd() {
        if (isUnavailable()) {
            return;
        }
        ThreadUtils.runOnUiThread(this::onLandmarkUpdate);
    }

    // After a seek the segment under the playhead is looked up again on the UI thread; the
    // landmark hint is recomputed only when the segment changed.
    @Override
    public void onTimeSeek(long timeUs) {
        if (isUnavailable()) {
            return;
        }
        ThreadUtils.runOnUiThread(() -> onPlayResume());
    }

    // Runs on the calling thread and only reacts when the panel is visible and the playhead
    // entered a different segment.
    @Override
    public void onTimeChanged(long timeUs) {
        if (isPanelShowing() && !isActivityGone() && updateCurrentSegment(timeUs)) {
            refreshSelection();
        }
    }

    // Segment lookup uses getCurrentPosition, while the detection progress type uses the time
    // passed in.
    @Override
    public void onRangeChanged(long timeUs, long durationUs, long startUs, long endUs) {
        ThreadUtils.runOnUiThread(() -> onPlayProgress(timeUs));
    }

    // The adjust bars are refreshed after each move, because the segment under the playhead may
    // hold different values.
    private void onPlayProgress(long timeUs) {
        if (isUnavailable()) {
            return;
        }
        if (updateCurrentSegment(getCurrentPosition())) {
            refreshSelection();
        }
        updateProgressType(timeUs);
        refreshAdjustValues();
    }

    // Only the current time is used; the range and direction are ignored.
    @Override
    public void onSegmentChanged(long targetUs, long currentUs, long durationUs, long startUs, long endUs, boolean backward) {
        ThreadUtils.runOnUiThread(() -> onSeekProgress(currentUs));
    }

    private void onPlayResume() {
        if (updateCurrentSegment(getCurrentPosition())) {
            refreshSelection();
            updateLandmarkHint(editHost.getCurrentTime());
        }
    }

    private void onSeekProgress(long timeUs) {
        if (isUnavailable()) {
            return;
        }
        updateProgressType(timeUs);
        refreshAdjustValues();
    }

    // Bars are filled only while the sheet is visible.
    public final void refreshAdjustValues() {
        if (isAdjustPanelShown()) {
            restoreAdjustBars();
        }
    }

    // newValue is the bar progress divided by its max, from 0 to 1; 75 of 100 gives 0.75. The
    // parameter key picks the target: "makeup" goes to morph adjusters, "filter" to LUT adjusters,
    // "sticker" or "effect" to material adjusters. Any key on a parameter adjuster is mapped
    // through lerpChecked with that parameter's min and max.
    public final void applyAdjustIntensity(AdjustBubbleSeekBar seekBar, float newValue) {
        if (currentSegment == null || currentSegment.editInfo == null || currentSegment.editInfo.effectBean == null) {
            return;
        }
        final List<EffectLayer> layers = currentSegment.editInfo.getEffectLayers();
        if (layers == null) {
            return;
        }

        final String paramKey = barKeys.get(seekBar);
        for (EffectLayer layer : layers) {
            LayerAdjuster adjuster = currentSegment.editInfo.getAdjusterByType(layer.type);
            if (adjuster == null) {
                continue;
            }

            if (isMorphAdjuster(adjuster) && "makeup".equals(paramKey)) {
                ((SimpleLayerAdjuster) adjuster).intensity = newValue;
            } else if (isLutAdjuster(adjuster) && "filter".equals(paramKey)) {
                ((SimpleLayerAdjuster) adjuster).intensity = newValue;
            } else if (isMaterialAdjuster(adjuster) && ("sticker".equals(paramKey) || "effect".equals(paramKey))) {
                ((SimpleLayerAdjuster) adjuster).intensity = newValue;
            } else if (adjuster instanceof AdjustLayerAdjuster) {
                AdjustLayerAdjuster adjusterForParam = (AdjustLayerAdjuster) adjuster;
                AdjustParam param = adjustParams.get(paramKey);
                adjusterForParam.setParameter(paramKey, GeometryUtil.lerpChecked(newValue, param.min, param.max));
            } else if (isMaterialAdjuster(adjuster)) {
                if ("makeup".equals(paramKey) || "filter".equals(paramKey)) {
                    // 这两个独立功能已经在前面处理了
                } else {
                    ((SimpleLayerAdjuster) adjuster).intensity = newValue;
                }
            }
        }
        hideEditPanel();
    }

    // With no segment, no effect or no bars, the sheet shows the not-adjustable hint instead of
    // the bars.
    public final void restoreAdjustBars() {
        if (currentSegment == null || currentSegment.editInfo.effectBean == null || adjustBars.isEmpty()) {
            hintView.setVisibility(View.VISIBLE);
            adjustContainer.setVisibility(View.GONE);
            return;
        }
        hintView.setVisibility(View.GONE);
        adjustContainer.setVisibility(View.VISIBLE);

        final EffectEditInfo editInfo = currentSegment.editInfo;
        for (Map.Entry<String, AdjustBubbleSeekBar> entry : adjustBars.entrySet()) {
            final String paramKey = entry.getKey();
            final AdjustBubbleSeekBar seekBar = entry.getValue();

            float progress = 0;
            // The first adjuster that matches a bar's key sets its value, and a key with no match
            // leaves the bar at 0. Parameter values are mapped back to 0 to 1 with inverseLerp. A
            // value of 0.4 on a bar with max 100 sets progress 40.
            for (LayerAdjuster adjuster : editInfo.adjusters) {
                if (isMorphAdjuster(adjuster) && "makeup".equals(paramKey)) {
                    progress = ((SimpleLayerAdjuster) adjuster).intensity;
                } else if (isLutAdjuster(adjuster) && "filter".equals(paramKey)) {
                    progress = ((SimpleLayerAdjuster) adjuster).intensity;
                } else if (isMaterialAdjuster(adjuster) && ("sticker".equals(paramKey) || "effect".equals(paramKey))) {
                    progress = ((SimpleLayerAdjuster) adjuster).intensity;
                } else if (adjuster instanceof AdjustLayerAdjuster) {
                    AdjustLayerAdjuster adjusterForParam = (AdjustLayerAdjuster) adjuster;
                    AdjustParam param = adjustParams.get(paramKey);
                    progress = GeometryUtil.inverseLerp(adjusterForParam.getParameter(paramKey), param.min, param.max);
                } else {
                    continue;
                }

                break;
            }

            seekBar.setProgressInternal((int) (progress * seekBar.getMax()), false);
        }
    }

    // Order matters: setAdjustMode builds the bars, restoreAdjustBars fills them from the segment,
    // and the snapshot keeps the state from before any drag so back can restore it.
    public final void showAdjustPanel() {
        setAdjustMode(true);
        restoreAdjustBars();
        snapshotSegments();
    }

    // While adjusting, the main menu and the swipe control are hidden; the sheet slides 140dp up
    // on open and back down on close.
    public final void setAdjustMode(boolean show) {
        adjustLayout.setVisibility(show ? View.VISIBLE : View.GONE);
        activity.setMenuVisible(!show);
        setFilterVisible(!show);
        if (show) {
            rebuildAdjustItems();
            ViewAnimations.slideVertically(adjustLayout, ScreenUtils.dpToPx(140), 0);
        } else {
            ViewAnimations.slideVertically(adjustLayout, 0, ScreenUtils.dpToPx(140));
        }
    }

    // Gathers parameter ids from all adjusters of the current segment; when two adjusters share an
    // id, the first one wins. Rows whose id is gone are removed from the maps and the container.
    // New ids get fresh rows, and existing rows are reused with their text updated.
    public final void rebuildAdjustItems() {
        EffectEditInfo editInfo = currentSegment.editInfo;
        if (editInfo == null) {
            return;
        }
        Map<String, AdjustParam> paramMap = new HashMap<>();
        for (LayerAdjuster adjuster : editInfo.adjusters) {
            List<AdjustParam> params = adjuster.adjustParams;
            if (params != null) {
                for (AdjustParam param : params) {
                    if (!paramMap.containsKey(param.id)) {
                        paramMap.put(param.id, param);
                    }
                }
            }
        }
        List<String> removedKeys = new ArrayList<>();
        for (String key : adjustParams.keySet()) {
            if (!paramMap.containsKey(key)) {
                removedKeys.add(key);
            }
        }
        for (String key : removedKeys) {
            AdjustBubbleSeekBar seekBar = adjustBars.remove(key);
            LinearLayout layout = adjustLayouts.remove(key);
            barKeys.remove(seekBar);
            adjustContainer.removeView(layout);
        }
        adjustParams.clear();
        adjustParams.putAll(paramMap);
        for (Map.Entry<String, AdjustParam> entry : adjustParams.entrySet()) {
            if (!adjustLayouts.containsKey(entry.getKey())) {
                LinearLayout layout = createAdjustItem(entry.getValue());
                adjustContainer.addView(layout);
                continue;
            }
            // Existing rows are renamed and moved to the end to follow the new order.
            LinearLayout layout = adjustLayouts.get(entry.getKey());
            ((TextView) layout.getChildAt(0)).setText(entry.getValue().displayName);
            adjustContainer.removeView(layout);
            adjustContainer.addView(layout);
        }
    }

    // A horizontal row of a label and a bar, 20dp high with 28dp side margins. Registering the bar
    // in all three maps lets the shared listener find the id from the bar and restoreAdjustBars
    // find the bar from the id.
    public final LinearLayout createAdjustItem(AdjustParam param) {
        LinearLayout layout = new LinearLayout(activity);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, ScreenUtils.dpToPx(20));
        layoutParams.topMargin = ScreenUtils.dpToPx(9);
        layoutParams.setMarginStart(ScreenUtils.dpToPx(28));
        layoutParams.setMarginEnd(ScreenUtils.dpToPx(28));
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setLayoutParams(layoutParams);

        TextView nameView = new TextView(activity);
        LinearLayout.LayoutParams nameParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        nameParams.gravity = 16;
        nameView.setGravity(8388627);
        nameView.setText(param.displayName);
        nameView.setTextColor(Color.parseColor("#ff928b85"));
        nameView.setTextSize(2, 12.0F);
        nameView.setLayoutParams(nameParams);
        nameView.setMinWidth(ScreenUtils.dpToPx(50));
        layout.addView(nameView);

        AdjustBubbleSeekBar seekBar = new AdjustBubbleSeekBar(activity);
        LinearLayout.LayoutParams barParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        barParams.gravity = 16;
        barParams.setMarginStart(ScreenUtils.dpToPx(8));
        seekBar.setLayoutParams(barParams);
        seekBar.setSeekBarListener(adjustSeekListener);
        layout.addView(seekBar);

        barKeys.put(seekBar, param.id);
        adjustBars.put(param.id, seekBar);
        adjustLayouts.put(param.id, layout);
        return layout;
    }

    // A clickable mask over the area above the adjust panel blocks touches while a bar is dragged.
    public final void setAdjustVisible(boolean visible) {
        if (blockingMask == null && visible) {
            blockingMask = new View(activity);
            blockingMask.setClickable(true);
            int[] location = new int[2];
            adjustLayout.getLocationOnScreen(location);
            ConstraintLayout.LayoutParams lp = new ConstraintLayout.LayoutParams(adjustLayout.getWidth(), location[1]);
            lp.startToStart = 0;
            lp.topToTop = 0;
            activity.rootLayout.addView(blockingMask, lp);
        }
        if (blockingMask != null) {
            blockingMask.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    // Called from onHide, so a later drag rebuilds the mask from the sheet's position at that
    // time.
    public final void removeMask() {
        if (blockingMask != null) {
            activity.rootLayout.removeView(blockingMask);
            blockingMask = null;
        }
    }

    // isShown also needs every ancestor to be visible, so a sheet inside a hidden panel counts as
    // closed.
    public final boolean isAdjustPanelShown() {
        return adjustLayout != null && adjustLayout.isShown();
    }

    // The copies are made before any drag, which is the state onBackPressed returns to.
    public final void snapshotSegments() {
        List<EditSegment<EffectEditInfo>> list = SegmentPool.getInstance().getEffectSegmentList();
        segmentBackup = new ArrayList<>(list.size());
        for (EditSegment<EffectEditInfo> segment : list) {
            segmentBackup.add(segment.instanceCopy(true));
        }
    }

    // The index must be inside the list. An invalid effect stops the swipe with the same toast
    // that a tap on it shows.
    public final boolean isInvalidAt(int index, List<EffectBean> list) {
        final EffectBean bean = list.get(index);
        if (bean.invalid) {
            ToastUtils.showText(getString(R.string.effect_inapplicable));
            return true;
        }
        return false;
    }

    // The three type sets are disjoint and pick which saved intensity slot an adjuster uses. A
    // type in none of them is treated only as a parameter adjuster, if it is an
    // AdjustLayerAdjuster.
    public final boolean isMorphAdjuster(LayerAdjuster adjuster) {
        return adjuster.type == 11
                || adjuster.type == 25;
    }

    public final boolean isLutAdjuster(LayerAdjuster adjuster) {
        return adjuster.type == 1
                || adjuster.type == 4
                || adjuster.type == 5
                || adjuster.type == 10;
    }

    public final boolean isMaterialAdjuster(LayerAdjuster adjuster) {
        return adjuster.type == 2
                || adjuster.type == 3
                || adjuster.type == 6
                || adjuster.type == 8
                || adjuster.type == 9;
    }

    // The new segment runs from 0 to the start of the next segment, or to the video end if there
    // is none. Example: duration 10s with a segment starting at 4s gives 0 to 4s. If a segment
    // already holds time 0, its info is copied with instanceCopy(false); otherwise a blank info
    // with the default target index is used.
    public final boolean createStartSegment() {
        long totalTime = editHost.getDuration();
        long globalTime = totalTime;
        EditSegment<EffectEditInfo> nextSegment = SegmentPool.getInstance().findNextEffectSegment(0, defaultIndex);
        if (nextSegment != null) {
            globalTime = nextSegment.startTime;
        }
        if (!checkSegmentLength(0, globalTime)) {
            return false;
        }

        EditSegment<EffectEditInfo> segment;
        EditSegment<EffectEditInfo> range = SegmentPool.getInstance().findContainTimeEffectSegment(0, defaultIndex);
        if (range != null) {
            segment = range.instanceCopy(false);
            segment.startTime = 0;
            segment.endTime = globalTime;
        } else {
            segment = new EditSegment<>();
            segment.startTime = 0;
            segment.endTime = globalTime;
            EffectEditInfo editInfo = new EffectEditInfo();
            editInfo.targetIndex = defaultIndex;
            segment.editInfo = editInfo;
        }
        SegmentPool.getInstance().addEffectSegment(segment);
        activity.getProgressBar().addSegment(segment.id, segment.startTime, segment.endTime, totalTime, true);

        currentSegment = segment;
        return true;
    }

    // Returns true only when the segment under the time differs by reference from currentSegment,
    // and moves the progress-bar highlight from the old one to the new one.
    public final boolean updateCurrentSegment(long globalTime) {
        EditSegment<EffectEditInfo> segment = SegmentPool.getInstance().findContainTimeEffectSegment(globalTime, defaultIndex);
        if (segment != currentSegment) {
            if (currentSegment != null) {
                activity.getProgressBar().setSegmentSelected(currentSegment.id, false);
            }
            if (segment != null) {
                activity.getProgressBar().setSegmentSelected(segment.id, true);
            }
            currentSegment = segment;
            return true;
        } else {
            return false;
        }
    }

    public final void updateSegmentAt(long globalTime) {
        if (updateCurrentSegment(globalTime)) {
            activity.pausePlayback();
        }
    }

    // The pool gets a copy, not the step's own object, so later edits do not change the stored
    // step. The bar entry is highlighted only for this panel's target index while it is visible.
    public final void moveSegmentToPool(EditSegment<EffectEditInfo> segment) {
        SegmentPool.getInstance().addEffectSegment(segment.instanceCopy(true));
        boolean isTarget = segment.editInfo.targetIndex == defaultIndex && isPanelShowing();
        activity.getProgressBar().restoreSegment(segment.id, segment.startTime, segment.endTime, editHost.getDuration(), isTarget, false);
    }

    // Updates the pool's existing object in place, so references to it, such as currentSegment,
    // stay valid. A segment with that id must already be in the pool.
    public final void mergeSegment(EditSegment<EffectEditInfo> newSegment) {
        EditSegment<EffectEditInfo> oldSegment = SegmentPool.getInstance().findEffectSegment(newSegment.id);
        oldSegment.editInfo.effectBean = newSegment.editInfo.effectBean;
        oldSegment.editInfo.flavorId = newSegment.editInfo.flavorId;
        oldSegment.editInfo.updateAdjusters(newSegment.editInfo.adjusters);
        oldSegment.startTime = newSegment.startTime;
        oldSegment.endTime = newSegment.endTime;
        activity.getProgressBar().updateSegment(newSegment.id, newSegment.startTime, newSegment.endTime);
    }

    // Clearing currentSegment here stops later writes from going to a segment that is no longer in
    // the pool.
    public final void deleteSegment(int id) {
        SegmentPool.getInstance().deleteEffectSegment(id);
        if (currentSegment != null && currentSegment.id == id) {
            currentSegment = null;
        }
        activity.getProgressBar().deleteSegment(id);
    }

    // Posted by scheduleSaveEnable; it only asks the effect renderer to redraw.
    private void enableUndoRedo() {
        editHost.getEffectRenderer().refreshRender();
    }

    // Flags come from all layers of the first edit info at the time. Type 6 sets face and segment,
    // type 5 sets body and segment. Face with segment wins over body with segment, then face, body
    // and segment alone. Example: layer types 2 and 4 give FACE_SEGMENT. With no edit info the
    // previous type is left as it is.
    public final void updateProgressType(long globalTime) {
        List<EffectEditInfo> editInfos = new ArrayList<>(1);
        SegmentPool.getInstance().getEffectEditInfo(editInfos, globalTime);
        EffectEditInfo editInfo = editInfos.isEmpty() ? null : editInfos.get(0);
        if (editInfo == null) {
            return;
        }

        boolean hasFace = false, hasBody = false, hasSeg = false;
        final List<EffectLayer> layers = editInfo.getEffectLayers();
        if (layers != null) {
            for (EffectLayer layer : layers) {
                hasFace = hasFace || layer.landmarkType == 2 || layer.landmarkType == 6;
                hasBody = hasBody || layer.landmarkType == 3 || layer.landmarkType == 5;
                hasSeg = hasSeg || layer.landmarkType == 4 || layer.landmarkType == 6 || layer.landmarkType == 5;
            }
        }

        if (hasFace && hasSeg) {
            activity.getProgressBar().setProgressTypeDetect(IVideoSeekBar.ProgressType.FACE_SEGMENT, true);
        } else if (hasBody && hasSeg) {
            activity.getProgressBar().setProgressTypeDetect(IVideoSeekBar.ProgressType.BODY_SEGMENT, true);
        } else if (hasFace) {
            activity.getProgressBar().setProgressTypeDetect(IVideoSeekBar.ProgressType.FACE, true);
        } else if (hasBody) {
            activity.getProgressBar().setProgressTypeDetect(IVideoSeekBar.ProgressType.BODY, true);
        } else if (hasSeg) {
            activity.getProgressBar().setProgressTypeDetect(IVideoSeekBar.ProgressType.SEGMENT, true);
        } else {
            activity.getProgressBar().setProgressTypeDetect(null, true);
        }
    }

    // True turns rendering on unconditionally. False keeps it on only when some segment still
    // holds an effect, so applied effects stay visible after the panel closes.
    public final void setHasEffectSegments(boolean hasOrder) {
        if (hasOrder) {
            editHost.getEffectRenderer().setEnabled(true);
        } else {
            boolean exist = false;
            List<EditSegment<EffectEditInfo>> list = SegmentPool.getInstance().getEffectSegmentList();
            for (EditSegment<EffectEditInfo> segment : list) {
                EffectBean bean = segment.editInfo != null ? segment.editInfo.effectBean : null;
                if (bean != null) {
                    exist = true;
                    break;
                }
            }
            editHost.getEffectRenderer().setEnabled(exist);
        }
    }

    public final void saveSegmentsState() {
        if (editHost != null) {
            editHost.getEffectRenderer().refreshRender();
        }
    }

    // Reconciles the pool with the snapshot: snapshot segments whose id is in the pool are merged,
    // others are added back, and pool ids missing from the snapshot are deleted. Example: snapshot
    // {1,2}, pool {2,3} gives 2 merged, 1 re-added and 3 deleted. A null snapshot counts as empty,
    // which deletes every pool segment.
    public final void syncSegmentsSnapshot() {
        List<EditSegment<EffectEditInfo>> list = SegmentPool.getInstance().getEffectSegmentList();
        if (segmentBackup == null) {
            segmentBackup = new ArrayList<>(0);
        }

        List<Integer> oldIds = new ArrayList<>(list.size());
        List<Integer> newIds = new LinkedList<>();
        for (EditSegment<EffectEditInfo> segment : list) {
            oldIds.add(segment.id);
        }
        for (EditSegment<EffectEditInfo> segment : segmentBackup) {
            newIds.add(segment.id);
        }
        for (EditSegment<EffectEditInfo> segment : segmentBackup) {
            boolean sameId = false;
            for (int id : oldIds) {
                if (segment.id == id) {
                    sameId = true;
                    break;
                }
            }
            if (sameId) {
                mergeSegment(segment);
            } else {
                moveSegmentToPool(segment);
            }
        }
        for (int id : oldIds) {
            boolean exist = false;
            for (int newId : newIds) {
                if (newId == id) {
                    exist = true;
                    break;
                }
            }
            if (!exist) {
                deleteSegment(id);
            }
        }

        segmentBackup = null;
        hideEditPanel();
    }

    // Same reconciliation against an undo step: matching ids merge, new ones are added, and pool
    // ids the step lacks are deleted. A null step, or one without segments, clears every segment.
    // Rendering is then enabled to match the panel's visibility.
    public final void restoreSegments(SegmentStep<EffectEditInfo> step) {
        List<Integer> existIds = SegmentPool.getInstance().findEffectSegmentsId();
        if (step != null && step.segments != null) {
            for (EditSegment<EffectEditInfo> segment : step.segments) {
                boolean sameId = false;
                for (int id : existIds) {
                    if (segment.id == id) {
                        sameId = true;
                        break;
                    }
                }
                if (sameId) {
                    // 之前已存在，页面不会删除，只要更新
                    mergeSegment(segment);
                } else {
                    moveSegmentToPool(segment);
                }
            }

            for (int id : existIds) {
                if (!step.isExistId(id)) {
                    deleteSegment(id);
                }
            }

            setHasEffectSegments(isPanelShowing());
            hideEditPanel();
        } else {
            for (int id : existIds) {
                deleteSegment(id);
            }

            setHasEffectSegments(isPanelShowing());
            hideEditPanel();
        }
    }

    // Shows or hides the progress-bar entries of this panel's target-index segments.
    public final void setSegmentsEnabled(boolean enable) {
        List<Integer> list = SegmentPool.getInstance().findEffectSegmentsId(defaultIndex);
        activity.getProgressBar().setSegmentsVisible(list, enable, -1);
    }

    // Turns effect rendering off while a finger is down on the preview and back on when it lifts,
    // but only if the panel is still showing.
    @Override
    public void onTouchEvent(MotionEvent ev) {
        if (editHost == null) {
            return;
        }
        int action = ev.getAction();
        if (action == MotionEvent.ACTION_DOWN) {
            editHost.getEffectRenderer().setEnabled(false);
        } else if (action == MotionEvent.ACTION_UP) {
            editHost.getEffectRenderer().setEnabled(isPanelShowing());
        }
    }

    // Change animations are turned off on the lists so item redraws happen without the default
    // cross-fade. Loading starts last, because onDataLoaded needs both adapters to exist.
    public final void initGroupList() {
        groupAdapter = new ResTabAdapter<EffectGroup>() {
            @Override
            public String getName(EffectGroup item) {
                return item.getDisplayNameByLanguage();
            }
        };
        groupAdapter.onSelectChanged(ScreenUtils.dpToPx(2));
        SimpleItemAnimator groupAnimator = (SimpleItemAnimator) groupList.getItemAnimator();
        groupAnimator.setSupportsChangeAnimations(false);
        groupAdapter.setListener(groupListener);
        groupList.setLayoutManager(new SmoothLinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL));
        groupList.setSpeed(0.5f);
        groupList.setAdapter(groupAdapter);

        effectAdapter = new EffectAdapter(true);
        effectAdapter.setItemMargin(0);
        effectAdapter.setSelectionListener(effectClickListener);
        effectAdapter.setDownloadListener(effectActionListener);
        SimpleItemAnimator effectAnimator = (SimpleItemAnimator) effectList.getItemAnimator();
        effectAnimator.setSupportsChangeAnimations(false);
        effectList.setLayoutManager(new SmoothLinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL));
        effectList.setAdapter(effectAdapter);
        effectList.setSpeed(0.5f);
        effectList.addOnScrollListener(effectScrollListener);
        initFlavorList();
        loadGroupsAsync();
    }

    // The flavor strip is created here rather than inflated and is pinned above the activity's
    // bottom bar with fixed margins; its fading edge is 20dp.
    public final void initFlavorList() {
        flavorList = new SmartRecyclerView(activity);
        flavorList.setHorizontalFadingEdgeEnabled(true);
        float length = ScreenUtils.dpToPx(20);
        flavorList.setFadingEdgeLength((int) length);
        flavorList.setOverScrollMode(RecyclerView.OVER_SCROLL_NEVER);

        ConstraintLayout.LayoutParams lp = new ConstraintLayout.LayoutParams(0, -2);
        lp.startToStart = 0;
        lp.endToEnd = 0;
        lp.bottomToTop = activity.bottomBarLayout.getId();
        lp.setMarginStart(ScreenUtils.dpToPx(110));
        lp.setMarginEnd(ScreenUtils.dpToPx(70));
        lp.bottomMargin = ScreenUtils.dpToPx(55);
        activity.rootLayout.addView(flavorList, lp);

        flavorAdapter = new EffectFlavorAdapter();
        flavorAdapter.setListener(flavorSelectListener);
        SimpleItemAnimator animator = (SimpleItemAnimator) flavorList.getItemAnimator();
        animator.setSupportsChangeAnimations(false);
        flavorList.setLayoutManager(new SmoothLinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL));
        flavorList.setHasFixedSize(true);
        flavorList.addItemDecoration(flavorAdapter.createItemDecoration());
        flavorList.setAdapter(flavorAdapter);
    }

    public final void loadGroupsAsync() {
        ThreadUtils.runInBackground(this::loadEffectGroups);
    }

    @Override
    public void onViewInflated() {
        // initGroupList must run before initFilterControl and before any data arrives, since the
        // load callback fills the adapters it creates.
        binding = EffectAdjustBinding.bind(panelView);
        effectList = binding.rvEffect;
        groupList = binding.rvEffectGroups;
        noneIcon = binding.ivEffectNone;
        adjustLayout = binding.clEffectAdjust;
        hintView = binding.tvEffectNonadjustable;
        adjustContainer = binding.llAdjustContainer;

        noneIcon.setOnClickListener(v -> onNoneClicked(v));

        initGroupList();
        initFilterControl();
    }

    // Back while adjusting discards the drags: the snapshot is written back into the pool, the
    // segment under the playhead is looked up again, and selection and pro flag are refreshed
    // before the sheet closes.
    @Override
    public boolean onBackPressed() {
        if (isAdjustPanelShown()) {
            syncSegmentsSnapshot();
            updateCurrentSegment(getCurrentPosition());
            refreshSelection();
            updateProSegmentFlag();
            setAdjustMode(false);
            return true;
        }
        return super.onBackPressed();
    }

    @Override
    public boolean interceptConfirm() {
        // The sheet is closed first because pushCurrentStep does nothing while it is shown; the
        // step then records the adjusted values.
        if (isAdjustPanelShown()) {
            setAdjustMode(false);
            pushCurrentStep();
            return true;
        }
        return super.interceptConfirm();
    }

    // currentSegment is cleared and this panel's segments are hidden. Rendering stays on only if
    // some segment still holds an effect.
    @Override
    public void onHide() {
        super.onHide();
        activity.durationText.setVisibility(View.GONE);
        showToast(false, null);
        setFilterVisible(false);
        updateFilterVisibility();
        removeMask();
        setSegmentsEnabled(false);
        currentSegment = null;
        setHasEffectSegments(false);
    }

    @Override
    public void onExit() {
        // Last edits are saved before the step is handed back, using the pool as the panel leaves
        // it.
        super.onExit();
        saveLastEdits();
        restoreCurrentStep();
    }

    @Override
    public void onRelease() {
        releaseListeners();
        super.onRelease();
    }

    public final void releaseListeners() {
        if (effectAdapter != null) {
            effectAdapter.setListener(null);
            effectAdapter.setDownloadListener(null);
        }
    }

    // One record per segment with an effect, named by the effect id. It stores the flavor, the
    // three intensity slots chosen by adjuster type, and every parameter adjuster's values merged
    // into one map.
    public final void saveLastEdits() {
        for (EditSegment<EffectEditInfo> segment : SegmentPool.getInstance().getEffectSegmentList()) {
            EffectEditInfo editInfo = segment.editInfo;
            if (editInfo == null || editInfo.effectBean == null) {
                continue;
            }
            LastEffectEditBean lastEditBean = new LastEffectEditBean();
            lastEditBean.setName(editInfo.effectBean.id);
            lastEditBean.flavorId = editInfo.flavorId;
            for (LayerAdjuster adjuster : editInfo.adjusters) {
                if (isMorphAdjuster(adjuster)) {
                    lastEditBean.morphIntensity = ((SimpleLayerAdjuster) adjuster).intensity;
                } else if (isLutAdjuster(adjuster)) {
                    lastEditBean.lutIntensity = ((SimpleLayerAdjuster) adjuster).intensity;
                } else if (isMaterialAdjuster(adjuster)) {
                    lastEditBean.materialIntensity = ((SimpleLayerAdjuster) adjuster).intensity;
                } else if (adjuster instanceof AdjustLayerAdjuster) {
                    lastEditBean.adjustParameter.putAll(((AdjustLayerAdjuster) adjuster).parameter);
                }
            }
            LastEditManager.saveEdit(LastEditManager.RES_TYPE.EFFECT.name(), lastEditBean, LastEffectEditBean.class);
        }
    }

    // The current entry is read before the stack is cleared. It is pushed to the activity only if
    // it is a different object from the activity's top step, so an untouched panel adds no step.
    public final void restoreCurrentStep() {
        EditStep current = stepStacker.peekCurrent();
        stepStacker.clear();
        if (current != null && current != activity.peekStep(editType)) {
            activity.pushStep(current);
        }
    }

    @Override
    public void onReset() {
        super.onReset();
        // Puts the pool back to the activity's latest step for this type and drops the local
        // history.
        restoreSegments((SegmentStep<EffectEditInfo>) activity.peekStep(editType));
        stepStacker.clear();
        updateProSegmentFlag();
    }

    // Steps of other edit types are ignored, while a null step passes. When visible, the panel
    // moves its own stack forward with next() and restores that entry instead of the passed step.
    // The tip text is rewritten only if the selected bean changed.
    @Override
    public void onStepChanged(EditStep step) {
        if (step != null && step.editType != editType) {
            return;
        }
        if (isPanelShowing()) {
            SegmentStep<EffectEditInfo> segmentStep = stepStacker.next();
            EffectBean oldBean = selectedEffect;
            restoreSegments(segmentStep);
            updateSegmentAt(getCurrentPosition());
            updateUndoState();
            refreshSelection();
            updateProSegmentFlag();
            updateProgressType(editHost.getCurrentTime());
            if (selectedEffect != oldBean) {
                updateEffectName();
            }
            saveSegmentsState();
        } else {
            restoreSegments((SegmentStep<EffectEditInfo>) step);
            if (needsRefresh) {
                syncLandmarkTypes();
                relinkSegmentBeans();
            }
            updateProSegmentFlag();
            scheduleSaveEnable();
        }
    }

    // The bean relink is deferred through pendingAction because the effect list may not be loaded
    // yet.
    @Override
    public void onStepApplied(EditStep step) {
        needsRefresh = true;
        restoreSegments((SegmentStep<EffectEditInfo>) step);
        scheduleSaveEnable();
        syncLandmarkTypes();
        pendingAction = this::relinkSegmentBeans;
    }

    // Mirror of onStepChanged: when visible, it moves the local stack back with prev(). When
    // hidden, it restores the new step only if the old step is of this type and the new one is
    // null or of this type.
    @Override
    public void onStepReplaced(EditStep oldStep, EditStep newStep) {
        if (isPanelShowing()) {
            SegmentStep<EffectEditInfo> segmentStep = stepStacker.prev();
            EffectBean oldBean = selectedEffect;
            restoreSegments(segmentStep);
            updateSegmentAt(getCurrentPosition());
            updateUndoState();
            refreshSelection();
            updateProSegmentFlag();
            updateProgressType(editHost.getCurrentTime());
            if (selectedEffect != oldBean) {
                updateEffectName();
            }
            saveSegmentsState();
        } else {
            boolean refresh = (oldStep != null && oldStep.editType == editType)
                    & (newStep == null || newStep.editType == editType);
            if (refresh) {
                restoreSegments((SegmentStep<EffectEditInfo>) newStep);
                if (needsRefresh) {
                    syncLandmarkTypes();
                    relinkSegmentBeans();
                }
                updateProSegmentFlag();
                scheduleSaveEnable();
            }
        }
    }

    // Replaces each segment's bean with the loaded bean that has the same id, so reference checks
    // against the adapter lists match. Segments without an effect or id are skipped; with no
    // loaded list only the selection is synced.
    public final void relinkSegmentBeans() {
        if (flatEffects != null) {
            List<EditSegment<EffectEditInfo>> list = SegmentPool.getInstance().getEffectSegmentList();
            for (EditSegment<EffectEditInfo> segment : list) {
                if (segment == null || segment.editInfo == null || segment.editInfo.effectBean == null || TextUtils.isEmpty(segment.editInfo.effectBean.id)) {
                    continue;
                }
                for (EffectBean bean : flatEffects) {
                    if (bean == null) {
                        continue;
                    }
                    if (segment.editInfo.effectBean.id.equals(bean.id)) {
                        segment.editInfo.effectBean = bean;
                    }
                }
            }
        }
        syncSelectedEffect();
    }

    // Starts the detection loads the effects in use need. Type 3 needs body loading, 4 and 6 need
    // portrait segment loading, and 5 needs both. Other types start nothing.
    public final void syncLandmarkTypes() {
        boolean needBody = false;
        boolean needPortraitSegment = false;
        List<EditSegment<EffectEditInfo>> list = SegmentPool.getInstance().getEffectSegmentList();
        for (EditSegment<EffectEditInfo> segment : list) {
            if (segment == null || segment.editInfo == null || segment.editInfo.effectBean == null) {
                continue;
            }
            List<Integer> landmarkList = segment.editInfo.effectBean.usedLandmarkTypes();
            for (Integer type : landmarkList) {
                switch (type) {
                    case 3: {
                        needBody = true;
                        break;
                    }
                    case 5: {
                        needBody = true;
                        needPortraitSegment = true;
                        break;
                    }
                    case 4:
                    case 6: {
                        needPortraitSegment = true;
                        break;
                    }
                }
            }
        }

        if (needBody) {
            VideoDetectManager.getInstance().startBodyLoading();
        }
        if (needPortraitSegment) {
            VideoDetectManager.getInstance().startPortraitSegmentLoading();
        }
    }

    // Waits for the editor view's next message-queue turn before the render refresh.
    public final void scheduleSaveEnable() {
        if (editHost != null) {
            editHost.post(this::enableUndoRedo);
        }
    }

    // nav true moves to the next effect, false to the previous. If the effect under the playhead
    // is not in the list being shown, the full list is loaded first. In the collection or
    // last-edit list, the move stays inside that list. Example: three collected effects with the
    // current at 1: next gives index 2, forward arrow off and backward on.
    private void onFilterChanged(boolean nav) {
        if (flatEffects == null) {
            return;
        }
        activity.onResumeEditor();
        long globalTime = editHost.getCurrentTime();
        EditSegment<EffectEditInfo> editSegment = SegmentPool.getInstance().findContainTimeEffectSegment(globalTime, defaultIndex);
        EffectBean currentEffect = editSegment != null ? editSegment.editInfo.effectBean : null;
        if (currentEffect == null) {
            showingCollected = false;
            showingLastEdit = false;
            effectAdapter.setData(flatEffects);
        }
        if (currentEffect != null && showingCollected && !collectedEffects.contains(currentEffect)) {
            showingCollected = false;
            effectAdapter.setData(flatEffects);
        }
        if (currentEffect != null && showingLastEdit && !lastEditEffects.contains(currentEffect)) {
            showingLastEdit = false;
            effectAdapter.setData(flatEffects);
        }

        int nextIndex;
        if (showingCollected && currentEffect != null && currentEffect.collected && collectedEffects.contains(currentEffect)) {
            nextIndex = collectedEffects.indexOf(currentEffect);
            if (nav) {
                if (nextIndex >= 0 && nextIndex < collectedEffects.size() - 1) {
                    nextIndex = nextIndex + 1;
                    if (isInvalidAt(nextIndex, collectedEffects)) {
                        return;
                    }
                    effectAdapter.selectNext(currentEffect);
                }
            } else if (nextIndex > 0 && nextIndex <= collectedEffects.size() - 1) {
                nextIndex = nextIndex - 1;
                if (isInvalidAt(nextIndex, collectedEffects)) {
                    return;
                }
                effectAdapter.selectPrevious(currentEffect);
            }
            filterControl.setSwipeDirections(nextIndex < collectedEffects.size() - 1, nextIndex != 0);
        } else if (showingLastEdit && currentEffect != null && currentEffect.lastEdit && lastEditEffects.contains(currentEffect)) {
            nextIndex = lastEditEffects.indexOf(currentEffect);
            if (nav) {
                if (nextIndex >= 0 && nextIndex < lastEditEffects.size() - 1) {
                    nextIndex = nextIndex + 1;
                    if (isInvalidAt(nextIndex, lastEditEffects)) {
                        return;
                    }
                    effectAdapter.selectNext(currentEffect);
                }
            } else if (nextIndex > 0 && nextIndex <= lastEditEffects.size() - 1) {
                nextIndex = nextIndex - 1;
                if (isInvalidAt(nextIndex, lastEditEffects)) {
                    return;
                }
                effectAdapter.selectPrevious(currentEffect);
            }
            filterControl.setSwipeDirections(nextIndex < lastEditEffects.size() - 1, nextIndex != 0);
        } else {
            // In the full list the adapter moves from the current effect; if it cannot step back,
            // the effect is cleared, so swiping back from the first item removes it.
            if (nav) {
                effectAdapter.selectNext(currentEffect);
            } else {
                boolean selected = effectAdapter.selectPrevious(currentEffect);
                if (!selected) {
                    clearEffectSelection();
                }
            }
        }
    }

    // Built once as a full-size overlay in the panel container. The editor viewport margins are
    // handed to the editor handler first, so the swipe control shares its transform.
    public final void initFilterControl() {
        if (filterControl == null) {
            filterControl = new FilterControlView(activity);
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            final int[] margin = editHost.getViewHelper().getViewport();
            activity.getEditorHandler().setupImage(margin[0], margin[1], margin[2], margin[3]);
            filterControl.setTransformHelper(activity.getEditorHandler());
            filterControl.setVisibility(View.VISIBLE);
            getContainer().addView(filterControl, lp);
            filterControl.setFilterChangeListener(filterChangeListener);
        }
    }

    public final void setFilterVisible(boolean visible) {
        if (filterControl != null) {
            filterControl.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    // Only user drags sync the group tab, so scrolls started by selection or by tab taps do not
    // move the tabs back. The tab follows the first visible item at the start, the last one near
    // the end, and otherwise the middle item. Example: items 10 to 16 visible gives item 13.
    public final RecyclerView.OnScrollListener effectScrollListener = new RecyclerView.OnScrollListener() {
        private boolean scrolling = false;

        @Override
        public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
            if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                // 准备滑动
                scrolling = true;
            } else if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                // 停止移动
                scrolling = false;
            }
        }

        @Override
        public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            if (!scrolling || showingCollected || showingLastEdit || flatEffects == null) {
                return;
            }
            LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
            if (layoutManager == null) {
                return;
            }

            EffectGroup group;
            int lastVisibleItemPosition = layoutManager.findLastVisibleItemPosition();
            int firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition();
            if (firstVisibleItemPosition == 0) {
                group = effectAdapter.findGroupByPosition(firstVisibleItemPosition);
            } else if (lastVisibleItemPosition > flatEffects.size() - 2) {
                group = effectAdapter.findGroupByPosition(lastVisibleItemPosition);
            } else {
                int center = (firstVisibleItemPosition + lastVisibleItemPosition) / 2;
                group = effectAdapter.findGroupByPosition(center);
            }
            scrollToGroup(group);
        }
    };

    public final SelectableAdapter.SelectionListener<EffectGroup> groupListener = this::onGroupSelected;

    public final EffectAdapter.SelectionListener effectClickListener = new EffectAdapter.SelectionListener() {
        @Override
        public boolean canSelect(int index, EffectBean bean, boolean byUser) {
            if (isUnavailable()) {
                return false;
            }
            if (bean != null && bean.invalid) {
                ToastUtils.showText(getString(R.string.effect_inapplicable));
                return false;
            }
            return selectEffect(index, bean);
        }

        @Override
        public void onLongPress(int index, EffectBean item) {
            toggleFavourite(index, item);
        }
    };

    public final EffectAdapter.DownloadListener effectActionListener = new EffectAdapter.DownloadListener() {
        @Override
        public void onDownloadSuccess() {
        }

        // Only failures give feedback, a network error toast; success is left to the adapter.
        @Override
        public void onDownloadFail() {
            showNetError();
        }
    };

    public final SelectableAdapter.SelectionListener<EffectFlavor> flavorSelectListener = this::onFlavorSelected;

    public final FilterControlView.FilterChangeListener filterChangeListener = next -> onFilterChanged(next);

    public final AdjustBubbleSeekBar.ProgressListener adjustSeekListener = new AdjustBubbleSeekBar.ProgressListener() {
        @Override
        public void onProgressChanged(AdjustBubbleSeekBar seekBar, int progress, boolean fromUser) {
            // Changes are dropped while TapGuard.skipFrame() returns true. onStopTracking still
            // applies the final position.
            if (TapGuard.skipFrame()) {
                return;
            }
            // Progress 30 on a bar with max 100 applies 0.3.
            float realProgress = progress / (float) seekBar.getMax();
            applyAdjustIntensity(seekBar, realProgress);
        }

        @Override
        public void onStartTrackingTouch(AdjustBubbleSeekBar seekBar) {
            // Shows the touch-blocking mask and pauses playback while a bar is held.
            setAdjustVisible(true);

            if (currentSegment != null) {
                activity.pausePlayback();
            }
        }

        @Override
        public void onStopTrackingTouch(AdjustBubbleSeekBar seekBar) {
            setAdjustVisible(false);

            // Without a segment there is nothing to adjust, so the bar snaps back to 0.
            if (currentSegment == null) {
                seekBar.setProgressInternal(0, false);
                return;
            }

            float realProgress = seekBar.getProgress() / (float) seekBar.getMax();
            applyAdjustIntensity(seekBar, realProgress);
            pushCurrentStep();
        }

        @Override
        public String getProgressText(AdjustBubbleSeekBar seekBar, float progress) {
            // Positive values get a "+" sign and fractions are dropped: 35.7 shows "+35", -20
            // shows "-20" and 0 shows "0". The parameter's display name is prefixed when the bar's
            // id is known.
            String str;
            if (progress > 0) {
                str = String.format(Locale.getDefault(), "+%d", (int) progress);
            } else {
                str = String.format(Locale.getDefault(), "%d", (int) progress);
            }

            AdjustParam param = adjustParams.get(barKeys.get(seekBar));
            if (param != null) {
                return param.displayName + ": " + str;
            } else {
                return str;
            }
        }
    };
}
