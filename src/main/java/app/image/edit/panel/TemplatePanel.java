/*
 * Runs the image editor's template panel: it lists templates in tabbed groups, lets the user
 * download one and apply it to the current image, and records each change so it can be undone.
 * TemplateManager loads groups, collected templates and last-edit templates on a background
 * thread. The results are posted to the UI thread, where they fill a horizontal template list and
 * a horizontal group-tab list that follow each other in both directions. The live template choice
 * is the activity's template helper editRound. While the panel is editing, changes go onto its own
 * stepStack as FuncSteps; otherwise they become RoundSteps handed to the activity. The
 * isFavoriteShown and isCollectionShown flags pick which of the three lists the template adapter
 * currently shows.
 */
package app.image.edit.panel;

import app.util.ClickThrottle;
import androidx.core.util.Consumer;
import android.annotation.SuppressLint;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import androidx.recyclerview.widget.SimpleItemAnimator;

import com.cherisher.face.beauty.editor.R;
import com.weltetec.xt.activity.cache.TemplateManageActivity;
import com.weltetec.xt.activity.image.ImageEditActivity;
import com.weltetec.xt.adapter.TemplateAdapter;
import com.weltetec.xt.bean.LastEditBean;
import com.weltetec.xt.bean.TemplateBean;
import com.weltetec.xt.bean.TemplateGroup;
import com.weltetec.xt.bean.template.BaseElement;
import com.weltetec.xt.bean.template.MediaElement;
import com.weltetec.xt.detect.DetectData;
import com.weltetec.xt.enums.Tutorials;
import com.weltetec.xt.manager.CollectionManager;
import com.weltetec.xt.manager.LastEditManager;
import com.weltetec.xt.manager.NewPackManager;
import com.weltetec.xt.model.EditStep;
import com.weltetec.xt.model.FuncType;
import com.weltetec.xt.model.image.EditRound;
import com.weltetec.xt.model.image.FuncStep;
import com.weltetec.xt.model.image.RoundBaseInfo;
import com.weltetec.xt.model.image.RoundStep;
import com.weltetec.xt.model.image.RoundTemplateInfo;
import com.weltetec.xt.util.download.DownloadState;
import com.weltetec.xt.view.SmartLinearLayoutManager;
import com.weltetec.xt.view.TemplateChooseImageView;
import com.prilaren.album.view.SmartRecyclerView;

import app.ui.adapter.ResTabAdapter;
import app.ui.adapter.SelectableAdapter;
import app.ui.binding.TemplateListBinding;
import app.billing.EventReporter;
import app.config.TemplateManager;
import app.edit.panel.RoundEditBase;
import app.util.Logger;
import app.util.ScreenUtils;
import app.util.ThreadUtils;
import app.util.VibrationHelper;
import app.toast.ToastUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Editor panel whose rounds carry RoundTemplateInfo as their edit info; the constructor requests
 * the FACE info type from the base class.
 */
@SuppressLint("NonConstantResourceId")
public class TemplatePanel extends RoundEditBase<RoundTemplateInfo> {

    /**
     * View binding for the inflated stub; set in onViewCreated, so it is null until the panel's
     * view exists.
     */
    public TemplateListBinding binding;

    /**
     * Set once applyIntentTemplate has consumed the feature intent's templateId, so later data
     * loads do not select that template again.
     */
    public boolean intentHandled = false;
    /**
     * Guards reportTemplateEnter so it is reported only on the first onShow of this panel
     * instance.
     */
    public boolean firstEnter = false;
    /**
     * Set on the UI thread in applyLoadedData; until then refreshLists does nothing, and
     * loadData(true) keeps choosing the full loadTemplates path.
     */
    public boolean dataLoaded = false;
    public SmartRecyclerView templateRecycler;
    public RecyclerView groupRecycler;
    public SmartLinearLayoutManager templateLayoutManager;
    public SmartLinearLayoutManager groupLayoutManager;

    public TemplateAdapter templateAdapter;
    public ImageView noneView;

    public ResTabAdapter<TemplateGroup> groupAdapter;
    /**
     * When true the template list shows filteredTemplates (last-edit templates) and tab 0 is
     * selected; onGroupChanged and refreshSelectedState keep it and isCollectionShown from both
     * being true.
     */
    public boolean isFavoriteShown;

    /**
     * True when filteredTemplates is non-empty; it adds a leading tab, so group tab indexes are
     * offset by 2 instead of 1.
     */
    public boolean hasFavorite;
    /**
     * These three lists are assigned on a background thread in loadTemplates or reloadFavorites
     * and read on the UI thread.
     */
    public List<TemplateGroup> groups;
    public List<TemplateBean> filteredTemplates;
    public List<TemplateBean> favoriteTemplates;
    /**
     * Reset to false on edit start and finish; its negation is passed on as the show-locked flag
     * to the manage screen and the collection filter.
     */
    public boolean hideLocked;
    /**
     * Only true after onShow; clearTemplate shows the "none" tip only then, and onEditPrepare and
     * onEditCancel turn it off.
     */
    public boolean needNoneTip;
    public boolean isCollectionShown;

    /**
     * Tab selections are handled by a separate listener class that is given this panel.
     */
    public final SelectableAdapter.SelectionListener<TemplateGroup> groupSelectListener = new TemplateGroupSelectListener(this);

