/*
 * Drives a cartoon-style AI filter for the edited photo: picking an item in a horizontal list
 * either reuses a result file already downloaded for that item or runs a chain of server steps.
 * The chain checks server state, uploads an inverted copy of a downscaled source image, submits a
 * task, polls it every 5 seconds on a HandlerThread, downloads the result and decodes it off the
 * main thread. The decoded bitmap is set as the editor layer. pendingPosition works as a task
 * token: callbacks carry the position they were started for, and isTaskValid drops any whose
 * position no longer matches. Applied items are stored in RoundPool rounds, and FuncStep snapshots
 * are pushed on stepStack for undo and redo. The source bitmap is captured from the editor's post
 * pass in onShow and released in restoreVisibility.
 */
package app.image.edit.panel;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.util.Size;
import android.view.MotionEvent;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import androidx.recyclerview.widget.SimpleItemAnimator;

import com.cherisher.face.beauty.editor.R;
import com.weltetec.xt.activity.image.ImageEditActivity;
import com.weltetec.xt.bean.CartoonBean;
import com.weltetec.xt.bean.CartoonGroup;
import com.weltetec.xt.detect.DetectData;
import com.weltetec.xt.enums.Tutorials;
import com.weltetec.xt.model.EditStep;
import com.weltetec.xt.model.FuncType;
import com.weltetec.xt.model.image.EditRound;
import com.weltetec.xt.model.image.FuncStep;
import com.weltetec.xt.model.image.RoundCartoonInfo;
import com.weltetec.xt.model.image.RoundPool;
import com.weltetec.xt.model.image.RoundStep;
import com.weltetec.xt.server.response.TaskResponse.AIAvatarTaskResponse;
import com.weltetec.xt.server.response.TaskResponse.AIAvatarTaskResultResponse;
import com.weltetec.xt.server.response.TaskResponse.ApiStateResponse;
import com.weltetec.xt.util.BitmapUtil;
import com.weltetec.xt.util.http.resposeBean.ResponseBase;
import com.weltetec.xt.util.http.resposeBean.ResponseBean;
import com.weltetec.xt.view.SmartLinearLayoutManager;

import app.beauty.menu.EditOverlay;
import app.config.CartoonConfig;
import app.billing.VipManager;
import app.billing.CartoonManager;
import app.billing.EventReporter;
import app.util.ThreadUtils;
import app.util.GeometryUtil;
import app.util.FileCopyUtil;
import app.toast.ToastUtils;
import app.util.NetworkMonitor;
import app.edit.panel.RoundEditBase;
import app.ui.adapter.CartoonAdapter;
import app.ui.adapter.SelectableAdapter;
import app.prefs.TemporaryStore;
import app.ui.binding.CartoonListBinding;
import app.dialog.BusyTimeDialog;
import app.dialog.AiFilterDialog;
import app.filter.round.ImageDrawer;
import app.filter.round.EditBackgroundPass;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

// 卡通功能
public class CartoonEditPanel extends RoundEditBase<RoundCartoonInfo> {
    public CartoonListBinding binding;

    /**
     * Stays null until the background load finishes; loadGroupsIfNeeded uses null to mean "not
     * loaded yet".
     */
    public List<CartoonGroup> cartoonGroups;

    public CartoonAdapter listAdapter;
    /**
     * Attached to listAdapter in initRecycler.
     */
    public final SelectableAdapter.SelectionListener<CartoonBean> itemListener = new CartoonSelectListener(this);

    /**
     * File that loadSourceBitmap saved the captured source to; applyCartoon records it in the
     * round when the none item is chosen with recordRound set.
     */
    public String localPath;
    /**
     * Full-size editor output captured by loadSourceBitmap; it is the input to getZoomedBitmap and
     * is recycled in restoreVisibility.
     */
    public Bitmap sourceBitmap;
    /**
     * Cached copy of sourceBitmap scaled to fit the selected bean's zoomLimit; it is built only
     * while it is invalid.
     */
    public Bitmap zoomedBitmap;
    public String thumbPath; // 压缩到小尺寸
    /**
     * Holds the path returned by copyFileInverted and is handed to uploadImage. Once set, every
     * later request reuses it, and applyCartoon then starts the first progress stage with a delay
     * of 20 instead of 0.
     */
    public String remoteImageUrl; // zoomedBitmap取反上传
    /**
     * Set when task submission succeeds; queryTask needs it, and onDialogDismissed cancels it on
     * the server.
     */
    public String taskId;

    public AiFilterDialog loadingDialog;
    /**
     * Last progress written; the buckets up to 40, up to 60 and above 60 choose which failure or
     * cancel event is reported.
     */
    public int progressValue;
    public BusyTimeDialog busyDialog;
    /**
     * Index of the latest selection; every async callback compares its own position against it
     * through isTaskValid.
     */
    public int pendingPosition;
    public CartoonBean selectedBean;
    /**
     * Copied from the isVip argument of selectCartoon; when true, applied items are written into
     * the round and pushed as an undo step.
     */
    public boolean recordRound;
    /**
     * Becomes true once a result is being applied, so closing the dialog after that point is not
     * treated as a cancellation.
     */
    public boolean inProgress = false;

