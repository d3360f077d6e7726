/*
 * Lets a user pick a bangs or hairline style for the selected face, sends a cropped face image to
 * a remote service and blends the returned image into the photo. A selection runs onBangsSelected,
 * which on a background thread finds landmarks, rejects tilts of 45 degrees or more, crops and
 * uploads. A fresh DownloadCallback then chains upload, commit and download, and each reply is
 * ignored once a newer callback has replaced it. The result goes through renderFace to the bangs
 * renderer. onRenderResult then stores it in the current round's per-face RoundBangsInfo and
 * pushes a history step that undo and redo replay.
 */
package com.weltetec.xt.activity.image.panel;

import android.animation.ValueAnimator;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import butterknife.BindView;

import com.cherisher.face.beauty.editor.R;
import com.weltetec.xt.activity.image.ImageEditActivity;
import com.weltetec.xt.adapter.BangsAdapter;
import app.ui.adapter.MenuAdapter5;
import com.weltetec.xt.adapter.SelectAdapter;
import com.weltetec.xt.bean.bangs.BangsBean;
import com.weltetec.xt.bean.bangs.BangsGroup;
import com.weltetec.xt.detect.DetectManager;
import com.weltetec.xt.detect.face.FaceMath;
import com.weltetec.xt.detect.util.BitmapSaver;
import app.dialog.LoadingDialog2;
import com.weltetec.xt.guide.PanelType;
import com.weltetec.xt.manager.BangsPathUtil;
import app.billing.EventReporter;
import app.billing.VipManager;
import com.weltetec.xt.manager.config.BangsRepo;
import com.weltetec.xt.model.EditStatus;
import com.weltetec.xt.model.EditStep;
import com.weltetec.xt.model.image.EditRound;
import com.weltetec.xt.model.image.FuncStep;
import com.weltetec.xt.model.image.RoundBangsInfo;
import com.weltetec.xt.model.image.RoundPool;
import com.weltetec.xt.model.image.RoundStep;
import com.weltetec.xt.render.model.face.warp.FaceWarp;
import com.weltetec.xt.util.BitmapUtil;
import app.util.FaceRectUtils;
import com.weltetec.xt.util.FileUtil;
import app.util.ScreenUtils;
import app.util.ThreadUtils;
import app.util.UriUtils;
import app.toast.ToastUtils;
import com.weltetec.xt.view.AdjustSeekBar;
import com.weltetec.xt.view.IdentifyControlView;
import com.weltetec.xt.view.SmartLinearLayoutManager;
import com.weltetec.xt.view.TipToast;
import com.prilaren.album.view.SmartRecyclerView;

import java.io.File;
import java.util.List;

/**
 * 刘海(废弃)
 */
@Deprecated
public class EditBangsPanel extends BaseEditPanel<RoundBangsInfo> {
    // 默认边框比例
    private float faceScale = 1.8f;
    /**
     * Face keypoints as interleaved x,y pairs in sourceBitmap pixels, with the y axis flipped by
     * detectFaceLandmarks. The array is allocated once as 212 floats (106 points) and set back to
     * null on the GL thread when the panel hides.
     */
    private float[] landmarks;
    /**
     * Face crop centre in the coordinates of the scaled, unrotated bitmap (cropWidth by
     * cropHeight); transformBitmap scales it up to sourceBitmap pixels.
     */
    private float[] faceCenter;
    /**
     * Face tilt in degrees from FaceMath.getRotateAngle. cropFaceBitmap turns the image by
     * -rotation to stand the face upright, and transformBitmap turns the returned image back by
     * +rotation.
     */
    private float rotation;
    /**
     * Face box in the rotated bitmap, margins included, as returned by FaceMath.getFaceRect; its
     * width sets how large the returned image is drawn.
     */
    private RectF faceRect;
    /**
     * sourceBitmap is the loaded input, currentBitmap a mutable copy replaced by each rendered
     * result, and originalBitmap a copy read back from disk that buildMaskBitmap blurs.
     */
    private Bitmap sourceBitmap;
    private Bitmap currentBitmap;
    private Bitmap originalBitmap;
    /**
     * Size of the bitmap after scaling to at most 1080 and before rotation; dividing
     * sourceBitmap's size by these converts face coordinates back to source pixels.
     */
    private int cropWidth;
    private int cropHeight;
    /**
     * Reused by cropFaceBitmap; inverseMatrix maps the face centre from rotated back to unrotated
     * coordinates.
     */
    private Matrix rotateMatrix = new Matrix();
    private Matrix inverseMatrix = new Matrix();
    /**
     * Callback of the newest request. Every callback method returns early when it is not this
     * instance, so replies from an earlier selection are dropped once createDownloadCallback has
     * replaced it.
     */
    private BangsPathUtil.DownloadCallback downloadCallback;

    @BindView
    ConstraintLayout mLlBangsPanel;
    @BindView
    ImageView multiFaceIv;
    /**
     * Horizontal tab row of style groups, fed by groupAdapter.
     */
    @BindView
    RecyclerView tabRv;
    public SelectAdapter<BangsGroup> groupAdapter;
    /**
     * Horizontal list of the styles in the current group, fed by bangsAdapter.
     */
    @BindView
    SmartRecyclerView mRvBangs;
    /**
     * Label and slider for the slit amount, shown or hidden by updateSlitVisibility; the slider
     * value is stored per face in progressMap.
     */
    @BindView
    TextView mTvSlit;
    @BindView
    AdjustSeekBar mSbSlit;
    private BangsAdapter bangsAdapter;

    /**
     * Filled on a background thread by loadBangsGroups; restoreSelectedBangs reads its first entry
     * when no style is stored for the face.
     */
    private List<BangsGroup> groups;
    private SmartLinearLayoutManager tabLayoutManager;
    private SmartLinearLayoutManager bangsLayoutManager;
    /**
     * Style last named by updateBangsTip, compared with the next one to detect a switch between
     * groups.
     */
    private BangsBean prevBang;
    private BangsBean selectedBang;
    private BangsGroup currentGroup;
    // 刘海和发际线该提示
    private boolean sameTimeTipShown;
    // 应用了初始效果
    private boolean initialApplied;
    // 初始数据准备完成
    private boolean initialPrepared;
    /**
     * Read only by updateSlitVisibility; prepareRender and resetFlags set it to false.
     */
    private boolean slitActive;
    private boolean sliderHidden;
    /**
     * True when the selected group holds no styles; it hides the style list and lets the slit
     * controls show.
     */
    private boolean groupEmpty;
    /**
     * True from onBangsSelected until endLoading or onHide runs. While it is set, new selections
     * are ignored and isBusy reports true.
     */
    private boolean loading;
    private LoadingDialog2 loadingDialog;
    private TipToast tipView;
    /**
     * Group kind from BangsPathUtil.getGroupType, 0, 1 or 2; it chooses whether bangs, hairline or
     * slit event names are reported.
     */
    private int bangsType = 0;

    /**
     * selectStarted stays true from a selection until loadDownloadedBitmap runs. cancelled is set
     * when the loading dialog is backed out of during that time and is checked before each later
     * request step.
     */
    private volatile boolean selectStarted;
    private volatile boolean cancelled;

    /**
     * Cached by updateProState and returned by isProLocked.
     */
    private boolean proLocked;
    /**
     * Registers face detection as this panel's detection type with the base panel.
     */
    public EditBangsPanel(ImageEditActivity activity) {
        super(activity, DetectManager.DetectType.FACE);
    }

    /**
     * Builds the two lists and hooks up the slider; no data is loaded here.
     */
    @Override
    protected void initView() {
        setupRecyclerViews();
        bindSlitSeekBar();
    }