    public final TemplateAdapter.TemplateListener templateListener = new TemplateAdapter.TemplateListener() {
        @Override
        public void onTemplateSelected(TemplateBean bean) {
            // Taps that come within 500 ms of the previous accepted one are dropped.
            if (!ClickThrottle.isIntervalElapsed(500L)) {
                return;
            }
            // A null bean comes from the adapter entry that opens the template management screen;
            // it is started with a fixed request code and the show-locked flag.
            if (bean == null) {
                TemplateManageActivity.start(activity, 10096, !hideLocked);
                return;
            }
            if (!TextUtils.isEmpty(bean.groupName)) {
                // Spaces in the group name become underscores in the reported event, e.g. "Summer
                // Fun" is sent as "Summer_Fun".
                EventReporter.reportTemplateGroupClick(bean.groupName.replaceAll(" ", "_"));
            }
            // While a download is running, further taps are ignored so no second download starts
            // for the same template.
            if (bean.downloadState == DownloadState.ING) {
                return;
            }
            // Images are first remapped onto the new template's picture boxes. The callback then
            // acts on the download state: SUCCESS applies the template, FAIL starts a download,
            // and any other state leaves the tap without effect.
            chooseImagesAndApply(bean, new Consumer<TemplateBean>() {
                @Override
                public void accept(TemplateBean templateBean) {
                    DownloadState downloadState = templateBean.downloadState;
                    if (downloadState == DownloadState.SUCCESS) {
                        useTemplate(templateBean);
                        return;
                    }
                    if (downloadState == DownloadState.FAIL) {
                        // Progress callbacks may arrive on a worker thread. Each one is moved to
                        // the main thread and its state goes to onDownloadState, which applies the
                        // template on success.
                        TemplateManager.downloadTemplateFiles(templateBean, (name, current, total, state) ->
                                ThreadUtils.runOnMainThread(() -> onDownloadState(state, templateBean)));
                        // Marking the bean ING right after the download starts makes the check
                        // above block repeat taps. The payload of 0 asks the adapter for a partial
                        // rebind of just that item.
                        templateBean.downloadState = DownloadState.ING;
                        int position = templateAdapter.indexOfTemplateBean(templateBean);
                        templateAdapter.notifyItemChanged(position, Integer.valueOf(0));
                    }
                }
            });
        }

        @Override
        public void onItemClick(int position, TemplateBean bean) {
            // A long-press style item click toggles the template's favourite state rather than
            // applying it.
            toggleFavorite(position, bean);
        }
    };

    public TemplatePanel(ImageEditActivity activity) {
        super(activity, DetectData.InfoType.FACE);
    }

    @Override
    public int getLayoutId() {
        return R.id.stub_template_panel;
    }

    @Override
    public Tutorials getTutorial() {
        return null;
    }

    @Override
    public int getFuncType() {
        return FuncType.TEMPLATE;
    }

    /**
     * Must run before any method that touches the recyclers, noneView or the adapters, since they
     * are only assigned here.
     */
    @Override
    public void onViewCreated() {
        binding = TemplateListBinding.bind(contentView);
        templateRecycler = binding.rvTemplate;
        groupRecycler = binding.rvTemplateTab;
        noneView = binding.ivTemplateNone;
        binding.btnTemplateNone.setOnClickListener(this::onNoneClick);
        initRecyclerViews();
    }

    private void onNoneClick(View v) {
        onNoneSelected();
    }