    /**
     * Created on the first scheduled poll and quit in restoreVisibility; the messages sent to
     * taskHandler use the selection position as their what value.
     */
    public HandlerThread queryThread;
    public Handler taskHandler;
    /**
     * Runs on queryThread and forwards message.what, the position, to queryTask.
     */
    public final Handler.Callback queryCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            onQueryTick(CartoonEditPanel.this, msg.what);
            return false;
        }
    };

    /**
     * Cleared in onShow and before each network request; the first result applied afterwards
     * reports the event and shows the overlay once.
     */
    public boolean historyRecorded = false;
    /**
     * Runs on the UI thread after a background decode, so the token is checked again here. With
     * the dialog open, the apply step goes to runWhenReady instead of running straight away.
     */
    private void showResult(int position, String localFile, Bitmap bitmap) {
        if (!isTaskValid(position) || isInactive() || selectedBean == null) {
            return;
        }
        setProgress(100);
        Runnable consumption = () -> applyCartoonResult(position, localFile, bitmap);
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.runWhenReady(consumption);
        } else {
            consumption.run();
        }
    }

    /**
     * Runs on a background thread from loadFileAsync; if decoding fails it returns with no UI
     * change.
     */
    private void loadAndShowResult(String localFile, int position) {
        Bitmap bitmap = BitmapUtil.decodeFileBitmap(localFile);
        if (!BitmapUtil.isBitmapValid(bitmap)) {
            return;
        }
        ThreadUtils.runOnUiThread(() -> showResult(position, localFile, bitmap));
    }

    /**
     * Network callbacks can arrive on any thread, so only the log happens here and the handling is
     * moved to the UI thread.
     */
    public final void handleError(int position, int errorCode) {
        Log.e("EditCartoonPanel", "handleError: 错误码 " + errorCode);
        ThreadUtils.runOnUiThread(() -> handleApiError(position, errorCode));
    }

    /**
     * Stale positions are ignored. For example, a failure at progressValue 45 reports
     * reportFailMid. Having no network takes priority over the error code.
     */
    private void handleApiError(int position, int errorCode) {
        if (!isTaskValid(position)) {
            return;
        }
        if (progressValue <= 40) {
            EventReporter.reportFailEarly();
        } else if (progressValue <= 60) {
            EventReporter.reportFailMid();
        } else {
            EventReporter.reportFailLate();
        }
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
        if (!NetworkMonitor.isNetworkAvailable()) {
            EventReporter.reportNetError();
            ToastUtils.showText(getString(R.string.net_error));
            return;
        }
        // The server-busy code records the current time under KEY_BUSY_TIME and shows the busy
        // dialog instead of the generic toast.
        if (errorCode == ResponseBase.AI_FILTER_UNUSABLE.getResultCode()) {
            EventReporter.reportServerBusy();
            TemporaryStore.writeLong("KEY_BUSY_TIME", System.currentTimeMillis());
            showBusyDialog();
            return;
        }
        EventReporter.reportUnknownError();
        ToastUtils.showText(getString(R.string.unknown_error));
    }

    /**
     * The field is updated on the caller's thread straight away; the dialog text changes only on
     * the main thread and only while the activity is valid.
     */
    public final void setProgress(int progress) {
        this.progressValue = progress;
        Runnable consumption = () -> updateDialogProgress(progress);
        if (ThreadUtils.isMainThread()) {
            consumption.run();
        } else {
            ThreadUtils.runOnUiThread(() -> runIfNotDestroyed(consumption));
        }
    }

    public final void setProgressRange(int begin, int end) {
        updateProgressRange(begin, end, 0);
    }

    /**
     * progressValue takes begin, not end. For example, begin 41 reports uploading, begin 61
     * reports processing, and begin 0 reports neither.
     */
    public final void updateProgressRange(int begin, int end, int delay) {
        this.progressValue = begin;
        if (40 <= progressValue && progressValue < 60) {
            EventReporter.reportUploading();
        }
        if (60 <= progressValue && progressValue < 99) {
            EventReporter.reportProcessing();
        }
        Runnable consumption = () -> updateTaskProgress(delay, begin, end);
        if (ThreadUtils.isMainThread()) {
            consumption.run();
        } else {
            // Calls made off the main thread are posted and guarded by the same activity-validity
            // check as setProgress.
            ThreadUtils.runOnUiThread(() -> runIfNotDestroyedDelayed(consumption));
        }
    }

    /**
     * Creates the dialog once and registers the dismiss listener only then; the cover of
     * selectedBean is refreshed every time it is shown.
     */
    public final void showLoading2(boolean show) {
        if (loadingDialog == null) {
            loadingDialog = new AiFilterDialog(activity);
            loadingDialog.setDismissListener(() -> onDialogDismissed());
        }
        if (show) {
            if (selectedBean != null) {
                String imageUrl = CartoonConfig.getCartoonCoverUrl(selectedBean);
                loadingDialog.setImageUrl(imageUrl);
            }
            loadingDialog.show();
        } else {
            loadingDialog.dismiss();
        }
    }

    private void onDialogDismissed() {
        // Before a result is being applied, closing the dialog counts as a cancel. Resetting
        // pendingPosition to 0 makes callbacks carrying another position fail isTaskValid, and a
        // known taskId is cancelled on the server.
        if (!inProgress) {
            pendingPosition = 0;
            if (!TextUtils.isEmpty(taskId)) {
                CartoonManager.cancelTask(taskId, null);
            }
            if (progressValue <= 40){
                EventReporter.reportCancelEarly();
            } else if (progressValue <= 60){
                EventReporter.reportCancelMid();
            } else {
                EventReporter.reportCancelLate();
            }
        }
    }

    /**
     * Created lazily and reused on later busy errors.
     */
    public final void showBusyDialog() {
        if (busyDialog == null) {
            busyDialog = new BusyTimeDialog(activity);
        }
        busyDialog.show();
    }

    /**
     * Does nothing if the loading dialog was never created.
     */
    private void updateDialogProgress(int progress) {
        if (loadingDialog == null) {
            return;
        }
        loadingDialog.updateProgressText(progress);
    }

    /**
     * A delay of 0 resets the dialog's delay; any other value is set before the animation from
     * begin to end starts, e.g. (20, 0, 39) when an upload file already exists.
     */
    private void updateTaskProgress(int delay, int begin, int end) {
        if (loadingDialog == null) {
            return;
        }
        if (delay == 0) {
            loadingDialog.resetDelay();
        } else {
            loadingDialog.setDelay(delay);
        }
        loadingDialog.startProgress(begin, end);
    }

    /**
     * 检查状态，（防止中途修改）
     */
    private void runIfNotDestroyed(Runnable runnable) {
        if (isActivityInvalid()) {
            return;
        }
        runnable.run();
    }

    /**
     * Same guard as runIfNotDestroyed; used for the progress-range updates posted from background
     * threads.
     */
    private void runIfNotDestroyedDelayed(Runnable runnable) {
        if (isActivityInvalid()) {
            return;
        }
        runnable.run();
    }

    /**
     * True only for the most recent selection while the panel is active. For example, tapping item
     * 3 and then item 5 sets pendingPosition to 5, so item 3's late upload or download callbacks
     * return early.
     */
    public final boolean isTaskValid(int position) {
        return pendingPosition == position && !isInactive();
    }

    public CartoonEditPanel(ImageEditActivity activity) {
        // The base class receives the FACE info type.
        super(activity, DetectData.InfoType.FACE);
    }

    @Override
    public Tutorials getTutorial() {
        return null;
    }

    @Override
    public int getFuncType() {
        return FuncType.CARTOON;
    }

    @Override
    public int getLayoutId() {
        return R.id.stub_cartoon_panel;
    }

    @Override
    public void initEditView() {
        // Sets the layer index to -1, the same value onTouch uses while a finger is down;
        // applyEffectId later sets it back to the edit id.
        if (imageEditor != null) {
            imageEditor.getLayerFilter().setLayerIndexLater(-1);
        }
    }

    @Override
    public void onViewCreated() {
        super.onViewCreated();
        // The adapter must exist before loading starts, because fillCartoonList calls
        // listAdapter.setData when the background load returns.
        binding = CartoonListBinding.bind(getContentView());
        initRecycler();

        loadGroupsIfNeeded();
    }

    @Override
    public void onShow() {
        // Order matters here: temp results are cleared, source capture begins, the layer shows
        // this edit id, and an initial step is pushed so that the first undo has a base state.
        super.onShow();
        historyRecorded = false;
        CartoonManager.clearTempFiles();
        initEditor();
        applyEffectId();
        pushFuncStep();
        refreshUndoButtons();
        refreshUi();
    }

    @Override
    public void onHide() {
        // Hiding the panel moves the list highlight back to position 0.
        resetSelection();
    }

    public final void loadGroupsIfNeeded() {
        if (cartoonGroups != null) {
            return;
        }
        ThreadUtils.runOnBackground(() -> loadGroups());
    }

    /**
     * Runs on a background thread; the field is assigned before the UI-thread fill reads it.
     */
    private void loadGroups() {
        cartoonGroups = CartoonConfig.loadCartoonGroups();
        ThreadUtils.runOnUiThread(() -> fillCartoonList());
    }

    /**
     * Flattens every group into one list, skipping null groups and groups without beans.
     */
    private void fillCartoonList() {
        if (isActivityInvalid()) {
            return;
        }
        List<CartoonBean> beans = new ArrayList<>();
        for (CartoonGroup group : cartoonGroups) {
            if (group == null || group.cartoonBeans == null) {
                continue;
            }
            beans.addAll(group.cartoonBeans);
        }
        listAdapter.setData(beans);
        resetSelection();
    }

    @Override
    public void onEditStart() {
        // Starting or finishing an edit empties the panel's undo and redo history.
        stepStack.clear();
        refreshUi();
    }

    @Override
    public void onEditFinish() {
        stepStack.clear();
        refreshUi();
        List<CartoonBean> list = getCartoonBeans();
        for (CartoonBean bean : list) {
            if (bean == null || TextUtils.isEmpty(bean.name)) {
                continue;
            }
            EventReporter.reportCartoonFilterUse(bean.name);
        }
    }

    @Override
    public void onRootReady() {
        if (listAdapter != null) {
            listAdapter.notifyDataSetChanged();
            refreshUi();
        }
    }

    public final void initRecycler() {
        LinearLayoutManager layoutManager = new SmartLinearLayoutManager(activity);
        layoutManager.setOrientation(RecyclerView.HORIZONTAL);
        binding.rvCartoon.setLayoutManager(layoutManager);
        // Turning off change animations makes selection changes rebind items without the default
        // cross-fade.
        if (binding.rvCartoon.getItemAnimator() instanceof SimpleItemAnimator) {
            ((SimpleItemAnimator) binding.rvCartoon.getItemAnimator()).setSupportsChangeAnimations(false);
        }
        listAdapter = new CartoonAdapter();
        listAdapter.setCenterAlign(true);
        listAdapter.setEdgePadding(12);
        listAdapter.setListener(itemListener);
        binding.rvCartoon.setAdapter(listAdapter);
    }

    public final void initEditor() {
        // The loading state set here is cleared in applyLoadedSource, or in clearBusy if the panel
        // became inactive.
        showLoading(true);
        imageEditor.postToThread(() -> loadSourceBitmap());
    }

    @Override
    public void onStepApplied(EditStep step) {
        if (!isViewVisible()) {
            if (step == null || step.editType == FuncType.CARTOON) {
                restoreStep((RoundStep) step);
                refreshUi();
            }
            return;
        }
        applyStep(stepStack.next());
        refreshUndoButtons();
        refreshUi();
        refreshCurrentCartoon();
    }

    @Override
    public void onStepReplaced(EditStep step, EditStep prevStep) {
        if (!isViewVisible()) {
            if (step == null || step.editType == FuncType.CARTOON) {
                undoStep((RoundStep) step, (RoundStep) prevStep);
                refreshUi();
            }
            return;
        }
        applyStep(stepStack.prev());
        refreshUndoButtons();
        refreshUi();
        refreshCurrentCartoon();
    }

    /**
     * A null step or a step without a round removes this edit's round. Otherwise the step's round
     * is added if none is current, or updated in place when the ids match; a round with a
     * different id is left alone.
     */
    public final void applyStep(FuncStep<RoundCartoonInfo> roundStep) {
        if (roundStep == null || roundStep.round == null) {
            RoundPool.getInstance().deleteCartoonRound(getEditId());
            clearCurrentRound();
        } else {
            EditRound<RoundCartoonInfo> currEditRound = getCurrentRound(false);
            if (currEditRound == null) {
                addRound(roundStep.round);
            } else if (currEditRound.id == roundStep.round.id) {
                replaceRound(roundStep.round);
            }
        }
        requestRender();
    }

    @Override
    public EditRound<RoundCartoonInfo> createRound(int editId) {
        EditRound<RoundCartoonInfo> editRound = new EditRound<>(editId);
        editRound.editInfo = new RoundCartoonInfo(editId);
        RoundPool.getInstance().addCartoonRound(editRound);
        return editRound;
    }

    @Override
    public void onSelectRound(int editId) {
        RoundPool.getInstance().deleteCartoonRound(editId);
    }

    /**
     * The pool receives the result of instanceCopy rather than the step's own round object; it
     * becomes the current editRound only while the panel is visible.
     */
    public final void addRound(EditRound<RoundCartoonInfo> editRound) {
        EditRound<RoundCartoonInfo> newEditRound = editRound.instanceCopy();
        RoundPool.getInstance().addCartoonRound(newEditRound);
        if(isViewVisible()) {
            this.editRound = newEditRound;
        }
    }

    public final void replaceRound(EditRound<RoundCartoonInfo> editRound) {
        // Only the editInfo of the round already in the pool is updated; the pool entry itself is
        // not replaced.
        EditRound<RoundCartoonInfo> originRound = RoundPool.getInstance().findCartoonRound(editRound.id);
        originRound.editInfo.updateCartoonInfo(editRound.editInfo);
    }

    public final void selectDefault() {
        listAdapter.callSelectPosition(0);
        refreshUi();
    }

    /**
     * Returns true when handled at once (the none item, or a cached result file) and false when
     * blocked or when a network request has started. For the none item, the layer is disabled and,
     * with recordRound, the choice is stored as a step.
     */
    public final boolean applyCartoon(int position, CartoonBean cartoonBean) {
        if (cartoonBean != null && !TextUtils.isEmpty(cartoonBean.name)) {
            EventReporter.reportCartoonFilterClick(cartoonBean.name);
        }
        if (cartoonBean == null || cartoonBean.noneBean()) {
            imageEditor.getLayerFilter().setEnabledLater(false);
            if (recordRound) {
                updateCartoonInfo2(cartoonBean, localPath);
                pushFuncStep();
            }
            refreshUi();
            return true;
        }

        // The busy check comes before the cache lookup, so a busy server also blocks showing
        // cached results.
        if (BusyTimeDialog.isBusy()) {
            showBusyDialog();
            return false;
        } else {
            inProgress = false;
        }

        // Uses the same directory and file name that downloadResult saves to, so an item fetched
        // once can be shown again without network.
        String filename = CartoonManager.getResultDir() + CartoonManager.getResultFileName(cartoonBean);
        File outFile = new File(filename);
        if (outFile.exists()) {
            loadFileAsync(position, filename);
            return true;
        }

        if (!NetworkMonitor.isNetworkAvailable()) {
            EventReporter.reportNetError();
            ToastUtils.showText(getString(R.string.net_error));
            return false;
        }

        historyRecorded = false;
        showLoading2(true);
        // When no upload file exists yet the first stage animates with delay 0; when one is
        // reused, with delay 20.
        if (TextUtils.isEmpty(remoteImageUrl)){
            setProgressRange(0, 39);
        } else {
            updateProgressRange(0, 39, 20);
        }
        // Runs on the calling thread and may scale and save bitmaps, before any server call is
        // made.
        String uploadFile = getRemoteImage(cartoonBean);
        checkApiState(position,() -> uploadAndCommit(uploadFile, position, cartoonBean));
        return false;
    }

    private void uploadAndCommit(String uploadFile, int position, CartoonBean cartoonBean) {
        uploadImage(uploadFile, position, cartoonBean);
    }

    /**
     * A disabled free channel is handled like the server-busy error code. A failed state query
     * goes straight to handleError, which does its own token check.
     */
    public final void checkApiState(int position, Runnable runnable) {
        Log.e("EditCartoonPanel", "checkQueryApiState: 开始查询api状态");
        CartoonManager.fetchServerState(new CartoonManager.ResultCallback<ApiStateResponse>() {
            @Override
            public void onSuccess(ApiStateResponse object) {
                Log.e("EditCartoonPanel", "checkQueryApiState: 状态查询成功" + object.freeChannelDisabled);
                if (!isCurrentTask(CartoonEditPanel.this, position)) {
                    return;
                }
                if (object.freeChannelDisabled){
                    reportError(CartoonEditPanel.this, position, ResponseBase.AI_FILTER_UNUSABLE.getResultCode());
                } else {
                    runnable.run();
                }
            }

            @Override
            public void onError(int code) {
                reportError(CartoonEditPanel.this, position, code);
            }
        });
    }

    /**
     * Only the first call builds the file: a thumbnail, then an inverted copy in the negate
     * directory. Later calls return the cached path whatever bean is passed.
     */
    public final String getRemoteImage(CartoonBean bean) {
        if (!TextUtils.isEmpty(remoteImageUrl)) {
            return remoteImageUrl;
        }
        String originPath = getThumbPath(bean);
        remoteImageUrl = FileCopyUtil.copyFileInverted(originPath, CartoonManager.getNegateDir());
        return remoteImageUrl;
    }

    /**
     * The zoom limit of the bean given on the first call decides the thumbnail size, which is then
     * reused for every later bean.
     */
    public final String getThumbPath(CartoonBean bean) {
        if (!TextUtils.isEmpty(thumbPath)) {
            return thumbPath;
        }
        if (!BitmapUtil.isBitmapValid(zoomedBitmap)) {
            zoomedBitmap = getZoomedBitmap(bean);
        }
        thumbPath = CartoonManager.getOriginPath();
        BitmapUtil.saveBitmap(zoomedBitmap, thumbPath);
        return thumbPath;
    }

    public final Bitmap getZoomedBitmap(CartoonBean bean) {
        // A bean without a positive zoomLimit uses the unscaled source.
        if (bean == null || bean.zoomLimit <= 0) {
            return sourceBitmap;
        }
        if (!BitmapUtil.isBitmapValid(sourceBitmap)) {
            return null;
        }
        if (BitmapUtil.isBitmapValid(zoomedBitmap)) {
            return zoomedBitmap;
        }
        int limit = bean.zoomLimit;
        int width = sourceBitmap.getWidth();
        int height = sourceBitmap.getHeight();
        // The aspect passed is width divided by height, e.g. 1.333f for a 4000x3000 source.
        Rect rect = GeometryUtil.fitToAspectRect(limit, limit, width * 1.0f / height);

        Rect src = new Rect(0, 0, width, height);
        Rect dst = new Rect(0, 0, rect.width(), rect.height());
        zoomedBitmap = Bitmap.createBitmap(rect.width(), rect.height(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(zoomedBitmap);
        // Draws the whole source into the smaller target rectangle, which scales it in a single
        // pass.
        canvas.drawBitmap(sourceBitmap, src, dst, null);

        String filename = CartoonManager.getOriginPath();
        BitmapUtil.saveBitmap(zoomedBitmap,filename);
        return zoomedBitmap;
    }

    /**
     * 1. 添加素材
     * 2. 应用效果
     * 3. 记录图片的初始状态，显示蒙版，以及下一步之后的撤销重做记录
     */
    private void applyCartoonResult(int position, String localFile, Bitmap bitmap) {
        // From here on, closing the dialog no longer cancels the task.
        inProgress = true;
        if (!historyRecorded) {
            EventReporter.reportFirstResult();
            EditOverlay.showOverlay(activity);
            historyRecorded = true;
        }

        // The list highlight moves only when a result is actually applied.
        listAdapter.changeSelectPosition(position);
        if (recordRound) {
            updateCartoonInfo2(selectedBean, localFile);
            pushFuncStep();
        }
        // Enables the layer, then gives it the decoded result bitmap.
        imageEditor.getLayerFilter().setEnabledLater(true);
        imageEditor.getLayerFilter().setLayerBitmapLater(bitmap);

        refreshUi();
    }

    public final void uploadImage(String filename, int position, CartoonBean cartoonBean) {
        Log.e("EditCartoonPanel", "uploadImage: 开始上传图片");
        CartoonManager.uploadImage2(filename, new CartoonManager.ResultCallback<String>() {
            @Override
            public void onSuccess(String object) {
                Log.e("EditCartoonPanel", "uploadImage: 图片上传成功 " + object);
                // Progress moves to 40 even when the token check below rejects the callback.
                setProgressValue(CartoonEditPanel.this, 40);
                if (!isCurrentTask(CartoonEditPanel.this, position)) {
                    return;
                }
                onUploaded(CartoonEditPanel.this, object, position, cartoonBean);
            }

            @Override
            public void onError(int code) {
                reportError(CartoonEditPanel.this, position, code);
            }
        });
    }

    public final void commitTask(String objectName, int position, CartoonBean cartoonBean) {
        Log.e("EditCartoonPanel", "commitTask: 开始提交任务");
        // The submit stage animates from 41 to 59; the bean's type and bgType are sent along with
        // the uploaded object name.
        setProgressRange(41, 59);
        CartoonManager.submitTask(objectName, cartoonBean.type, cartoonBean.bgType, new CartoonManager.ResultCallback<AIAvatarTaskResponse>() {
            @Override
            public void onSuccess(AIAvatarTaskResponse object) {
                // 跳转到主线程
                ThreadUtils.runOnUiThread(() -> {
                    if (!isCurrentTask(CartoonEditPanel.this, position)) {
                        return;
                    }
                    Log.e("EditCartoonPanel", "commitTask: 任务提交成功 " + object.taskId);
                    setTaskId(CartoonEditPanel.this, object.taskId);
                    scheduleQuery(CartoonEditPanel.this, position);
                });
            }

            @Override
            public void onError(int code) {
                reportError(CartoonEditPanel.this, position, code);
            }
        });
    }

    /**
     * The poll thread is started lazily on the first call. Each poll is a message whose what is
     * the position, delivered 5000 ms later to queryCallback.
     */
    public final void scheduleTaskQuery(int position) {
        if (queryThread == null) {
            queryThread = new HandlerThread("TaskQuery");
            queryThread.start();
            taskHandler = new Handler(queryThread.getLooper(), queryCallback);
        }
        if (!isCurrentTask(CartoonEditPanel.this, position)) {
            taskHandler.removeMessages(position);
        }
        taskHandler.sendMessageDelayed(taskHandler.obtainMessage(position), 5000);
    }

    /**
     * Runs on queryThread. Without a current token or a task id, nothing is requested.
     */
    public final void queryTask(int position) {
        if (!isTaskValid(position) || TextUtils.isEmpty(taskId)) {
            return;
        }
        Log.e("EditCartoonPanel", "queryTask: 开始查询结果");
        CartoonManager.fetchTaskResult(taskId, new CartoonManager.ResultCallback<AIAvatarTaskResultResponse>() {
            @Override
            public void onSuccess(AIAvatarTaskResultResponse object) {
                if (!isCurrentTask(CartoonEditPanel.this, position)) {
                    return;
                }
                // The results map is looked up by taskId; a missing entry is reported with error
                // code -1.
                ResponseBean response = object.results.get(getTaskId(CartoonEditPanel.this));
                if (response == null) {
                    reportError(CartoonEditPanel.this, position, -1);
                    return;
                }
                if (response.isSuccessful()) {
                    Log.e("EditCartoonPanel", "queryTask: 处理成功 " + response.getData());
                    setProgressValue(CartoonEditPanel.this, 60);
                    onTaskDone(CartoonEditPanel.this, position, response.getData());
                    return;
                }
                // An unfinished task is polled again after another 5000 ms with the same position,
                // so polls keep going every 5 seconds until success, another code or an error.
                if (response.getResultCode() == ResponseBase.NOT_COMPLETE.getResultCode()) {
                    getQueryHandler(CartoonEditPanel.this).sendMessageDelayed(getQueryHandler(CartoonEditPanel.this).obtainMessage(position), 5000);
                    return;
                }
                reportError(CartoonEditPanel.this, position, response.getResultCode());
            }

            @Override
            public void onError(int code) {
                reportError(CartoonEditPanel.this, position, code);
            }
        });
    }

    /**
     * The result URL comes from the task response data; the download runs as the 61 to 99 progress
     * stage.
     */
    public final void downloadResult(int position, String resultUrl) {
        if (TextUtils.isEmpty(resultUrl) || selectedBean == null) {
            return;
        }
        Log.e("EditCartoonPanel", "onSucceed: 开始下载结果");
        setProgressRange(61,99);
        CartoonManager.downloadFile(resultUrl, CartoonManager.getResultDir(), CartoonManager.getResultFileName(selectedBean), new CartoonManager.ResultCallback<String>() {
            @Override
            public void onSuccess(String localFile) {
                Log.e("EditCartoonPanel", "onSucceed: 下载成功");
                onDownloaded(CartoonEditPanel.this, position, localFile);
            }

            @Override
            public void onError(int code) {
                reportError(CartoonEditPanel.this, position, code);
            }
        });
    }

    /**
     * Shared by cache hits and downloads: checks the token, path and selection, then decodes on a
     * background thread.
     */
    public final void loadFileAsync(int position, String localFile) {
        if (!isTaskValid(position) || TextUtils.isEmpty(localFile) || selectedBean == null) {
            return;
        }
        ThreadUtils.runOnBackground(() -> loadAndShowResult(localFile, position));
    }

    /**
     * Points the layer at this panel's edit id; onTouch and initEditView set it to -1 temporarily.
     */
    public final void applyEffectId() {
        imageEditor.getLayerFilter().setLayerIndexLater(getEditId());
    }

    @Override
    public void restoreVisibility() {
        super.restoreVisibility();
        localPath = null;
        BitmapUtil.recycleBitmap(sourceBitmap);
        sourceBitmap = null;
        thumbPath = null;
        BitmapUtil.recycleBitmap(zoomedBitmap);
        zoomedBitmap = null;
        remoteImageUrl = null;
        if (queryThread != null) {
            queryThread.quit();
            queryThread = null;
            taskHandler = null;
        }
        inProgress = false;
        EditOverlay.removeOverlay(activity);

        applyEffectId();
        refreshUi();
        imageEditor.postToThread(() -> releaseRender());
    }

    private void releaseRender() {
        imageEditor.getLayerFilter().scheduleRelease();
    }

    @Override
    public boolean isPreviewing() {
        if (VipManager.getInstance().isFeatureOpen()) {
            return false;
        }
        List<CartoonBean> beans = getCartoonBeans();
        for (CartoonBean bean : beans) {
            if (bean != null && bean.proBean()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Used while hidden: re-adds the step's round (via instanceCopy) to the pool and restarts
     * identification on the step's image, when present.
     */
    public final void restoreStep(RoundStep step) {
        if (step == null) {
            return;
        }
        if (step.round != null) {
            EditRound<RoundCartoonInfo> editRound = step.castEditRound();
            RoundPool.getInstance().addCartoonRound(editRound.instanceCopy());
        }
        if (step.roundImage != null) {
            startIdentify(step.roundImage.path);
        }
    }

    /**
     * Identifies the previous step's image if there is one, else refreshes the editor. A null step
     * clears every cartoon round; otherwise only this step's round is removed.
     */
    public final void undoStep(RoundStep step, RoundStep prevStep) {
        if (prevStep != null && prevStep.roundImage != null) {
            startIdentify(prevStep.roundImage.path);
        } else {
            imageEditor.refresh();
        }
        if (step == null) {
            RoundPool.getInstance().clearCartoonRound();
            return;
        }
        if (step.round != null) {
            RoundPool.getInstance().deleteCartoonRound(step.round.id);
        }
    }

    @Override
    public void onTouch(MotionEvent event) {
        if (imageEditor == null) {
            return;
        }
        // Holding a finger down sets the layer index to -1, and lifting it restores the edit id;
        // other actions leave it unchanged.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            imageEditor.getLayerFilter().setLayerIndexLater(-1);
        } else if (event.getAction() == MotionEvent.ACTION_UP){
            imageEditor.getLayerFilter().setLayerIndexLater(getEditId());
        }
    }

    @Override
    public void onAfterSave() {
        List<CartoonBean> list = getCartoonBeans();
        boolean use = false;
        for (CartoonBean bean : list) {
            if (bean != null && !bean.noneBean()) {
                use = true;
                break;
            }
        }
        if (use) {
            EventReporter.reportCartoonFilterUse2();
        }
    }

    /**
     * One entry per pool round with a bean, in pool order; duplicates and the none item can
     * appear.
     */
    public final List<CartoonBean> getCartoonBeans() {
        List<CartoonBean> list = new ArrayList<>();
        List<EditRound<RoundCartoonInfo>> editRoundList = RoundPool.getInstance().getCartoonEditRoundList();
        for (EditRound<RoundCartoonInfo> roundCartoonInfoEditRound : editRoundList) {
            RoundCartoonInfo editInfo = roundCartoonInfoEditRound.editInfo;
            if (editInfo != null && editInfo.cartoonBean != null) {
                list.add(editInfo.cartoonBean);
            }
        }
        return list;
    }

    public final void refreshUi() {
        activity.updateProState(45, isPreviewing());
    }

    public final void refreshUndoButtons() {
        activity.updateUndoRedo(stepStack.hasPrev(), stepStack.hasNext());
    }

    /**
     * Falls back to position 0 when there is no round info, no selected bean, or no bean in the
     * round.
     */
    public final void refreshCurrentCartoon() {
        RoundCartoonInfo roundInfo = getCartoonInfo(false);
        if (roundInfo == null || selectedBean == null) {
            selectDefault();
        } else if (roundInfo.cartoonBean == null) {
            selectDefault();
        } else {
            listAdapter.selectBean(roundInfo.cartoonBean);
        }
        requestRender();
    }

    /**
     * The write path, updateCartoonInfo2, passes true; the read paths pass false.
     */
    public final RoundCartoonInfo getCartoonInfo(boolean add) {
        EditRound<RoundCartoonInfo> editRound = getCurrentRound(add);
        if (editRound == null) {
            return null;
        }
        return editRound.editInfo;
    }

    public final void updateCartoonInfo2(CartoonBean cartoonBean, String localFile) {
        // A null round info means nothing is updated and no render is requested.
        RoundCartoonInfo roundInfo = getCartoonInfo(true);
        if (roundInfo != null) {
            roundInfo.updateCartoonInfo(cartoonBean, localFile);
            requestRender();
        }
    }

    public final void pushFuncStep() {
        // Snapshots this edit's round with instanceCopy, or pushes a null round when none exists,
        // which applyStep later treats as removing the round.
        EditRound<RoundCartoonInfo> currentRound = RoundPool.getInstance().findCartoonRound(getEditId());
        EditRound<RoundCartoonInfo> roundCopy = currentRound != null ? currentRound.instanceCopy() : null;
        FuncStep<RoundCartoonInfo> funcStep = new FuncStep<>(FuncType.CARTOON, roundCopy, 0);
        stepStack.push(funcStep);
        refreshUndoButtons();
    }

    private void loadSourceBitmap() {
        // Runs on the editor thread. The size is read before the task is queued, so applySize and
        // fitRenderSize both use the same value.
        final Size size = imageEditor.getSize();
        imageEditor.getPostPass().queueCallbackWithTask(() -> applySize(size), new EditBackgroundPass.ResultCallback() {
            @Override
            public void onBitmapReady(final Bitmap source) {
                // If the panel closed while the pass ran, the bitmap is recycled and the loading
                // state is cleared on the UI thread.
                if (isInactive()) {
                    ThreadUtils.runOnUiThread(() -> clearBusy());
                    BitmapUtil.recycleBitmap(source);
                    return;
                }

                ImageDrawer editor = getEditor(CartoonEditPanel.this);
                editor.fitRenderSize(size.getWidth(), size.getHeight());

                // The source is written to a fresh step file only if the bitmap is valid; the path
                // is still stored.
                String localPath = CartoonManager.newStepFilePath();
                if (BitmapUtil.isBitmapValid(source)) {
                    BitmapUtil.saveBitmap(source, localPath);
                }

                ThreadUtils.runOnUiThread(() -> applyLoadedSource(source, localPath));
            }

            // Checked again on the UI thread because the panel can become inactive during the hop.
            private void applyLoadedSource(Bitmap source, String path) {
                setLoadingFlag(CartoonEditPanel.this, false);
                if (isInactive()) {
                    BitmapUtil.recycleBitmap(source);
                    return;
                }

                setSourceBitmap(CartoonEditPanel.this, source);
                setLocalPath(CartoonEditPanel.this, path);
            }

            private void clearBusy() {
                setBusyFlag(CartoonEditPanel.this, false);
            }
        });
    }

    private void applySize(Size size) {
        // Queued with the capture task: sets the viewport to the captured size and pauses
        // rendering.
        imageEditor.setViewportSize(size.getWidth(), size.getHeight());
        imageEditor.pauseRender();
    }

    public final void resetSelection() {
        listAdapter.changeSelectPosition(0);
        refreshUi();
    }

    /**
     * Public entry point that forwards to selectCartoon.
     */
    public boolean selectCartoonExternal(int index, CartoonBean bean, boolean isVip) {
        return selectCartoon(index, bean, isVip);
    }

    private boolean selectCartoon(int index, CartoonBean bean, boolean isVip) {
        if (bean == null) {
            return false;
        }
        // The token is set before applyCartoon starts, so every callback of this request carries
        // index and matches until the next selection or a cancel.
        pendingPosition = index;
        this.selectedBean = bean;
        this.recordRound = isVip;
        return applyCartoon(index, bean);
    }

    /**
     * The static helpers below take the panel explicitly; the anonymous callbacks above call them
     * with CartoonEditPanel.this.
     */
    public static Bitmap setSourceBitmap(CartoonEditPanel panel, Bitmap source) {
        panel.sourceBitmap = source;
        return source;
    }

    /**
     * setBusyFlag and setLoadingFlag both forward the flag to showLoading.
     */
    public static void setBusyFlag(CartoonEditPanel panel, boolean flag) {
        panel.showLoading(flag);
    }

    public static void setLoadingFlag(CartoonEditPanel panel, boolean flag) {
        panel.showLoading(flag);
    }

    public static ImageDrawer getEditor(CartoonEditPanel panel) {
        return panel.imageEditor;
    }

    public static String setLocalPath(CartoonEditPanel panel, String path) {
        panel.localPath = path;
        return path;
    }

    public static void setProgressValue(CartoonEditPanel panel, int value) {
        panel.setProgress(value);
    }

    public static boolean isCurrentTask(CartoonEditPanel panel, int pos) {
        return panel.isTaskValid(pos);
    }

    public static void onUploaded(CartoonEditPanel panel, String objectName, int position, CartoonBean bean) {
        panel.commitTask(objectName, position, bean);
    }

    public static String getTaskId(CartoonEditPanel panel) {
        return panel.taskId;
    }

    public static Handler getQueryHandler(CartoonEditPanel panel) {
        return panel.taskHandler;
    }

    public static void reportError(CartoonEditPanel panel, int position, int errorCode) {
        panel.handleError(position, errorCode);
    }

    public static void onDownloaded(CartoonEditPanel panel, int position, String path) {
        panel.loadFileAsync(position, path);
    }

    public static String setTaskId(CartoonEditPanel panel, String taskId) {
        panel.taskId = taskId;
        return taskId;
    }

    public static void scheduleQuery(CartoonEditPanel panel, int position) {
        panel.scheduleTaskQuery(position);
    }

    public static void onTaskDone(CartoonEditPanel panel, int position, String data) {
        panel.downloadResult(position, data);
    }

    /**
     * Called on queryThread for each poll message; the message what is passed as the position.
     */
    public static void onQueryTick(CartoonEditPanel panel, int position) {
        panel.queryTask(position);
    }
}