    private void setupRecyclerViews() {
        // Tabs are labelled with each group's localised display name.
        groupAdapter = new SelectAdapter<BangsGroup>() {
            @Override
            protected String getText(BangsGroup data) {
                return data.getDisplayNameByLanguage();
            }
        };
        ((SimpleItemAnimator) tabRv.getItemAnimator()).setSupportsChangeAnimations(false);
        groupAdapter.setItemMargin(ScreenUtils.dpToPx(2.0f));
        groupAdapter.setSelectListener(groupClickListener);
        tabLayoutManager = new SmartLinearLayoutManager(activity);
        tabLayoutManager.setOrientation(RecyclerView.HORIZONTAL);
        tabRv.setLayoutManager(tabLayoutManager);
        tabRv.setAdapter(groupAdapter);
        bangsLayoutManager = new SmartLinearLayoutManager(activity);
        bangsLayoutManager.setOrientation(RecyclerView.HORIZONTAL);
        mRvBangs.setLayoutManager(bangsLayoutManager);
        bangsAdapter = new BangsAdapter();
        mRvBangs.setAdapter(bangsAdapter);
        // Only selections flagged as user clicks start a request; other selections are accepted
        // without starting one.
        bangsAdapter.setSelectListener((int position, BangsBean data, boolean userClick) -> {
            if (userClick) {
                onBangsSelected(data);
            }
            return true;
        });
    }

    private void bindSlitSeekBar() {
        mSbSlit.setSeekBarListener(seekBarListener);
    }

    /**
     * Handles a group tab. It records whether the group is empty and its type, swaps the style
     * list, and keeps the chosen style highlighted if it belongs to the group; otherwise it
     * selects the first item.
     */
    private final MenuAdapter5.MenuSelectListener<BangsGroup> groupClickListener =
        new MenuAdapter5.MenuSelectListener<BangsGroup>() {
            @Override
            public boolean onSelect(int position, BangsGroup group, boolean viewSelectClick) {
                groupEmpty = group.bangsBeans.isEmpty();
                bangsType = BangsPathUtil.getGroupType(group.name);
                reportClickStats();

                mRvBangs.setVisibility(groupEmpty ? View.INVISIBLE : View.VISIBLE);
                updateSlitVisibility();
                bangsAdapter.setGroup(group);
                currentGroup = group;
                if (!group.bangsBeans.contains(selectedBang)) {
                    bangsAdapter.callSelectPosition(0);
                } else {
                    bangsAdapter.setSelectedItem(selectedBang);
                }

                // For an empty group the current image is applied and a restore render is
                // prepared, each only once per show; resetFlags clears both flags in onShow.
                if (!initialApplied && groupEmpty) {
                    initialApplied = true;
                    applyBitmap(currentBitmap);
                }
                if (!initialPrepared && groupEmpty) {
                    initialPrepared = true;
                    prepareRender(sourceBitmap, true);
                }
                // Re-syncs the highlighted style with what the round stores for the selected face,
                // without a tip.
                restoreSelectedBangs(false);
                return true;
            }
        };

    /**
     * Both controls need slitActive and an empty group, and sliderHidden chooses between them. The
     * label uses GONE and the slider INVISIBLE, so the slider keeps its layout space while hidden.
     */
    private void updateSlitVisibility() {
        if (mTvSlit != null && mSbSlit != null) {
            mTvSlit.setVisibility(slitActive && !sliderHidden && groupEmpty ? View.VISIBLE : View.GONE);
            mSbSlit.setVisibility(slitActive && sliderHidden && groupEmpty ? View.VISIBLE : View.INVISIBLE);
        }
    }

    /**
     * While dragging, user changes are stored and rendered. Releasing stores the final value and
     * pushes one history step, so a whole drag undoes as a single step.
     */
    AdjustSeekBar.AdjustSeekBarListener seekBarListener = new AdjustSeekBar.AdjustSeekBarListener() {
        @Override
        public void onStartTrackingTouch(AdjustSeekBar seekBar) {
        }

        @Override
        public void onProgressChanged(AdjustSeekBar seekBar, int progress, boolean fromUser) {
            if (fromUser) {
                saveProgress(seekBar.getProgress());
                requestRender();
            }
        }

        @Override
        public void onStopTrackingTouch(AdjustSeekBar seekBar) {
            saveProgress(seekBar.getProgress());
            pushHistory();
        }
    };

    /**
     * Maps slider 0..100 to 0..1 for the selected face, so 50 becomes 0.5; restoreProgress
     * multiplies back by 100.
     */
    private void saveProgress(int progressInt) {
        float progress = (float) progressInt / 100f;
        getRoundInfo().progressMap.put(EditStatus.selectedFace, progress);
    }

    /**
     * Snapshots a copy of the current round, so later edits do not change the stored step. With no
     * round in the pool the step holds null, which applyHistoryStep treats as the unedited image.
     */
    private void pushHistory() {
        EditRound<RoundBangsInfo> round = RoundPool.getInstance().findBangsRound(getCurrentRoundId());
        if (round != null) {
            round = round.instanceCopy();
        }
        FuncStep<RoundBangsInfo> record = new FuncStep<>(getEditType(), round, EditStatus.selectedFace);
        stepStacker.push(record);
        updateHistoryButtons();
    }

    private void updateHistoryButtons() {
        activity.updateUndoRedo(stepStacker.hasPrev(), stepStacker.hasNext());
    }

    /**
     * Writes sourceBitmap to the original-copy path and decodes it back, but only while
     * originalBitmap is not valid. onHide recycles it, so this repeats after the panel is shown
     * again.
     */
    private void saveOriginalCopy() {
        if (!BitmapUtil.isBitmapValid(originalBitmap) && BitmapUtil.isBitmapValid(sourceBitmap)) {
            String originalCopyPath = BangsPathUtil.getOriginalPath();
            BitmapSaver.save(sourceBitmap, originalCopyPath);
            originalBitmap = BitmapUtil.decodeFile(originalCopyPath);
        }
    }

    /**
     * Builds on the image of the last round step when one exists, else on the media's edit URI;
     * the string is decoded either as a URI or as a file path.
     */
    private void loadSourceImage() {
        RoundStep lastRoundStep = activity.getLastRoundStep();
        String imgPath;
        if (lastRoundStep != null && lastRoundStep.roundImage != null) {
            imgPath = lastRoundStep.roundImage.path;
        } else {
            imgPath = activity.editMedia.editUri;
        }

        // 获取原图bitmap
        if (!UriUtils.isUri(imgPath)) {
            sourceBitmap = BitmapUtil.loadImage(imgPath);
        } else {
            sourceBitmap = BitmapUtil.decodeUri(activity, Uri.parse(imgPath));
        }
        // currentBitmap is created only from a valid source; onBangsSelected returns early while
        // it is invalid.
        if (BitmapUtil.isBitmapValid(sourceBitmap)) {
            currentBitmap = sourceBitmap.copy(Bitmap.Config.ARGB_8888, true);
        }
        // Hands the renderer the unmodified source image.
        imageEditor.getBangsRenderer().setSourceBitmap(sourceBitmap);
    }

    /**
     * Cancels without clearing the field; animateProgress builds a new animator only while the
     * field is null.
     */
    public void cancelAnimator() {
        if (progressAnimator != null) {
            progressAnimator.cancel();
        }
    }

    /**
     * Reads the groups off the UI thread, then selects the first group in both adapters on the UI
     * thread. An empty list leaves the adapters unchanged, and a destroyed panel stops before
     * touching views.
     */
    private void loadBangsGroups() {
        ThreadUtils.runBackground(() -> {
            groups = BangsRepo.getBangsGroups();
            ThreadUtils.runUi(() -> {
                if (isDestroyed()) {
                    return;
                }
                if (!groups.isEmpty()) {
                    currentGroup = groups.get(0);
                    bangsAdapter.setGroup(currentGroup);
                    bangsAdapter.callSelectPosition(0);

                    groupAdapter.setData(groups);
                    groupAdapter.setSelectedItem(currentGroup);
                    groupAdapter.setSelectedPosition(0);
                }
            });
            // Sent from the background thread after the UI work has been posted, whether or not
            // any group exists.
            EventReporter.report("hair_bangs_none", "2.3.0");
        });
    }

    /**
     * Groups arrive asynchronously, while the source image is decoded on the calling thread, so
     * sourceBitmap is set when onShow continues.
     */
    private void initData() {
        loadBangsGroups();
        loadSourceImage();
        BangsPathUtil.initDirs();
    }