    /**
     * Both lists are horizontal. The template adapter reports clicks to templateListener, and the
     * tab adapter names each tab by its language-specific display name.
     */
    public final void initRecyclerViews() {
        templateLayoutManager = new SmartLinearLayoutManager(activity);
        templateLayoutManager.setOrientation(RecyclerView.HORIZONTAL);
        templateRecycler.setLayoutManager(templateLayoutManager);
        templateAdapter = new TemplateAdapter(true);
        templateAdapter.setListener(templateListener);
        templateRecycler.setAdapter(templateAdapter);

        groupLayoutManager = new SmartLinearLayoutManager(activity);
        groupLayoutManager.setOrientation(RecyclerView.HORIZONTAL);
        groupRecycler.setLayoutManager(groupLayoutManager);
        groupAdapter = new ResTabAdapter<TemplateGroup>() {
            @Override
            public String getName(TemplateGroup item) {
                return item.getDisplayNameByLanguage();
            }
        };
        groupAdapter.itemMargin = ScreenUtils.dpToPx(2.0F);
        // Turns off change animations on the tab list so changing the selected tab rebinds the
        // item in place.
        if (groupRecycler.getItemAnimator() instanceof SimpleItemAnimator) {
            ((SimpleItemAnimator) groupRecycler.getItemAnimator()).setSupportsChangeAnimations(false);
        }
        groupAdapter.setListener(groupSelectListener);
        groupRecycler.setAdapter(groupAdapter);
        // Keeps the selected tab in step with the templates on screen, but only while the full
        // grouped list is shown and not the last-edit or collected list.
        templateRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
                if (layoutManager instanceof LinearLayoutManager && !isCollectionShown && !isFavoriteShown) {
                    LinearLayoutManager linearLayoutManager = (LinearLayoutManager) layoutManager;
                    int last = linearLayoutManager.findLastVisibleItemPosition();
                    int first = linearLayoutManager.findFirstVisibleItemPosition();
                    TemplateGroup firstGroup = templateAdapter.getGroupAt(first);
                    TemplateGroup lastGroup = templateAdapter.getGroupAt(last);
                    // When the visible range spans two groups, the tab follows the group at the
                    // middle position; e.g. first 4 and last 9 give center 6, so the tab of item
                    // 6's group is chosen. A null group there (such as a non-template row) leaves
                    // the tab alone.
                    if (firstGroup != lastGroup) {
                        int center = (last + first) / 2;
                        TemplateGroup centerGroup = templateAdapter.getGroupAt(center);
                        if (centerGroup != null) {
                            selectGroupItem(centerGroup);
                        }
                    } else {
                        // Only one group is visible, so its tab is selected; if that group is
                        // null, selectGroupItem scrolls the tab list to position -1, which means
                        // the start.
                        selectGroupItem(firstGroup);
                    }
                }
            }
        });
    }

    @Override
    public void onEditStart() {
        // Each edit session starts with no lock filter and an empty local undo stack. The lists
        // and the helper's rendering are then rebuilt from the current editRound.
        super.onEditStart();
        hideLocked = false;
        stepStack.clear();
        refreshLists();
        activity.getTemplateHelper().reloadTemplateWithoutCallback();
    }

    @Override
    public void initEditView() {

    }

    @Override
    public void onEditPrepare() {
        needNoneTip = false;
    }

    /**
     * The first push records the round as it was on entry, so local undo can return to it.
     * loadData(true) loads everything once, and afterwards only refreshes the last-edit and
     * collected lists. needNoneTip is set before that async load finishes.
     */
    @Override
    public void onShow() {
        super.onShow();
        if (!firstEnter) {
            firstEnter = true;
            EventReporter.reportTemplateEnter();
        }
        keepOnExit = false;
        pushTemplateStep();
        loadData(true);
        needNoneTip = true;
    }

    @Override
    public void onStop() {
        // Reattaches templateListener, which onRedo detaches, and pauses the helper's composition
        // playback.
        super.onStop();
        if (templateAdapter != null) {
            templateAdapter.setListener(templateListener);
        }
        activity.getTemplateHelper().pauseComposition();
    }

    @Override
    public void onResume() {
        super.onResume();
        activity.getTemplateHelper().pauseComposition();
    }

    @Override
    @SuppressLint("NotifyDataSetChanged")
    public void onDataChanged() {
        super.onDataChanged();
        RecyclerView.Adapter adapter = this.templateAdapter;
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onAfterSave() {
        // Skipped when the panel never inflated; the save event is only reported when the helper
        // currently holds a template.
        if (!isViewInflated()) {
            return;
        }
        if (activity.getTemplateHelper().hasTemplate()) {
            EventReporter.reportTemplateSave();
        }
    }

    /**
     * Local undo is possible whenever the panel's step stack holds any step.
     */
    @Override
    public boolean canUndo() {
        return !stepStack.empty();
    }

    /**
     * Outside panel editing the activity's shared history moved, so only steps of the TEMPLATE
     * type restore the template state from the step pair. During panel editing the local stack
     * moves back one step, its round becomes the live round, and the undo buttons are updated.
     */
    @Override
    public void onStepReplaced(EditStep prev, EditStep next) {
        if (!activity.isPanelEditing()) {
            if ((prev != null && prev.editType == FuncType.TEMPLATE)) {
                restoreStepPair((RoundStep<RoundTemplateInfo>) prev, (RoundStep) next);
                refreshSelectedState();
            }
        } else {
            restoreFromStep(stepStack.prev());
            updateUndoState();
            refreshSelectedState();
            activity.getTemplateHelper().reloadTemplateWithoutCallback();
        }
    }

    @Override
    public void onRedo() {
        if (templateAdapter != null) {
            // Detaches the template click listener; onStop attaches it again.
            templateAdapter.setListener(null);
        }
    }

    /**
     * A null step also passes the type check. In the non-editing path restoreRoundStep then
     * returns at once, so only refreshSelectedState has an effect.
     */
    @Override
    public void onStepApplied(EditStep step) {
        if (step == null || step.editType == FuncType.TEMPLATE) {
            if (!activity.isPanelEditing()) {
                RoundStep<RoundTemplateInfo> roundStep = (RoundStep<RoundTemplateInfo>) step;
                restoreRoundStep(roundStep);
                refreshSelectedState();
            } else {
                // Local redo: the next stacked round becomes the live one, then buttons, selection
                // and rendering follow.
                restoreFromStep(stepStack.next());
                updateUndoState();
                refreshSelectedState();
                activity.getTemplateHelper().reloadTemplateWithoutCallback();
            }
        }
    }

    /**
     * Restores the template round for an activity-level step. A missing step or step image reloads
     * the image and clears the round. Otherwise the image is identified again and the round is
     * copied from the step, or from the stored TEMPLATE round step when the step's info is of
     * another type. A step without a template clears the round. The helper always reloads at the
     * end.
     */
    public final void restoreStepPair(RoundStep<RoundTemplateInfo> prev, RoundStep step) {
        if (step == null || step.roundImage == null) {
            imageEditor.reloadAsync();
            EditRound<RoundTemplateInfo> round = null;
            activity.getTemplateHelper().editRound = round;
        } else {
            if (!TextUtils.isEmpty(step.roundImage.path)) {
                startIdentify(step.roundImage.path);
            }

            RoundStep prevTemplateStep = activity.getRoundStep(62);
            if (step.hasTemplate) {
                RoundBaseInfo editInfo = step.round.editInfo;
                // A step that holds a template but whose edit info is not template info cannot
                // supply the round. The round of activity.getRoundStep(62) is used instead, but
                // only if that round's info is null or template info; otherwise editRound is left
                // unchanged.
                if (editInfo != null && !(editInfo instanceof RoundTemplateInfo)) {
                    RoundBaseInfo prevEditInfo = prevTemplateStep.round.editInfo;
                    if (prevEditInfo == null || prevEditInfo instanceof RoundTemplateInfo) {
                        activity.getTemplateHelper().editRound = prevTemplateStep.round.instanceCopy();
                    }
                } else {
                    activity.getTemplateHelper().editRound = step.round.instanceCopy();
                }
            } else {
                activity.getTemplateHelper().editRound = null;
            }
        }
        activity.getTemplateHelper().reloadTemplateWithoutCallback();
    }

    @Override
    public void onRoundLoaded(RoundStep step) {
        // Copies the loaded round into the helper. The selected media box's image is then pointed
        // at the current step's image, or at the original editUri when there is no step image.
        if (step.round != null) {
            activity.getTemplateHelper().editRound = step.round.instanceCopy();
        }

        if (activity.getTemplateHelper().editRound != null) {
            if (activity.getTemplateHelper().editRound.editInfo.getTemplateBean() != null) {
                RoundStep<RoundTemplateInfo> roundStep = activity.getCurrentStep();
                String imagePath = "";
                if (roundStep != null && roundStep.roundImage != null) {
                    imagePath = roundStep.roundImage.path;
                } else {
                    imagePath = activity.editMedia.editUri;
                }
                activity.getTemplateHelper().editRound.editInfo.getTemplateBean().getSelectedMediaElement().useImage = imagePath;
            }
        }
        activity.getTemplateHelper().reloadTemplateWithoutCallback();
    }

    /**
     * A missing step or round clears both the helper's round and the base class's current round;
     * otherwise the live round becomes an instanceCopy of the step's round.
     */
    public final void restoreFromStep(FuncStep<RoundTemplateInfo> step) {
        EditRound<RoundTemplateInfo> round = null;
        if (step == null || step.round == null) {
            activity.getTemplateHelper().editRound = round;
            clearCurrentRound();
        } else {
            round = step.round.instanceCopy();
            activity.getTemplateHelper().editRound = round;
        }
    }

    public final void restoreRoundStep(RoundStep<RoundTemplateInfo> step) {
        if (step == null) {
            return;
        }
        EditRound<RoundTemplateInfo> round = null;
        // hasTemplate decides whether to clear the round. When it is true but the step has no
        // round, the helper's current round is kept as is.
        if (!step.hasTemplate) {
            activity.getTemplateHelper().editRound = round;
        } else if (step.round != null) {
            activity.getTemplateHelper().editRound = step.round.instanceCopy();
        }
        RoundStep.RoundImage roundImage = step.roundImage;
        if (roundImage != null) {
            if (!TextUtils.isEmpty(roundImage.path)) {
                startIdentify(roundImage.path);
            }
        }
        activity.getTemplateHelper().reloadTemplateWithoutCallback();
    }

    @Override
    public void restoreVisibility() {
        super.restoreVisibility();
    }

    @Override
    public void onExtrasLoaded(Map<String, Object> extras) {
        super.onExtrasLoaded(extras);
        // Only an Integer templateId is used. Posting to the recycler delays the selection until
        // its pending layout pass has run.
        Object extra = extras.get("templateId");
        if (extra instanceof Integer) {
            Integer id = (Integer) extra;
            templateRecycler.post(() -> selectTemplateId(id));
        }
    }

    @Override
    public void onEditFinish() {
        super.onEditFinish();
        // A use event is always reported by id; the per-count events exist only for 1 to 4
        // editable images, so other counts report nothing extra.
        TemplateBean selectedTemplate = templateAdapter.selectedTemplate;
        if (selectedTemplate != null) {
            EventReporter.reportTemplateUseByName(String.valueOf(selectedTemplate.templateId));
            int count = templateAdapter.selectedTemplate.getEditImageCount();
            if (count == 1) {
                EventReporter.reportTemplateUseSingle();
            } else if (count == 2) {
                EventReporter.reportTemplateUse();
            } else if (count == 3) {
                EventReporter.reportTemplateUse3();
            } else if (count == 4) {
                EventReporter.reportTemplateUse4();
            }
        }
        hideLocked = false;
        stepStack.clear();
        refreshLists();
        // With false, only the last-edit and collected lists are reloaded, because the full data
        // stays loaded.
        loadData(false);
    }

    @Override
    public void onEditCancel() {
        needNoneTip = false;
        saveLastEdit();
    }

    /**
     * Records the applied template as the last edit, using "ho_" plus the id for hot-package
     * beans; e.g. a hot bean with id 12 is saved as "ho_12" and a plain one as "12". Nothing is
     * saved when there is no round or no template.
     */
    public final void saveLastEdit() {
        RoundTemplateInfo roundTemplateInfo = getTemplateInfo(false);
        if (roundTemplateInfo != null && roundTemplateInfo.getTemplateBean() != null) {
            LastEditBean bean = new LastEditBean();
            TemplateBean templateBean = roundTemplateInfo.getTemplateBean();
            String templateId = String.valueOf(templateBean.templateId);
            bean.setName(templateBean.isHotPackageBean() ? "ho_" + templateBean.templateId : templateId);
            LastEditManager.saveByType(LastEditManager.RES_TYPE.TEMPLATE, bean);
        }
    }

    /**
     * During panel editing the buttons reflect the local stack; otherwise the activity recomputes
     * them from its own history.
     */
    public final void updateUndoState() {
        if (activity.isPanelEditing()) {
            activity.updateUndoRedo(stepStack.hasPrev(), stepStack.hasNext());
        } else {
            activity.refreshUndoRedo();
        }
    }


    @SuppressLint("NotifyDataSetChanged")
    public void clearTemplate() {
        // Passing false means no round is created just to clear it; the selection and rendering
        // are still refreshed.
        RoundTemplateInfo roundTemplateInfo = getTemplateInfo(false);
        if (roundTemplateInfo != null) {
            roundTemplateInfo.setTemplateBean(null);
        }
        refreshSelectedState();
        if (needNoneTip) {
            showTip(activity.getString(R.string.none));
        }
        activity.getTemplateHelper().reloadTemplateWithoutCallback();
    }

    public void applyTemplate(Consumer<TemplateBean> consumer) {
        applyTemplateWithStep(consumer, null);
    }

    /**
     * Two modes. While the panel is visible and editing, the consumer changes the live template
     * bean and a local step is pushed. Otherwise a new RoundStep is built with a copy of the
     * current step's image and a copy of the template info. stepConsumer can adjust it before the
     * consumer receives that step's bean, and then the step is added to the activity history.
     */
    public void applyTemplateWithStep(Consumer<TemplateBean> consumer, Consumer<RoundStep<RoundTemplateInfo>> stepConsumer) {
        if (isViewVisible() && activity.isPanelEditing()) {
            consumer.accept(getTemplateInfo(true).getTemplateBean());
            pushTemplateStep();
        } else {
            RoundStep<RoundTemplateInfo> roundStep = activity.getCurrentStep();
            RoundStep<RoundTemplateInfo> nextStep = buildRoundStep();
            // Relies on the activity having a current step with an image, since its roundImage is
            // wrapped directly.
            nextStep.roundImage = new RoundStep.RoundImage(roundStep.roundImage);
            RoundTemplateInfo info = getTemplateInfo(true).instanceCopy();
            nextStep.round.editInfo = info;
            TemplateBean templateBean = info.getTemplateBean();
            if (stepConsumer != null) {
                stepConsumer.accept(nextStep);
            }
            consumer.accept(templateBean);
            activity.addRoundStep(nextStep);
            activity.refreshUndoRedo();
        }
    }

    public void showTip(String text) {
        activity.showTip(text);
    }

    /**
     * A step is only pushed when a template was actually removed, so repeated taps on "none" do
     * not stack identical steps; the none button is marked selected either way.
     */
    public void onNoneSelected() {
        RoundTemplateInfo roundTemplateInfo = getTemplateInfo(false);
        if (roundTemplateInfo != null) {
            TemplateBean templateBean = roundTemplateInfo.getTemplateBean();
            if (templateBean != null) {
                clearTemplate();
                pushTemplateStep();
            }
        }
        noneView.setSelected(true);
    }

    public boolean onGroupSelected(int position, TemplateGroup item, boolean self) {
        return onGroupChanged(position, item, self);
    }

    public void onDownloadState(DownloadState state, TemplateBean templateBean) {
        // Results are dropped when the bean is not found by id in the adapter's current list, for
        // example after switching to another list, or when the panel is hidden or the activity is
        // finishing.
        int postion = -1;
        if (templateAdapter != null && templateAdapter.templates != null) {
            postion = indexOfTemplate(templateAdapter.templates, templateBean);
        }
        if (templateBean == null || state == null || postion == -1) {
            return;
        }
        if (!isViewVisible() || activity.isFinishedOrDestroyed()) {
            return;
        }
        if (state == DownloadState.SUCCESS) {
            // Success alone is not enough: if TemplateManager reports the files are not ready, the
            // bean's state stays as it was and nothing is applied.
            if (!TemplateManager.isTemplateReady(templateBean)) {
                return;
            }
            templateBean.downloadState = state;
            useTemplate(templateBean);
        } else if (state == DownloadState.FAIL) {
            templateBean.downloadState = state;
            templateAdapter.notifyItemChanged(postion, Integer.valueOf(0));
            ToastUtils.showTextNow(getString(R.string.net_error));
        }
    }

    /**
     * Matches by templateId rather than by identity, so an equal copy of a bean is still found;
     * the first match wins, and null or absent gives -1.
     */
    public final int indexOfTemplate(List<TemplateBean> list, TemplateBean templateBean) {
        if (templateBean == null) {
            return -1;
        }
        int index = -1;
        for (int i = 0; i < list.size(); i++) {
            TemplateBean bean = list.get(i);
            if (bean != null && bean.templateId == templateBean.templateId) {
                index = i;
                break;
            }
        }
        return index;
    }

    /**
     * Applies a downloaded template. The bean is set on the round's info (creating the round if
     * needed), the selection is refreshed, and the step is pushed only in the helper's reload
     * callback, after the template has been rebuilt.
     */
    public final void useTemplate(TemplateBean templateBean) {
        if (templateBean == null || templateAdapter == null) {
            return;
        }
        if (templateBean.downloadState != DownloadState.SUCCESS) {
            return;
        }
        if (imageEditor == null) {
            return;
        }
        // Per-count click events exist only for 1 to 4 editable images; the id-based event is
        // always sent.
        EventReporter.reportTemplateClickByName(String.valueOf(templateBean.templateId));
        int count = templateBean.getEditImageCount();
        if (count == 1) {
            EventReporter.reportTemplateClickSingle();
        } else if (count == 2) {
            EventReporter.reportTemplateClick2();
        } else if (count == 3) {
            EventReporter.reportTemplateClick3();
        } else if (count == 4) {
            EventReporter.reportTemplateClick4();
        }

        Logger.d("use: " + templateBean.templateId);
        RoundTemplateInfo roundTemplateInfo = getTemplateInfo(true);
        if (roundTemplateInfo != null) {
            roundTemplateInfo.setTemplateBean(templateBean);
        }
        refreshSelectedState();
        activity.getTemplateHelper().reloadTemplate(this::applyTemplateInfo);
    }

    /**
     * Reload callback: stores the bean the helper hands back and records the result as a local
     * step.
     */
    private void applyTemplateInfo(TemplateBean templateBean) {
        RoundTemplateInfo roundTemplateInfo = getTemplateInfo(true);
        if (roundTemplateInfo != null) {
            roundTemplateInfo.setTemplateBean(templateBean);
        }
        pushTemplateStep();
    }

    private void selectPosition(int position) {
        if (templateAdapter != null) {
            // The argument goes to selectTemplateById, so it is used as a template id;
            // applyIntentTemplate passes the intent's templateId here.
            templateAdapter.selectTemplateById(position);
        }
    }

    private void selectTemplateId(Integer id) {
        if (templateAdapter != null) {
            templateAdapter.selectTemplateById(id);
        }
    }

    /**
     * Moves the images in use into the new template before applying it. Media boxes of the current
     * template that have constraints and an existing image file are collected in order. If the new
     * template takes fewer images than that, a chooser lets the user pick which to keep; otherwise
     * they fill the new boxes directly. Either way the consumer gets the new bean last.
     */
    public final void chooseImagesAndApply(TemplateBean templateBean, Consumer<TemplateBean> templateBeanConsumer) {
        RoundTemplateInfo roundTemplateInfo = getTemplateInfo(true);
        TemplateBean currentBean = roundTemplateInfo == null ? null : roundTemplateInfo.getTemplateBean();
        List<MediaElement> currentMediaElements = new ArrayList<>();
        if (currentBean != null && currentBean.pictureBoxes != null) {
            for (BaseElement e : currentBean.pictureBoxes) {
                if (e == null || e.constraints == null || !(e instanceof MediaElement)) {
                    continue;
                }
                MediaElement imgE = (MediaElement) e;
                if (!TextUtils.isEmpty(imgE.useImage) && new File(imgE.useImage).exists()) {
                    currentMediaElements.add(imgE);
                }
            }
        }
        // The chooser only appears when images would be dropped; e.g. 3 images in use and a
        // 2-image template give 2 < 3, so the chooser is set up with a limit of 2.
        if (templateBean.getEditImageCount() < currentMediaElements.size()) {
            TemplateChooseImageView chooseView = new TemplateChooseImageView(activity);
            chooseView.show(activity.rootLayout);
            chooseView.setup(currentMediaElements, templateBean.getEditImageCount(), new TemplateChooseImageView.TemplateChooseListener() {
                @Override
                public void onSelected(List<MediaElement> elements) {
                    if (templateBean.pictureBoxes != null) {
                        int index = 0;
                        // Chosen elements are assigned in order to the new template's media boxes
                        // that have constraints; a null entry leaves that box's images unchanged.
                        for (BaseElement template : templateBean.pictureBoxes) {
                            if (template == null || template.constraints == null || !(template instanceof MediaElement)) {
                                continue;
                            }
                            MediaElement imgE = (MediaElement) template;
                            MediaElement newImg = elements.get(index++);
                            if (newImg != null) {
                                imgE.srcImage = newImg.srcImage;
                                imgE.useImage = newImg.useImage;
                            }
                        }
                    }
                    templateBeanConsumer.accept(templateBean);
                }

                @Override
                public void onDismissed() {
                    // Drops the helper's reference once the chooser is dismissed.
                    activity.getTemplateHelper().chooseImageView = null;
                }
            });
            chooseView.bringToFront();
            // The helper keeps the open chooser so other code can reach it while it is shown.
            activity.getTemplateHelper().chooseImageView = chooseView;
        } else {
            if (templateBean.pictureBoxes != null) {
                int index = 0;
                List<MediaElement> tempList = new ArrayList<>();
                for (BaseElement element : templateBean.pictureBoxes) {
                    if (element == null || element.constraints == null || !(element instanceof MediaElement)) {
                        continue;
                    }
                    MediaElement imgE = (MediaElement) element;
                    MediaElement newImg = null;
                    // Boxes are first filled one by one from the in-use images; e.g. with images A
                    // and B and three new boxes, box 1 takes A and box 2 takes B.
                    if (index < currentMediaElements.size()) {
                        newImg = currentMediaElements.get(index);
                        tempList.add(newImg);
                        index++;
                    } else {
                        // When the in-use images run out, each current media element not yet in
                        // tempList is added to it, and the last of them supplies this box's
                        // images.
                        if (currentBean != null && currentBean.pictureBoxes != null) {
                            for (BaseElement e : currentBean.pictureBoxes) {
                                if (!(e instanceof MediaElement) || tempList.contains(e)) {
                                    continue;
                                }
                                newImg = (MediaElement) e;
                                tempList.add(newImg);
                            }
                        }
                    }
                    if (newImg != null) {
                        imgE.srcImage = newImg.srcImage;
                        imgE.useImage = newImg.useImage;
                    } else {
                        // A box left without a source falls back to the image being edited, but
                        // only when its boxId is 0. The break then ends the filling, so later
                        // boxes keep their own images.
                        if (imgE.boxId == 0) {
                            RoundStep<RoundTemplateInfo> roundStep = this.activity.getCurrentStep();
                            String imagePath = "";
                            if (roundStep != null && roundStep.roundImage != null) {
                                imagePath = roundStep.roundImage.path;
                            } else {
                                imagePath = activity.editMedia.editUri;
                            }
                            // srcImage takes the original editUri while useImage takes the current
                            // step's image path, and these can differ once earlier steps changed
                            // the image.
                            imgE.srcImage = activity.editMedia.editUri;
                            imgE.useImage = imagePath;
                            break;
                        }
                    }
                }
            }
            templateBeanConsumer.accept(templateBean);
        }
    }

    /**
     * Pushes a FuncStep holding the instanceCopy of the current round, or null when there is none;
     * passing false means no round is created just to record a step.
     */
    public final void pushTemplateStep() {
        EditRound<RoundTemplateInfo> round = getCurrentRound(false);
        EditRound<RoundTemplateInfo> newRound = round != null ? round.instanceCopy() : null;
        FuncStep<RoundTemplateInfo> step = new FuncStep<>(FuncType.TEMPLATE, newRound, 0);
        stepStack.push(step);
        updateUndoState();
    }

    /**
     * Rebuilds both lists from the loaded groups. Each adapter receives its own ArrayList, and the
     * template list shows whichever of the three lists is active.
     */
    public final void refreshLists() {
        if (dataLoaded) {
            List<TemplateGroup> templateGroups = new ArrayList<>(groups);
            List<TemplateGroup> groupList = new ArrayList<>(groups);
            if (isFavoriteShown) {
                templateAdapter.setSearchTemplates(filteredTemplates);
            } else if (isCollectionShown) {
                templateAdapter.setFilteredTemplates(favoriteTemplates, true);
            } else {
                templateAdapter.setData(templateGroups);
            }
            groupAdapter.setData(groupList);
            refreshSelectedState();
        }
    }

    public final void loadData(boolean init) {
        // The full load runs only until the first load has completed; later calls just reread the
        // last-edit and collected lists.
        if (init && !dataLoaded) {
            ThreadUtils.runInBackground(this::loadTemplates);
        } else {
            ThreadUtils.runInBackground(this::reloadFavorites);
        }
    }

    /**
     * Background work. The copies for both adapters are taken before the activity check, and the
     * adapters are then filled on the UI thread.
     */
    private void loadTemplates() {
        groups = TemplateManager.loadTemplateGroups();
        favoriteTemplates = TemplateManager.getCollectedTemplates(groups);
        filteredTemplates = TemplateManager.getLastEditTemplates(groups);
        hasFavorite = !filteredTemplates.isEmpty();
        List<TemplateGroup> groupsCopy = new ArrayList<>(groups);
        List<TemplateGroup> groupsCopy2 = new ArrayList<>(groups);
        if (isActivityInvalid()) {
            return;
        }
        activity.runOnUiThread(() -> applyLoadedData(groupsCopy, groupsCopy2));
    }

    private void applyLoadedData(List<TemplateGroup> groupsCopy, List<TemplateGroup> groupsCopy2) {
        // Checked again because the activity may have become invalid between posting and running.
        if (isActivityInvalid()) {
            return;
        }
        dataLoaded = true;
        templateAdapter.setData(groupsCopy);
        groupAdapter.setData(groupsCopy2);
        // The extra leading tab is shown only when last-edit templates exist; then any pending
        // selection from the extras is applied and the intent template is handled.
        groupAdapter.setShowCollection(hasFavorite);
        groupAdapter.selectAfterExtras();
        refreshSelectedState();
        applyIntentTemplate();
    }

    /**
     * Handled at most once. The data, adapter and the intent's panel map must all be present, and
     * only an Integer templateId is used.
     */
    public final void applyIntentTemplate() {
        if (intentHandled) {
            return;
        }
        Map<String, Object> panelMap = activity.editMedia.featureIntent == null ? null : activity.editMedia.featureIntent.panelMap;
        if (panelMap == null || groups == null || templateAdapter == null) {
            return;
        }
        Object extra = panelMap.get("templateId");
        Integer id = null;
        if (extra instanceof Integer) {
            id = (Integer) extra;
        }
        if (id == null) {
            return;
        }
        intentHandled = true;
        int finalId = id;
        this.templateRecycler.post(() -> selectPosition(finalId));
    }

    private void reloadFavorites() {
        filteredTemplates = TemplateManager.getLastEditTemplates(groups);
        favoriteTemplates = TemplateManager.getCollectedTemplates(groups);
        // True exactly when the leading tab must appear or disappear. e.g. hasFavorite true and
        // the new list empty gives true == true, so true; hasFavorite true and the list still
        // non-empty gives false == true, so false.
        boolean hasChanged = filteredTemplates.isEmpty() == hasFavorite;
        hasFavorite = !filteredTemplates.isEmpty();
        if (hasChanged) {
            ThreadUtils.runOnMainThread(this::refreshFavoriteState);
        } else {
            ThreadUtils.runOnMainThread(this::refreshSelectedStateIfActive);
        }
    }

    private void refreshFavoriteState() {
        if (isActivityInvalid()) {
            return;
        }
        // Shows or hides the leading tab, then reselects, since tab indexes shift with it.
        groupAdapter.setShowCollection(hasFavorite);
        refreshSelectedState();
    }

    private void refreshSelectedStateIfActive() {
        if (isActivityInvalid()) {
            return;
        }
        refreshSelectedState();
    }

    @SuppressLint("NotifyDataSetChanged")
    public final void refreshSelectedState() {
        if (!isViewVisible() || !isViewInflated()) {
            return;
        }
        EditRound<RoundTemplateInfo> round = activity.getTemplateHelper().editRound;
        TemplateBean templateBean = round == null ? null : round.editInfo.getTemplateBean();
        if (templateBean == null) {
            noneView.setSelected(true);
            scrollToTemplate(null);
        } else {
            noneView.setSelected(false);
            // In the last-edit view the leading tab stays selected if the template is listed. In
            // the collection view the tab after it is chosen, 1 with a last-edit tab and 0
            // without. Otherwise the template's own group tab is chosen.
            if (isFavoriteShown && templateAdapter.indexOfTemplateId(templateBean.templateId) >= 0) {
                groupAdapter.changeSelectPosition(0);
            } else if (isCollectionShown && templateAdapter.indexOfTemplateId(templateBean.templateId) >= 0) {
                groupAdapter.changeSelectPosition(hasFavorite ? 1 : 0);
            } else if (isFavoriteShown && templateAdapter.indexOfTemplateId(templateBean.templateId) >= 0) {
                groupAdapter.changeSelectPosition(0);
            } else {
                scrollToBeanGroup(templateBean);
            }
            // If the template is not in the list being shown, the full grouped list is restored so
            // the template can be selected in it.
            if (templateAdapter.indexOfTemplateId(templateBean.templateId) < 0) {
                if (isCollectionShown || isFavoriteShown) {
                    isFavoriteShown = false;
                    isCollectionShown = false;
                    List<TemplateGroup> templateGroups = new ArrayList<>(groups);
                    templateAdapter.setData(templateGroups);
                }
            }
            scrollToTemplate(templateBean);
        }
    }

    /**
     * Groups are matched by name. The tab index is the group index plus the leading tabs; e.g.
     * group index 3 with hasFavorite gives tab 5. A null or unknown group scrolls to -1.
     */
    public final void selectGroupItem(TemplateGroup currentGroup) {
        for (int i = 0; i < groups.size(); i++) {
            TemplateGroup group = groups.get(i);
            if (currentGroup != null && group.name.equals(currentGroup.name)) {
                scrollToGroup(i + (hasFavorite ? 2 : 1));
                return;
            }
        }
        scrollToGroup(-1);
    }

    public final void scrollToTemplate(TemplateBean templateBean) {
        if (templateAdapter != null) {
            // The adapter is given an instanceCopy of the bean as its selection, but the position
            // is looked up with the bean itself.
            templateAdapter.selectTemplate(templateBean == null ? null : templateBean.instanceCopy());
            int pos = templateAdapter.indexOfTemplateBean(templateBean);
            if (pos >= 0) {
                // Places the item about 70 dp left of the screen center; e.g. a 1080 px screen at
                // density 3 gives 540 − 210 = 330 px.
                templateLayoutManager.scrollToPositionWithOffset(pos, ScreenUtils.getScreenWidth() / 2 - ScreenUtils.dpToPx(70.0F));
            }
        }
    }

    /**
     * Tab 0 opens the last-edit list when that tab exists. A null group opens the collected list.
     * A real group while either special list is shown restores the full list. The result is always
     * true.
     */
    private boolean onGroupChanged(int position, TemplateGroup group, boolean self) {
        handleGroupClick(position, group, self);
        if (hasFavorite && position == 0) {
            if (!isFavoriteShown) {
                isFavoriteShown = true;
                isCollectionShown = false;
                templateAdapter.setSearchTemplates(filteredTemplates);
            }
            return true;
        }
        if (group == null && !isCollectionShown) {
            isCollectionShown = true;
            isFavoriteShown = false;
            templateAdapter.setFilteredTemplates(favoriteTemplates, !hideLocked);
            return true;
        }
        if (group != null && (isCollectionShown || isFavoriteShown)) {
            isFavoriteShown = false;
            isCollectionShown = false;
            templateAdapter.setData(groups);
        }
        return true;
    }

    public final void handleGroupClick(int position, TemplateGroup group, boolean self) {
        // A null group is one of the non-group tabs, so only the tab selection moves.
        if (group == null) { // favorite group
            scrollToItem(position, false);
            return;
        }
        // NewPackManager is only updated for new-pack groups when the tab was chosen by the user
        // (self).
        if (group.newPack && self) {
            NewPackManager.addByKey(group.type, group.name);
        }
        scrollToGroupItem(group);
    }

    /**
     * Selects the tab and scrolls to it. -1 means scroll to the start, smooth uses the same 70 dp
     * centering offset as scrollToTemplate, and otherwise a plain scroll is used.
     */
    public final void scrollToItem(int position, boolean smooth) {
        if (!isViewVisible() || groupRecycler == null || groupLayoutManager == null) {
            return;
        }
        groupAdapter.changeSelectPosition(position);
        if (groupRecycler.getChildAt(position) == null && position == -1) {
            groupLayoutManager.scrollToPosition(0);
        } else if (smooth) {
            groupLayoutManager.scrollToPositionWithOffset(position, ScreenUtils.getScreenWidth() / 2 - ScreenUtils.dpToPx(70.0F));
        } else {
            groupRecycler.scrollToPosition(position);
        }
    }

    /**
     * Aligns the template list so the group's first template sits at the left edge.
     */
    public final void scrollToGroupItem(TemplateGroup type) {
        selectGroupItem(type);
        int pos = getGroupPosition(type);
        templateLayoutManager.scrollToPositionWithOffset(pos, 0);
    }

    public final void scrollToGroup(int position) {
        scrollToItem(position, true);
    }

    public final void scrollToBeanGroup(TemplateBean templateBean) {
        if (templateBean == null || groups == null) {
            return;
        }
        for (int i = 0; i < groups.size(); i++) {
            TemplateGroup group = groups.get(i);
            if (group.name.equals(templateBean.groupName)) {
                scrollToGroup(i + (hasFavorite ? 2 : 1));
                return;
            }
        }
    }

    /**
     * Counts the templates in all groups before the target, plus 1 for a market header; e.g. a
     * header and groups of 5 and 8 before the target give 1 + 5 + 8 = 14. An unknown name yields
     * the total count.
     */
    public int getGroupPosition(TemplateGroup type) {
        int pos = 0;
        if (templateAdapter.getHasMarketHeader()) {
            pos++;
        }
        for (TemplateGroup group : groups) {
            if (group.name.equals(type.name)) {
                break;
            }
            pos += group.templates.size();
        }
        return pos;
    }

    /**
     * Keeps the clicked bean and its match in groups marked alike. Removal deletes both the "ho_"
     * key and the plain id key; e.g. id 12 removes "ho_12" and "12". Adding stops at 10 collected
     * templates and puts the new one first.
     */
    public final void toggleFavorite(int scrollPos, TemplateBean templateBean) {
        VibrationHelper.vibrateDefault();
        String templateResName = String.valueOf(templateBean.templateId);
        if (templateBean.isHotPackageBean()) {
            templateResName = "ho_" + templateResName;
        }
        TemplateBean bean = findTemplate(templateBean.groupName, templateBean.templateId);
        if (templateBean.collected) { // 取消收藏
            CollectionManager.removeCollection(CollectionManager.RES_TYPE.TEMPLATE, templateResName.startsWith("ho_") ? templateResName : "ho_" + templateResName);
            CollectionManager.removeCollection(CollectionManager.RES_TYPE.TEMPLATE, String.valueOf(templateBean.templateId));
            if (bean != null) {
                bean.collected = false;
            }
            templateBean.collected = false;
            favoriteTemplates.remove(bean);
            favoriteTemplates.remove(templateBean);
            if (isCollectionShown) {
                // In the collection view the filtered list is rebuilt; otherwise both the group
                // copy and the clicked position are redrawn.
                templateAdapter.setFilteredTemplates(favoriteTemplates, !hideLocked);
            } else {
                templateAdapter.notifyItemChanged(templateAdapter.indexOfTemplateBean(bean));
                templateAdapter.notifyItemChanged(scrollPos);
            }
            ToastUtils.showText(getString(R.string.removed_from_favourite));
        } else {
            if (favoriteTemplates.size() >= 10) {
                ToastUtils.showText(getString(R.string.collect_up));
            } else {
                CollectionManager.addCollection(CollectionManager.RES_TYPE.TEMPLATE, templateResName);
                templateBean.collected = true;
                if (bean != null) {
                    bean.collected = true;
                }
                favoriteTemplates.add(0, templateBean);
                if (isCollectionShown) {
                    templateAdapter.setFilteredTemplates(favoriteTemplates, !hideLocked);
                } else {
                    templateAdapter.notifyItemChanged(templateAdapter.indexOfTemplateBean(bean));
                    templateAdapter.notifyItemChanged(scrollPos);
                }
                ToastUtils.showText(getString(R.string.collect_to_favourite));
            }
        }
    }

    /**
     * The outer loop keeps going after a match, so a match in a later group replaces an earlier
     * one; null means none was found.
     */
    public final TemplateBean findTemplate(String groupName, int templateId) {
        TemplateBean bean = null;
        for (TemplateGroup g : groups) {
            for (TemplateBean t : g.templates) {
                // templates of the given group itself are skipped
                if (groupName.equals(t.groupName)) {
                    break;
                }
                if (templateId == t.templateId) {
                    bean = t;
                    break;
                }
            }
        }
        return bean;
    }

    /**
     * Creates the round lazily and stores it in the helper, so later calls return the same round
     * until it is cleared.
     */
    @Override
    public EditRound<RoundTemplateInfo> createRound(int editId) {
        EditRound<RoundTemplateInfo> round = activity.getTemplateHelper().editRound;
        if (round == null) {
            round = new EditRound<>(editId);
            round.editInfo = new RoundTemplateInfo(round.id);
            activity.getTemplateHelper().editRound = round;
        }
        return round;
    }

    /**
     * The step has no image of its own, and its hasTemplate flag follows whether the helper
     * currently holds a template.
     */
    @Override
    public RoundStep<RoundTemplateInfo> buildRoundStep() {
        EditRound<RoundTemplateInfo> round = getCurrentRound(false);
        EditRound<RoundTemplateInfo> newRound = round != null ? round.instanceCopy() : round;
        return new RoundStep<>(getFuncType(), newRound, null, activity.getTemplateHelper().hasTemplate());
    }

    @Override
    public void onSelectRound(int roundId) {
        // Selecting a round loads a copy of the activity's stored TEMPLATE-type round, or clears
        // the live round when none exists.
        RoundStep<RoundTemplateInfo> originStep = activity.getRoundStep(getFuncType());
        if (originStep != null && originStep.round != null) {
            activity.getTemplateHelper().editRound = originStep.round.instanceCopy();
        } else {
            activity.getTemplateHelper().editRound = null;
        }
    }

    /**
     * Also reports the pro state to the activity as a side effect; the result is true only when
     * the current template is a pro bean.
     */
    @Override
    public boolean isPreviewing() {
        EditRound<RoundTemplateInfo> round = activity.getTemplateHelper().editRound;
        boolean submitted = round != null && round.editInfo.getTemplateBean() != null && round.editInfo.getTemplateBean().proBean();
        activity.updateProState(72, submitted);
        return submitted;
    }

    @Override
    public boolean isDestroyed() {
        // Blocks leaving while template image slots are empty. e.g. 2 empty slots show the "select
        // more images" tip formatted with 2, offset by −100 dp, for 700 ms, and true is returned.
        RoundTemplateInfo roundTemplateInfo = getTemplateInfo(false);
        if (roundTemplateInfo != null) {
            int emptyCount = roundTemplateInfo.getEmptyEditImageCount();
            if (emptyCount > 0) {
                activity.showTip(activity.getString(R.string.text_select_more_image_apply_template, Integer.valueOf(emptyCount)), -ScreenUtils.dpToPx(100.0F), 700L);
                return true;
            }
        }
        return super.isDestroyed();
    }

    /**
     * With create true a missing round is built through createRound; with false the result is null
     * when no round exists.
     */
    public final RoundTemplateInfo getTemplateInfo(boolean create) {
        EditRound<RoundTemplateInfo> round = getCurrentRound(create);
        return round == null ? null : round.editInfo;
    }

    @Override
    public EditRound<RoundTemplateInfo> getCurrentRound(boolean modify) {
        EditRound<RoundTemplateInfo> round = activity.getTemplateHelper().editRound;
        // Only modify=true creates a round; read-only callers get null when none exists.
        return round == null && modify ? createRound(getEditId()) : round;
    }

    @Override
    public void onTouch(MotionEvent event) {
        super.onTouch(event);
        // Touches are also forwarded so the helper can toggle its bar.
        activity.getTemplateHelper().onMotionToggleBar(event);
    }
}