    /**
     * faceArray[0] is read as the number of faces. No data or zero faces shows the identify view.
     * One face hides the multi-face button and zooms by faceScale, while more than one shows the
     * button and outlines the faces.
     */
    private void updateMultiFaceState(boolean highLight) {
        float[] faceArray = DetectManager.faceInfos.get(getDetectKey());
        boolean isMulti = faceArray != null && faceArray[0] > 1;
        if (faceArray == null || faceArray[0] == 0) {
            showIdentifyView();
        }

        if (!isMulti) {
            multiFaceIv.setVisibility(View.GONE);
            zoomToFace(faceScale);
        } else {
            multiFaceIv.setVisibility(View.VISIBLE);
            showMultiFace(faceArray, highLight);
        }
    }

    private void checkFaceReady() {
        float[] faceArray = DetectManager.faceInfos.get(getDetectKey());
        if (faceArray == null || faceArray[0] == 0) {
        }
    }

    /**
     * Values other than 0, 1 and 2 report nothing.
     */
    private void reportClickStats() {
        switch (bangsType) {
            case 0:
                EventReporter.report("hair_bangs_clicktimes", "3.8.0");
                break;
            case 1:
                EventReporter.report("hair_hairline_clicktimes", "3.8.0");
                break;
            case 2:
                EventReporter.report("hair_slit_clicktimes", "3.8.0");
                break;
        }
    }

    // 人脸关键点从归一化坐标转换为原图坐标(y 轴翻转)
    private boolean detectFaceLandmarks() {
        // Converts landmarks from the -1..1 range to sourceBitmap pixels with y flipped. For a
        // 1000 by 800 image, (0.5, 0.5) becomes x = 1.5 / 2 * 1000 = 750 and y = 800 - 1.5 / 2 *
        // 800 = 200. The conversion runs whatever the detector returns; the boolean tells callers
        // whether to use the result.
        if (!BitmapUtil.isBitmapValid(sourceBitmap)) {
            return false;
        }
        float[] faceArray = DetectManager.faceInfos.get(getDetectKey());
        if (landmarks == null) {
            landmarks = new float[212];
        }
        boolean detected = FaceRectUtils.getFaceLandmarks(faceArray, EditStatus.selectedFace, landmarks, null);
        for (int i = 0; i < landmarks.length / 2; i++) {
            landmarks[2 * i] = (landmarks[2 * i] + 1f) / 2f * sourceBitmap.getWidth();
            landmarks[2 * i + 1] = sourceBitmap.getHeight()
                - (landmarks[2 * i + 1] + 1f) / 2f * sourceBitmap.getHeight();
        }
        return detected;
    }

    // 只知道face, 需要获取face对应的landmarks, 然后转换到1080*1080, 再转换到选中的face上
    private Bitmap cropFaceBitmap() {
        // Needs landmarks from detectFaceLandmarks and rotation set by startDetection; works on a
        // copy, so sourceBitmap stays untouched.
        if (landmarks == null) {
            return null;
        }
        Bitmap bitmap = sourceBitmap.copy(Bitmap.Config.ARGB_8888, true);
        // 将原图缩放到 1080 * 1080
        int maxSize = 1080;
        Bitmap processBitmap = BitmapUtil.scaleToLimit(bitmap, maxSize, maxSize);
        // 旋转
        rotateMatrix.reset();
        rotateMatrix.postRotate(-rotation, processBitmap.getWidth() / 2f, processBitmap.getHeight() / 2f);
        Bitmap rotatedBitmap = BitmapUtil.createTransformed(processBitmap, rotateMatrix);
        BitmapUtil.recycle(processBitmap);
        // cropWidth and cropHeight hold the scaled size before rotation; the rotated bitmap's size
        // can differ from it.
        cropWidth = processBitmap.getWidth();
        cropHeight = processBitmap.getHeight();
        // 得到旋转之后人脸的关键点
        float[] resizeRotateLandmarks = landmarks.clone();
        // 1080 等比例缩放
        float scaleRatio = sourceBitmap.getWidth() / (float) cropWidth;
        for (int i = 0; i < resizeRotateLandmarks.length; i++) {
            resizeRotateLandmarks[i] = resizeRotateLandmarks[i] / scaleRatio;
        }
        // Normalised points are rotated with the same matrix as the image, so they line up with
        // rotatedBitmap.
        float[] finalLandmarks = FaceMath.normalizeLandmarks(resizeRotateLandmarks);
        rotateMatrix.mapPoints(finalLandmarks);
        // 计算人脸在旋转后的裁剪框
        int marginX = (rotatedBitmap.getWidth() - cropWidth) / 2;
        int marginY = (rotatedBitmap.getHeight() - cropHeight) / 2;
        for (int i = 0; i < finalLandmarks.length / 2; i++) {
            finalLandmarks[2 * i] += marginX;
            finalLandmarks[2 * i + 1] += marginY;
        }
        faceRect = FaceMath.getFaceRect(finalLandmarks, rotation);
        // Removes the margins and applies the inverse rotation, giving the face centre in the
        // unrotated scaled coordinates that transformBitmap expects.
        faceCenter = new float[]{faceRect.centerX() - marginX, faceRect.centerY() - marginY};
        rotateMatrix.invert(inverseMatrix);
        inverseMatrix.mapPoints(faceCenter);
        Bitmap faceBitmap = FaceMath.cropBitmap(rotatedBitmap, faceRect);
        BitmapUtil.recycle(rotatedBitmap);

        // With no style the full crop is kept for the restore render; any other style is scaled to
        // 128 by 128 before upload.
        if (isNoneSelected()) {
            return faceBitmap;
        } else {
            return Bitmap.createScaledBitmap(faceBitmap, 128, 128, true);
        }
    }

    /**
     * Draws the returned image over a copy of sourceBitmap, centred on the face, scaled to the
     * face width and rotated back by rotation. With isRestore set or an invalid input, the plain
     * copy is returned.
     */
    private Bitmap transformBitmap(Bitmap bitmap, boolean isRestore) {
        int faceWidth = (int) (faceRect.width());
        Bitmap transformBitmap = sourceBitmap.copy(Bitmap.Config.ARGB_8888, true);
        float widthRatio = sourceBitmap.getWidth() / (float) cropWidth;
        float heightRatio = sourceBitmap.getHeight() / (float) cropHeight;

        float centerX = faceCenter[0] * widthRatio;
        float centerY = faceCenter[1] * heightRatio;
        // The image is first moved so a 1024 square sits centred on the face, then scaled and
        // rotated about that centre. For source width 3240, cropWidth 1080 and face width 360,
        // scale = 3240 / 1024 * 360 / 1080, about 1.055. The 1024 pixels then cover 1080, three
        // times the face width, just as the source is three times the crop.
        Matrix matrix = new Matrix();
        // 移动到人脸中心
        matrix.postTranslate(centerX - 1024 / 2f, centerY - 1024 / 2f);
        // 缩放
        float scale = transformBitmap.getWidth() / 1024f * (faceWidth / (float) cropWidth);
        matrix.postScale(scale, scale, centerX, centerY);
        // 旋转
        matrix.postRotate(rotation, centerX, centerY);

        if (BitmapUtil.isBitmapValid(bitmap) && !isRestore) {
            Canvas canvas = new Canvas(transformBitmap);
            canvas.drawBitmap(bitmap, matrix, null);
        }
        return transformBitmap;
    }

    /**
     * Builds the placed image and the mask, then hands both to the bangs renderer with the
     * landmarks, rotation and a size ratio; the rendered bitmap comes back through onRenderResult.
     */
    private void renderFace(Bitmap bmp, boolean isRestore) {
        try {
            int faceWidth = (int) (faceRect.width());
            Bitmap processBitmap = transformBitmap(bmp, isRestore);
            Bitmap maskBitmap = buildMaskBitmap();
            // The face width in source pixels, truncated to an int, is divided by the image width;
            // 360 / 1080 * 3240 = 1080, and 1080 over 3240 gives about 0.333.
            float newSize = faceWidth / (float) cropWidth * sourceBitmap.getWidth();
            float ratio = (int) newSize / (float) processBitmap.getWidth();

            imageEditor.getBangsRenderer().render(EditStatus.selectedFace, sourceBitmap, currentBitmap, processBitmap,
                maskBitmap, landmarks, rotation, ratio,  isRestore,this::onRenderResult);
        } catch (Exception e) {
            // Any exception ends the request as a render failure with a toast.
            e.printStackTrace();
            endLoadingFailed(false, true);
        }
    }

    /**
     * Produces a source-sized bitmap that is transparent except inside a path built from the
     * landmarks and their expanded copy, which is filled with a blur of originalBitmap.
     */
    private Bitmap buildMaskBitmap() {
        Paint paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.BLACK);
        Bitmap stencilBitmap = sourceBitmap.copy(Bitmap.Config.ARGB_8888, true);
        Canvas maskCanvas = new Canvas(stencilBitmap);
        maskCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

        // Walks the first 32 landmark points forward, then the expanded points in reverse, so the
        // two point sets close into a single outline.
        Path path = new Path();
        path.moveTo(landmarks[0], landmarks[1]);
        float[] expandPoints = FaceWarp.expandContour(landmarks,1.2f, 1.9f, 1.5f);
        for (int i = 0; i < 33 - 1; i++) {
            path.lineTo(landmarks[2 * i], landmarks[2 * i + 1]);
        }

        for (int i = expandPoints.length / 2 - 1; i >= 0; i--) {
            path.lineTo(expandPoints[2 * i], expandPoints[2 * i + 1]);
        }
        path.close();
        maskCanvas.drawPath(path, paint);
        // SRC_IN keeps the blurred image only where the black path was drawn. The blur is
        // stretched to the stencil size and recycled after drawing.
        Bitmap blurBitmap = BitmapUtil.blur(activity, originalBitmap, 10.0f);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        maskCanvas.drawBitmap(blurBitmap, new Rect(0, 0, blurBitmap.getWidth(), blurBitmap.getHeight()),
            new RectF(0, 0, stencilBitmap.getWidth(), stencilBitmap.getHeight()), paint);
        BitmapUtil.recycle(blurBitmap);
        return  stencilBitmap;
    }

    /**
     * Saves the rendered bitmap off the UI thread, then waits for any running progress animation
     * before swapping it in as currentBitmap. The editor gets a copy, and once it reports back the
     * round is updated and the result applied. An invalid bitmap or a save error ends the request
     * as a render failure.
     */
    private void onRenderResult(Bitmap bmp) {
        ThreadUtils.runBackground(() -> {
            if (BitmapUtil.isBitmapValid(bmp)) {
                try {
                    String maskPath = BangsPathUtil.getRenderPath();
                    BitmapUtil.save(bmp, maskPath);
                    ThreadUtils.runUi(() -> {
                        Runnable finish = () -> {
                            ThreadUtils.runUi(() -> {
                                if (isDestroyed()) {
                                    return;
                                }
                                // The previous result is recycled; the rendered bitmap now belongs
                                // to currentBitmap.
                                BitmapUtil.recycle(currentBitmap);
                                currentBitmap = bmp;
                                imageEditor.setResultImage(bmp.copy(Bitmap.Config.ARGB_8888, true),
                                    false, (success) -> {
                                        ThreadUtils.runUi(() -> {
                                            // saveRoundResult runs before finishApply, so the
                                            // history snapshot and the pro check see the new
                                            // style.
                                            saveRoundResult(maskPath);
                                            finishApply();
                                        });
                                    });
                            });
                        };

                        if (progressAnimator != null && progressAnimator.isRunning()) {
                            runAfterAnimation(finish);
                        } else {
                            finish.run();
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    endLoadingFailed(false, true);
                }
            } else {
                endLoadingFailed(false, true);
            }
        });
    }

    /**
     * Order matters: the pro state and the history snapshot read the round just saved, and the
     * style tip waits until the editor has drawn the new image.
     */
    private void finishApply() {
        refreshPanel();
        pushHistory();
        applyBitmap(currentBitmap);
        imageEditor.runAfterRender(() -> {
            ThreadUtils.runUi(this::updateBangsTip);
        });
        requestRender();
    }

    /**
     * Skipped while the panel is hidden. Otherwise it marks the round as replacing the image and
     * records the style type (-1 with none), the result file and the style for the selected face.
     */
    private void saveRoundResult(String maskPath) {
        if (!isShowing()) {
            return;
        }

        RoundBangsInfo info = getRoundInfo();
        info.replace = true;
        info.id = getSelectedType();
        info.resultPath = maskPath;
        info.typeMap.put(EditStatus.selectedFace, selectedBang);
    }

    private int getSelectedType() {
        return selectedBang != null ? selectedBang.type : -1;
    }

    /**
     * Drives the loading dialog percentage; while it runs, the next request step is delayed
     * through runAfterAnimation.
     */
    ValueAnimator progressAnimator;

    /**
     * Runs on the UI thread. The dialog is created on first use with a back handler; during a
     * request that has not reached its download, the handler sets cancelled and ends loading.
     * Hiding dismisses the dialog and drops the reference, so the next show builds a fresh one.
     */
    protected void showLoading(boolean show) {
        ThreadUtils.runUi(() -> {
            if (isDestroyed()) {
                return;
            }
            if (loadingDialog == null) {
                loadingDialog = new LoadingDialog2(activity);
                loadingDialog.setText(getString(R.string.bangs_loading));
                loadingDialog.setBackListener(() -> {
                    if (selectStarted) {
                        cancelled = true;
                        endLoading(false, false, false, false);
                    }
                    return false;
                });
            }
            // Showing reports a per-type loading event plus a general one.
            if (show) {
                if (bangsType == 0) {
                    EventReporter.report("bangs_loading", "3.0.0");
                } else if (bangsType == 1) {
                    EventReporter.report("hairline_loading", "3.0.0");
                } else if (bangsType == 2) {
                    EventReporter.report("slit_loading", "3.0.0");
                }
                EventReporter.report("hair_loading", "3.0.0");

                loadingDialog.show();
            } else {
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                    loadingDialog = null;
                }
            }
        });
    }

    /**
     * Animates the dialog's percentage over 500 ms. Request steps use 0-25 for upload, 26-50 for
     * commit, 51-75 for download and 76-99 for decoding and rendering. A range that does not
     * increase only cancels.
     */
    public void animateProgress(int start, int end) {
        ThreadUtils.runUi(() -> {
            if (isDestroyed()) {
                return;
            }
            cancelAnimator();
            if (end > start && progressAnimator == null) {
                progressAnimator = ValueAnimator.ofInt(start, end);
                progressAnimator.setDuration(500);
                progressAnimator.addUpdateListener(animation -> {
                    if (loadingDialog != null && loadingDialog.isShowing()) {
                        loadingDialog.setProgress((int) animation.getAnimatedValue());
                    }
                });
                progressAnimator.addListener(new BangsAnimatorListener(this));
                progressAnimator.start();
            }
        });
    }

    /**
     * Replaces all listeners with one that runs the task when the animation ends. It acts only
     * while the animator is running, so callers check isRunning first and otherwise run the task
     * directly.
     */
    public void runAfterAnimation(Runnable run) {
        ThreadUtils.runUi(() -> {
            if (isDestroyed()) {
                return;
            }
            if (progressAnimator != null && progressAnimator.isRunning()) {
                progressAnimator.removeAllListeners();
                progressAnimator.addListener(new BangsAnimatorRunListener(this, run));
            }
        });
    }

    /**
     * Ends a request with the failure toast; error is passed by the request callbacks, and
     * renderFail by decode and render failures.
     */
    public void endLoadingFailed(boolean error, boolean renderFail) {
        endLoading(true, false, error, renderFail);
    }

    /**
     * Clears loading on the UI thread and reports the outcome. success outranks error, which
     * outranks renderFail, and only types 0 and 1 get type-specific events. Afterwards the
     * animator is cancelled, the dialog dismissed and the loading indicator hidden.
     */
    public void endLoading(boolean toast, boolean success, boolean error, boolean renderFail) {
        if (activity == null) {
            return;
        }
        ThreadUtils.runUi(() -> {
            if (isDestroyed()) {
                return;
            }
            loading = false;
            if (toast) {
                ToastUtils.show(getString(R.string.bangs_failed));
            }

            if (bangsType == 0) {
                if (success) {
                    EventReporter.report("bangs_loading_success", "3.0.0");
                } else if (error) {
                    EventReporter.report("bangs_fail_60", "3.0.0");
                } else if (renderFail) {
                    EventReporter.report("bangs_fail_render", "3.0.0");
                }
            } else if (bangsType == 1) {
                if (success) {
                    EventReporter.report("hairline_loading_success", "3.0.0");
                } else if (error) {
                    EventReporter.report("hairline_fail_60", "3.0.0");
                } else if (renderFail) {
                    EventReporter.report("hairline_fail_render", "3.0.0");
                }
            }

            EventReporter.report("hair_loading_" + (success ? "success" : "failure"), "3.0.0");
            cancelAnimator();
            showLoading(false);
            setLoadingVisible(false);
        });
    }

    /**
     * Built once and reused, centred, with a 100 dp top margin.
     */
    private TipToast getTipView() {
        if (tipView == null) {
            tipView = new TipToast(activity);
            ScreenUtils.getScreenWidth();
            int margin = (int) ScreenUtils.dpToPx(100.0f);
            tipView.setTextColor("#8781f4");
            tipView.setTextSize(18);
            tipView.setBold(true);
            tipView.setPadding(12, 5);
            tipView.setMarginTop(margin);
            tipView.setBackgroundRes(R.drawable.bg_tip_toast);
            tipView.setCenter(true);
        }
        return tipView;
    }

    /**
     * Empty or null text is ignored; otherwise the text is shown for 1000 ms.
     */
    public void showToast(String info) {
        if (TextUtils.isEmpty(info)) {
            return;
        }
        getTipView().show(info, 1000L);
    }

    /**
     * Shows the applied style's name. A second, one-time toast appears when two applied styles in
     * a row come from different groups and neither has type 0; sameTimeTipShown resets on each
     * show.
     */
    private void updateBangsTip() {
        if (selectedBang != null) {
            showToast(selectedBang.getDisplayNameByLanguage());
            if (prevBang != null && !prevBang.groupName.equals(selectedBang.groupName)
                && prevBang.type != 0 && selectedBang.type != 0 && !sameTimeTipShown) {
                sameTimeTipShown = true;
                ToastUtils.show(getString(R.string.bangs_same_time));
            }
            prevBang = selectedBang;
        }
    }

    /**
     * Syncs the highlight with the style stored for the selected face. A stored style in the
     * current group is highlighted, optionally with its name. A stored style from another group
     * selects the first item unless the group is empty. With nothing stored, the selection is
     * cleared and the first item selected.
     */
    private void restoreSelectedBangs(boolean needTip) {
        RoundBangsInfo currentInfo = getRoundInfo();
        if (currentInfo.typeMap.containsKey(EditStatus.selectedFace)) {
            selectedBang = currentInfo.typeMap.get(EditStatus.selectedFace);
            if (currentGroup != null && currentGroup.bangsBeans.contains(selectedBang)) {
                bangsAdapter.setSelectedItem(selectedBang);
                if (needTip) {
                    showToast(selectedBang.getDisplayNameByLanguage());
                }
            } else if (!groupEmpty) {
                bangsAdapter.callSelectPosition(0);
            }
        } else {
            if (needTip) {
                // The tip then names the first style of the first group.
                showToast(groups.get(0).bangsBeans.get(0).getDisplayNameByLanguage());
            }
            selectedBang = null;
            bangsAdapter.callSelectPosition(0);
        }
    }

    /**
     * A face with no stored value resets the slider to 0; a stored 0.5 restores 50.
     */
    private void restoreProgress() {
        RoundBangsInfo currentInfo = getRoundInfo();
        if (currentInfo.progressMap.containsKey(EditStatus.selectedFace)) {
            float slitProgress = currentInfo.progressMap.get(EditStatus.selectedFace);
            int progressInt = (int) (slitProgress * 100);
            mSbSlit.setProgress(progressInt);
        } else {
            mSbSlit.setProgress(0);
        }
    }

    /**
     * Copies the step's info into the live round, so the step kept in history stays unchanged.
     */
    private void restoreRoundInfo(EditRound<RoundBangsInfo> round) {
        RoundBangsInfo info = getRoundInfo();
        info.updateInfo(round.editInfo.instanceCopy());
    }

    /**
     * A null record means face 0. While the panel is visible, the multi-face highlight and the
     * switch tip follow the change; otherwise only EditStatus is updated.
     */
    private void applySelectedFace(FuncStep<RoundBangsInfo> record) {
        int face = record != null ? record.person : 0;
        if (face != EditStatus.selectedFace) {
            if (isShowing()) {
                // 修改face
                EditStatus.selectedFace = face;
                activity.getMultiFaceView().setSelectRect(EditStatus.selectedFace);
                showSwitchFaceTip();
            } else {
                EditStatus.selectedFace = face;
            }
        }
    }

    private void showSwitchFaceTip() {
        // Faces are numbered from 1 in the tip.
        String tip = String.format(getString(R.string.switch_face), EditStatus.selectedFace + 1);
        activity.showTopTip(true, tip);
        selectFaceRect(EditStatus.selectedFace, faceScale);
    }


    /**
     * Hidden: only a round step of this panel's type 32 is undone, which restores the previous
     * image and removes the round. Visible: steps back in the panel history, shows the name tip
     * only when the stored style changed, and reloads the result image.
     */
    @Override
    public void onUndo(com.weltetec.xt.model.EditStep currentRecord, com.weltetec.xt.model.EditStep prevRecord) {
        if (!isShowing()) {
            if (currentRecord != null && currentRecord.editType == 32) {
                restoreRoundState((RoundStep) currentRecord, (RoundStep) prevRecord);
                refreshPanel();
            }
        } else {
            RoundBangsInfo currentInfo = getRoundInfo();
            BangsBean lastBang = currentInfo.typeMap.get(EditStatus.selectedFace);
            FuncStep<RoundBangsInfo> step = stepStacker.prev();
            applyHistoryStep(step);
            updateHistoryButtons();
            refreshPanel();
            BangsBean currentBang = currentInfo.typeMap.get(EditStatus.selectedFace);
            // Style objects are compared by reference.
            restoreSelectedBangs(lastBang != currentBang);
            applyResultImage();
        }
    }

    /**
     * Records of other types are ignored. Hidden: the record is replayed as a round step. Visible:
     * the record is not read, and the next step in the panel history is applied the same way as
     * for undo.
     */
    @Override
    public void onRedo(com.weltetec.xt.model.EditStep nextRecord) {
        if (nextRecord == null || nextRecord.editType == 32) {
            if (!isShowing()) {
                RoundStep<RoundBangsInfo> step = (RoundStep<RoundBangsInfo>) nextRecord;
                restoreRoundStep(step);
                refreshPanel();
            } else {
                RoundBangsInfo currentInfo = getRoundInfo();
                BangsBean lastBang = currentInfo.typeMap.get(EditStatus.selectedFace);
                FuncStep<RoundBangsInfo> step = stepStacker.next();
                applyHistoryStep(step);
                updateHistoryButtons();
                refreshPanel();
                BangsBean currentBang = currentInfo.typeMap.get(EditStatus.selectedFace);
                restoreSelectedBangs(lastBang != currentBang);
                applyResultImage();
            }
        }
    }

    /**
     * With no result file, the source image is shown again and copied into currentBitmap. With
     * one, it is decoded, copied into currentBitmap, applied and given to the editor, and the
     * decoded bitmap is recycled once the editor reports back.
     */
    private void applyResultImage() {
        RoundBangsInfo info = getRoundInfo();
        if (TextUtils.isEmpty(info.resultPath)) {
            if (BitmapUtil.isBitmapValid(sourceBitmap)) {
                Bitmap bitmap = sourceBitmap.copy(Bitmap.Config.ARGB_8888, true);
                imageEditor.setResultImage(bitmap, false, (success) -> ThreadUtils.runUi(() -> {
                    restoreProgress();
                    currentBitmap = sourceBitmap.copy(Bitmap.Config.ARGB_8888, true);
                    if (groupEmpty) {
                        applyBitmap(sourceBitmap);
                    }
                    requestRender();
                }));
            }
        } else {
            Bitmap bitmap = BitmapUtil.decodeFile(info.resultPath);
            if (BitmapUtil.isBitmapValid(bitmap)) {
                BitmapUtil.recycle(currentBitmap);
                currentBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
                restoreProgress();
                applyBitmap(bitmap);
                imageEditor.setResultImage(bitmap, false, (success) -> {
                    BitmapUtil.recycle(bitmap);
                    requestRender();
                });
            }
        }
    }

    /**
     * Each new round gets empty bangs info and is registered in the pool.
     */
    @Override
    protected EditRound<RoundBangsInfo> createRound(int roundId) {
        EditRound<RoundBangsInfo> round = new EditRound<>(roundId);
        round.editInfo = new RoundBangsInfo(round.id);
        RoundPool.getInstance().addBangsRound(round);
        return round;
    }

    @Override
    protected void deleteRound(int roundId) {
        RoundPool.getInstance().deleteBangsRound(roundId);
    }

    /**
     * Puts a copy back, so the step keeps its own round.
     */
    @Override
    public void onRoundRestore(RoundStep roundStep) {
        if (roundStep.round != null) {
            RoundPool.getInstance().addBangsRound(roundStep.round.instanceCopy());
        }
        refreshPanel();
    }

    /**
     * A null step does nothing. Otherwise a copy of its round returns to the pool, and its image,
     * if any, is shown.
     */
    private void restoreRoundStep(RoundStep<RoundBangsInfo> roundStep) {
        if (roundStep == null) {
            return;
        }
        if (roundStep.round != null) {
            RoundPool.getInstance().addBangsRound(roundStep.round.instanceCopy());
        }
        if (roundStep.roundImage != null) {
            RoundStep.RoundImage roundImage = roundStep.roundImage;
            applyRoundImage(roundImage.path, roundImage.width, roundImage.height);
        }
    }

    /**
     * imageRoundStep supplies the image to show, or the round image is cleared when it has none.
     * roundStep decides whether every bangs round or only its own round is removed.
     */
    private void restoreRoundState(RoundStep<RoundBangsInfo> roundStep, RoundStep imageRoundStep){
        // round图
        if (imageRoundStep != null && imageRoundStep.roundImage != null) {
            RoundStep.RoundImage roundImage = imageRoundStep.roundImage;
            applyRoundImage(roundImage.path, roundImage.width, roundImage.height);
        } else {
            imageEditor.getRoundRenderer().clearRoundImage();
        }

        // round info
        if (roundStep == null) {
            // 应用到了原图效果, 清空所有刘海round
            RoundPool.getInstance().clearBangsRound();
        } else {
            // 撤销了某一个round
            if (roundStep.round != null) {
                RoundPool.getInstance().deleteBangsRound(roundStep.round.id);
            }
        }
    }
    /**
     * oldFace is the index being switched to. The panel leaves multi-face mode and zooms to that
     * face, and a negative index stops there. A different face becomes selected, replace is
     * cleared on its round, and its style, history step, image and slider are refreshed.
     */
    @Override
    protected void onSelectFace(int oldFace) {
        multiFaceMode = false;
        hideMultiFace();
        selectFaceRect(oldFace, faceScale);
        if (oldFace < 0) {
            return;
        }
        if (EditStatus.selectedFace != oldFace) {
            EditStatus.selectedFace = oldFace;
            getRoundInfo().replace = false;
            restoreSelectedBangs(false);
            pushHistory();
            applyBitmap(currentBitmap);
            restoreProgress();
        }
    }

    private void applyBitmap(Bitmap bmp) {
        prepareRender(bmp, false);
    }

    /**
     * Clears slitActive and shows the loading indicator unless the dialog is already up. It then
     * runs landmark detection on the calling thread and ends loading without a toast if that
     * fails.
     */
    private void prepareRender(Bitmap bmp, boolean isRestore) {
        slitActive = false;
        ThreadUtils.runUi(() -> {
            if (loadingDialog == null || !loadingDialog.isShowing()) {
                EventReporter.report("slit_loading", "3.0.0");

                setLoadingVisible(true);
            }
        });
        if (selectedBang != null) {
            String slitKey = selectedBang.groupName + "_" + selectedBang.type;
        }
        if (!detectFaceLandmarks()) {
            endLoading(false, false, false, false);
        }
    }

    /**
     * Ends any request, resets the multi-face button and clears history. Renderer release and
     * bitmap recycling are posted to the renderer's GL thread rather than done here.
     */
    @Override
    protected void onHide() {
        super.onHide();
        notifyRoundChanged();
        endLoading(false, false, false, false);
        multiFaceIv.setSelected(false);
        imageEditor.getBangsRenderer().runOnGlThread(() -> {
            imageEditor.getBangsRenderer().release();
        });
        multiFaceIv.setVisibility(View.INVISIBLE);
        multiFaceMode = false;
        loading = false;

        stepStacker.clear();

        imageEditor.getBangsRenderer().runOnGlThread(() -> {
            landmarks = null;
            BitmapUtil.recycle(currentBitmap);
            BitmapUtil.recycle(sourceBitmap);
            BitmapUtil.recycle(originalBitmap);
        });
        cancelAnimator();
    }

    /**
     * Ignored until the panel has been shown once.
     */
    @Override
    public void onProStateChanged() {
        if(!hasShown()) {
            return;
        }
        refreshPanel();
    }

    /**
     * Recomputes the pro lock from all rounds and redraws the style list.
     */
    private void refreshPanel() {
        updateProState(false);
    }

    /**
     * Scans every bangs round of every face. A non-zero style of group type 0 counts as bangs,
     * type 1 as hairline, and any non-zero slit value as slit. Bangs marks pro feature 33 as used,
     * and summary events follow.
     */
    @Override
    public void onSave() {
        if(!hasShown()) {
            return;
        }

        boolean hasBangs = false;
        boolean hasHairline = false;
        boolean hasSlit = false;
        for (EditRound<RoundBangsInfo> round : RoundPool.getInstance().getBangsEditRoundList()) {
            if (round == null || round.editInfo == null) {
                continue;
            }
            for (BangsBean bang : round.editInfo.typeMap.values()) {
                if (bang != null && bang.type != 0) {
                    int type = BangsPathUtil.getGroupType(bang.groupName);
                    if (type == 0) {
                        EventReporter.report("hair_bangs_" + bang.displayName + "_save", "2.3.0");
                        hasBangs = true;
                    } else if (type == 1) {
                        EventReporter.report("hair_hairline_" + bang.displayName + "_save", "2.3.0");
                        hasHairline = true;
                    }
                }
            }

            for (Float progress : round.editInfo.progressMap.values()) {
                if (progress != 0) {
                    hasSlit = true;
                    break;
                }
            }
        }

        if (hasBangs) {
            markProUsed(33);
        }
        if (!hasBangs && !hasHairline && !hasSlit) {
            EventReporter.report("hair_bangs_none_save", "2.3.0");
        } else {
            EventReporter.report("savewith_hair", "2.3.0");
        }
        if (!hasBangs) {
            EventReporter.report("hair_bangs_none_done", "2.3.0");
        } else {
            EventReporter.report("hair_donewithedit", "2.3.0");
        }
        if (hasHairline) {
            EventReporter.report("hair_hairline_save", "2.8.0");
        }
        if (hasBangs) {
            EventReporter.report("hair_bangs_save", "2.8.0");
        }
        if (hasSlit) {
            EventReporter.report("hair_slit_save", "2.8.0");
        }
    }

    /**
     * Same counting as onSave, but only for the current round, with slit taken from the slider.
     */
    private void reportDoneStats() {
        EventReporter.report("hair_done", "2.3.0");
        boolean hasBangs = false;
        boolean hasHairline = false;
        for (BangsBean bang : getRoundInfo().typeMap.values()) {
            if (bang == null || bang.type == 0) {
                continue;
            }
            int type = BangsPathUtil.getGroupType(bang.groupName);
            if (type == 0) {
                EventReporter.report("hair_bangs_" + bang.displayName + "_done", "2.3.0");
                hasBangs = true;
            } else if (type == 1) {
                EventReporter.report("hair_hairline_" + bang.displayName + "_done", "2.3.0");
                hasHairline = true;
            }
        }
        if (!hasBangs) {
            EventReporter.report("hair_bangs_none_done", "2.3.0");
        } else {
            EventReporter.report("hair_donewithedit", "2.3.0");
        }
        if (hasHairline) {
            EventReporter.report("hair_hairline_done", "2.8.0");
        }
        if (hasBangs) {
            EventReporter.report("hair_bangs_done", "2.8.0");
        }
        if (mSbSlit.getProgress() != 0) {
            EventReporter.report("hair_slit_done", "2.8.0");
        }
    }

    /**
     * On the UI thread, clears selectStarted so back no longer cancels. It drops the result if the
     * panel is hidden or the request was cancelled, then waits for any running animation before
     * decoding and rendering in the background.
     */
    private void loadDownloadedBitmap(String resultPath) {
        ThreadUtils.runUi(() -> {
            if (isDestroyed()) {
                return;
            }
            selectStarted = false;
            if (!isShowing()) {
                return;
            }
            if (cancelled) {
                return;
            }
            Runnable toBitmap = () -> {
                ThreadUtils.runBackground(() -> {
                    animateProgress(76, 99);
                    Bitmap bgBitmap = BitmapUtil.decodeFile(resultPath);

                    if (BitmapUtil.isBitmapValid(bgBitmap)) {
                        renderFace(bgBitmap, false);
                    } else {
                        endLoadingFailed(false, true);
                    }
                });
            };

            if (progressAnimator != null && progressAnimator.isRunning()) {
                runAfterAnimation(toBitmap);
            } else {
                toBitmap.run();
            }
        });
    }

    /**
     * Info is created when the round lacks it, so callers get a RoundBangsInfo for the round from
     * getCurrentRound(true).
     */
    private RoundBangsInfo getRoundInfo() {
        EditRound<RoundBangsInfo> editRound = getCurrentRound(true);
        if (editRound.editInfo == null) {
            editRound.editInfo = new RoundBangsInfo(editRound.id);
        }
        return editRound.editInfo;
    }


    /**
     * Once shown, editing is blocked while the multi-face button is visible and selected.
     */
    @Override
    public boolean allowOperate() {
        if (!hasShown()) {
            return super.allowOperate();
        }
        return !multiFaceIv.isShown() || !multiFaceIv.isSelected();
    }

    @Override
    public PanelType getPanelType() {
        return multiFaceMode ? PanelType.FACES : PanelType.HAIR;
    }

    /**
     * 32 tags this panel's history steps; onUndo and onRedo filter records on it.
     */
    @Override
    public int getEditType() {
        return 32;
    }

    /**
     * Shows the guide, then checks faces: one face zooms in, several show the multi-face button.
     */
    @Override
    protected void onShowFinished(boolean firstOpen) {
        showGuideOnce(PanelType.HAIR2);

        updateMultiFaceState(false);
        checkFaceReady();
    }

    @Override
    protected int getStubId() {
        return R.id.stub_bangs_panel;
    }

    /**
     * Order matters. Data and the source image load first, flags reset, and the renderer learns
     * the round id. The first history step is then pushed as the undo base before the first style
     * is selected.
     */
    @Override
    protected void onShow() {
        super.onShow();
        initData();
        switchToSegment();
        resetFlags();
        notifyRoundChanged();
        pushHistory();
        bangsAdapter.callSelectPosition(0);
        refreshFaceView();
        bindMultiFaceButton();
        updateHistoryButtons();
        updateProState(true);

        EventReporter.report("hair_enter", "2.3.0");
    }

    @Override
    protected void onClearFace() {
        if (imageEditor != null) {
            imageEditor.getBangsRenderer().setSelectFace(-1);
        }
    }

    /**
     * Per-show state; onShow calls this after loading data and before selecting the first style.
     */
    private void resetFlags() {
        sameTimeTipShown = false;
        slitActive = false;
        sliderHidden = false;
        initialApplied = false;

        prevBang = null;

        initialPrepared = false;
        mSbSlit.setProgress(0);
    }

    /**
     * Goes through the click handler, so the off path runs as for a user tap.
     */
    @Override
    public void closeMultiFace() {
        if (multiFaceIv.isSelected()) {
            multiFaceIv.callOnClick();
        }
    }

    /**
     * Turning on prepares and outlines all faces, shows the faces guide and clears the style
     * highlight; turning off only deselects. Each click is counted.
     */
    private void bindMultiFaceButton() {
        multiFaceIv.setOnClickListener(view -> {
            multiFaceClickCount++;
            multiFaceMode = false;
            if (!multiFaceIv.isSelected()) {
                multiFaceIv.setSelected(true);
                activity.prepareMultiFace();
                updateMultiFaceState(true);
                switchToFacesPanel();
                EventReporter.report("bangs_multiple_on", "2.3.0");

                bangsAdapter.setSelectedItem(null);
                return;
            }
            multiFaceIv.setSelected(false);
            EventReporter.report("bangs_multiple_off", "2.3.0");
        });
    }

    /**
     * Starts segmentation detection through the base panel.
     */
    private void switchToSegment() {
        detect(DetectManager.DetectType.SEGMENT, null, false);
    }

    private void switchToFacesPanel() {
        showGuide(PanelType.FACES);
    }

    /**
     * Points the renderer at the round returned by getCurrentRoundId.
     */
    private void notifyRoundChanged() {
        imageEditor.getBangsRenderer().setRoundId(getCurrentRoundId());
    }

    /**
     * Drops panel history and refreshes the pro state; done does the same without the back event.
     */
    @Override
    protected void onCancelClick() {
        stepStacker.clear();
        refreshPanel();
        EventReporter.report("hair_back", "2.3.0");
    }

    @Override
    protected void onDoneClick() {
        stepStacker.clear();
        refreshPanel();
    }

    /**
     * Down shows the original in the renderer and up shows the edit; other actions leave the
     * display as it is.
     */
    @Override
    public void onCompareTouch(MotionEvent event) {
        if (imageEditor == null) {
            return;
        }
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            imageEditor.getBangsRenderer().showOriginal(true);
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            imageEditor.getBangsRenderer().showOriginal(false);
        }
    }

    @Override
    protected void showOriginalImage() {
        // 显示原图
        if (BitmapUtil.isBitmapValid(sourceBitmap)) {
            imageEditor.showImage(sourceBitmap, (b) ->{});
        }
    }

    @Override
    protected void onDoneEvent() {
        reportDoneStats();
    }

    /**
     * Shows the identify view only when face data exists and reports zero faces.
     */
    @Override
    protected IdentifyControlView showIdentifyView() {
        float[] faceArray = DetectManager.faceInfos.get(getDetectKey());

        if (faceArray == null || faceArray[0] != 0) {
            return null;
        }
        return super.showIdentifyView();
    }

    /**
     * A null step or null round means the unedited image, so the current round is deleted.
     * Otherwise a copy of the round is added when none is current, or its info is copied in when
     * the ids match; a different id changes nothing.
     */
    private void applyHistoryStep(FuncStep<RoundBangsInfo> step) {
        applySelectedFace(step);
        if (step == null || step.round == null) {
            // 应用了原图
            RoundPool.getInstance().deleteBangsRound(getCurrentRoundId());
            clearCurrentRound();
        } else {
            EditRound<RoundBangsInfo> currRound = getCurrentRound(false);
            if (currRound == null) {
                addRoundToPool(step.round);
            } else {
                if (currRound.id == step.round.id) {
                    restoreRoundInfo(step.round);
                }
            }
        }
        requestRender();
    }

    /**
     * The pool gets a copy; while the panel is visible, that copy also becomes the current round.
     */
    private void addRoundToPool(EditRound<RoundBangsInfo> srcRound) {
        EditRound<RoundBangsInfo> copiedRound = srcRound.instanceCopy();
        RoundPool.getInstance().addBangsRound(copiedRound);
        if (isShowing()) {
            curRound = copiedRound;
        }
    }

    /**
     * A running request keeps the panel busy.
     */
    @Override
    public boolean isBusy() {
        if (loading) {
            return true;
        }
        return super.isBusy();
    }

    private void onBangsSelected(BangsBean data) {
        // Selections are ignored while a request is running. loading is set before the request
        // starts and cleared only in endLoading.
        if (!BitmapUtil.isBitmapValid(currentBitmap)) {
            return;
        }
        if (loading) {
            return;
        }

        // Each request resets the cancel state and records the chosen style before loading starts.
        selectStarted = true;
        cancelled = false;
        selectedBang = data;
        if (data.type == 0) {
            EventReporter.report("hair_bangs_none", "2.3.0");
        } else {
            EventReporter.report("hair_bangs_" + data.displayName, "2.3.0");
        }

        // A new callback is created before detection, so replies to older requests fail the
        // identity check.
        loading = true;
        createDownloadCallback();
        startDetection();
    }

    /**
     * Shows the plain loading indicator only for no style or a cached result; a remote request
     * shows the dialog later. The background part finds landmarks, stops at large tilts, crops and
     * saves the original copy. It then renders a restore, loads the cache or uploads.
     */
    private void startDetection() {
        if (isNoneSelected() || hasCachedResult()) {
            if (bangsType == 0) {
                EventReporter.report("bangs_loading", "3.0.0");
            } else if (bangsType == 1) {
                EventReporter.report("hairline_loading", "3.0.0");
            } else if (bangsType == 2) {
                EventReporter.report("slit_loading", "3.0.0");
            }
            EventReporter.report("hair_loading", "3.0.0");
            setLoadingVisible(true);
        }

        ThreadUtils.runBackground(() -> {
            if (detectFaceLandmarks()) {
                // 人脸旋转角度过大时不处理
                rotation = FaceMath.getRotateAngle(landmarks);
                // Tilts of 45 degrees or more in either direction are not processed.
                if (Math.abs(rotation) >= 45) {
                    endLoading(false, false, false, false);
                    ToastUtils.show(getString(R.string.bangs_unuse_photo));
                    return;
                }
                Bitmap bgBitmap = cropFaceBitmap();

                if (BitmapUtil.isBitmapValid(bgBitmap)) {
                    saveOriginalCopy();
                    if (isNoneSelected()) {
                        renderFace(bgBitmap, true);
                    } else {
                        if (hasCachedResult()) {
                            // When the cached file cannot be decoded, the request falls through to
                            // uploading.
                            if (loadCachedResult()) {
                                return;
                            }
                        }
                        showLoading(true);
                        animateProgress(0, 25);
                        saveBitmapToCache(bgBitmap);
                    }
                } else {
                    endLoading(false, false, false, false);
                }
            } else {
                endLoading(false, false, false, false);
                ToastUtils.show(getString(R.string.bangs_unuse_photo));
            }
        });
    }

    /**
     * Writes the crop to the upload path, uploads it under the upload name with the current
     * callback, and recycles the crop.
     */
    private void saveBitmapToCache(Bitmap bmp) {
        String bangsPath = BangsPathUtil.getUploadPath();
        BitmapUtil.save(bmp, bangsPath);
        BangsPathUtil.upload(FileUtil.convert(bangsPath, BangsPathUtil.getUploadName()), downloadCallback);
        BitmapUtil.recycle(bmp);
    }

    /**
     * Results are kept per face and style type in the same file the download step writes, so a
     * repeat selection skips the network.
     */
    private boolean hasCachedResult() {
        if (selectedBang == null) {
            return false;
        }
        String resultDir = BangsPathUtil.getResultDir();
        String stencilPath = resultDir + BangsPathUtil.getResultName(EditStatus.selectedFace, selectedBang.type);
        File resultFile = new File(stencilPath);
        return resultFile.exists();
    }

    private boolean loadCachedResult() {
        String resultDir = BangsPathUtil.getResultDir();
        Bitmap bgBitmap = BitmapUtil.decodeFile(resultDir
            + BangsPathUtil.getResultName(EditStatus.selectedFace, selectedBang.type));
        if (BitmapUtil.isBitmapValid(bgBitmap)) {
            renderFace(bgBitmap, false);
            return true;
        }
        return false;
    }

    /**
     * Type 0 stands for no style.
     */
    private boolean isNoneSelected() {
        return selectedBang == null || selectedBang.type == 0;
    }

    /**
     * Upload success commits the group id with the style type, commit success downloads into the
     * result file, and download success decodes and renders. Each failure logs the step and ends
     * the request with a toast.
     */
    private void createDownloadCallback() {
        downloadCallback = new BangsPathUtil.DownloadCallback() {
            @Override
            public void onDownloadFailed() {
                if (this != downloadCallback) {
                    return;
                }
                Log.e("bangsCallback", "onDownloadFailed");
                endLoadingFailed(true, false);
            }

            @Override
            public void onDownloadSuccess(String resultPath) {
                if (this != downloadCallback) {
                    return;
                }
                Log.e("bangsCallback", "onDownloadSuccess");
                loadDownloadedBitmap(resultPath);
            }

            @Override
            public void onUploadFailed() {
                if (this != downloadCallback) {
                    return;
                }
                Log.e("bangsCallback", "onUploadFailed");
                endLoadingFailed(true, false);
            }

            @Override
            public void onCommitFailed() {
                if (this != downloadCallback) {
                    return;
                }
                Log.e("bangsCallback", "onCommitFailed");
                endLoadingFailed(true, false);
            }

            @Override
            public void onUploadSuccess(String groupId) {
                if (this != downloadCallback) {
                    return;
                }
                Log.e("bangsCallback", "onUploadSuccess");
                // Rechecked on the UI thread, because the panel, the selection or the callback may
                // have changed since the reply arrived.
                ThreadUtils.runUi(() -> {
                    if (isShowing()) {
                        if (selectedBang == null || cancelled) {
                            return;
                        }
                        if (downloadCallback != this) {
                            return;
                        }
                        Runnable upload = () -> {
                            ThreadUtils.runBackground(() -> {
                                animateProgress(26, 50);
                                BangsPathUtil.commit(groupId, selectedBang.type, this);
                            });
                        };
                        if (progressAnimator != null && progressAnimator.isRunning()) {
                            runAfterAnimation(upload);
                        } else {
                            upload.run();
                        }
                    }
                });
            }

            @Override
            public void onCommitSuccess(String resultId) {
                if (this != downloadCallback) {
                    return;
                }
                Log.e("bangsCallback", "onCommitSuccess");
                ThreadUtils.runUi(() -> {
                    if (isShowing()) {
                        if (selectedBang == null || cancelled) {
                            return;
                        }
                        if (downloadCallback != this) {
                            return;
                        }
                        Runnable download = () -> {
                            ThreadUtils.runBackground(() -> {
                                animateProgress(51, 75);
                                BangsPathUtil.download(resultId, BangsPathUtil.getResultDir(),
                                    BangsPathUtil.getResultName(EditStatus.selectedFace, selectedBang.type), this);
                            });
                        };
                        if (progressAnimator != null && progressAnimator.isRunning()) {
                            runAfterAnimation(download);
                        } else {
                            download.run();
                        }
                    }
                });
            }
        };
    }

    /** 是否使用了未解锁的Pro刘海 */
    @Override
    public boolean isProLocked() {
        return proLocked;
    }

    /** 刷新Pro标识 */
    private void updateProState(boolean hasNew) {
        // Locked means some round uses a pro style and the user is not pro; 33 is the pro tag id
        // passed to the activity.
        proLocked = hasProBangs() && !VipManager.getInstance().isPro();
        activity.updateProTag(33, proLocked);
        if (bangsAdapter != null && isShowing()) {
            bangsAdapter.notifyDataSetChanged();
        }
    }

    /** 是否使用了Pro刘海 */
    private boolean hasProBangs() {
        // The break leaves only the inner loop; later rounds are still scanned.
        boolean hasPro = false;
        for (EditRound<RoundBangsInfo> round : RoundPool.getInstance().getBangsEditRoundList()) {
            if (round == null || round.editInfo == null) {
                continue;
            }
            for (BangsBean bean : round.editInfo.typeMap.values()) {
                if (bean != null && bean.pro == 1) {
                    hasPro = true;
                    break;
                }
            }
        }
        return hasPro;
    }

}
