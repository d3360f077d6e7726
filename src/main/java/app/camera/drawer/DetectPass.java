/*
 * Runs face and body key-point detection on each camera frame and publishes the results to
 * DetectData, passing the frame itself through unchanged. onInit starts detector creation on a
 * background thread under lock, and process does nothing until that sets ready. For faces, the
 * frame is drawn into a small pooled FBO whose longer side is at most FACE_IMAGE_SCALE. It is read
 * into pixelBuffer and fed to the VNN or MNN detector chosen by FeatureGate. For bodies, it is
 * letterboxed into a square FBO of the pose model's input size, and the returned points are mapped
 * back to frame-relative coordinates.
 */
package app.camera.drawer;

import android.graphics.RectF;
import android.util.Log;

import com.alibaba.android.mnnkit.actor.FaceDetector;
import com.alibaba.android.mnnkit.entity.FaceDetectionReport;
import com.alibaba.android.mnnkit.entity.MNNCVImageFormat;
import com.alibaba.android.mnnkit.entity.MNNFlipType;
import com.alibaba.android.mnnkit.intf.InstanceCreatedListener;
import com.duowan.vnnlib.VNN;
import com.weltetec.xt.App;
import com.weltetec.xt.detect.DetectData;
import com.weltetec.xt.detect.body.multi.MultiPose4j;
import com.weltetec.xt.detect.vnn.VNNHelper;
import com.weltetec.xt.detect.vnn.VNNUtils;
import com.prilaren.gp_delivery.GPDeliveryManager;

import app.beauty.menu.FeatureGate;
import app.render.pipeline.RenderContext;
import app.detect.cache.DetectUtils;
import app.pose.FaceData;
import app.pose.FaceResult;
import app.portrait.face.PortraitFaceUtil;
import app.pose.multi.MultiPoseDetector;
import app.filter2.ShowFilter;
import app.gl.GlUtil;
import app.gl.model.GlTexture;
import app.gl.model.TextureManager;
import app.util.ThreadUtils;

import java.nio.ByteBuffer;

/**
 * 相机预览中的人脸 / 身体关键点检测。
 * <p>人脸使用 MNN 或 VNN 检测器，身体使用多人姿态检测，结果写入 {@link DetectData}。
 */
public class DetectPass extends BaseFilter {
    /**
     * Set by onRelease and checked by initAsync inside lock, so a release that comes first stops
     * detector creation.
     */
    private boolean released = false;
    private final Object lock = new Object();

    /**
     * One filter serves both the face and the body uploads; each use sets its own quad positions
     * before drawing.
     */
    private ShowFilter filter;

    private FaceDetector faceDetector;
    private VNNHelper vnnHelper;

    /** 上一次通知的人脸检测状态 · 用于检测状态变化 */
    private boolean hasFace = true;

    private boolean faceEnabled;
    private boolean bodyEnabled;
    /**
     * Set only after createDetector returns; with MNN the detector itself arrives later through a
     * callback, so detectMnn still checks for null.
     */
    private boolean ready;

    private TextureManager fboPool;

    /** 人脸检测图较长边的最大尺寸 */
    public static final int FACE_IMAGE_SCALE = 200;

    /** 人脸检测图尺寸 */
    private int frameWidth;
    private int frameHeight;
    /** 人脸检测图的 RGBA 像素 */
    private byte[] pixelBuffer;
    /** 预览画面在身体检测图中的水平偏移（归一化） */
    private float offsetX;
    /** 预览画面在身体检测图中的垂直偏移（归一化） */
    private float offsetY;

    /** 身体检测图尺寸 · 正方形，边长为模型输入尺寸 */
    private int squareWidth, squareHeight;
    /** 预览画面在身体检测图中的顶点坐标 */
    private float[] cropCorners;
    
    /**
     * In this file it is called from detect with the face-presence flag.
     */
    public interface BodyStateListener {
        void onStateChanged(boolean hasBody);
    }

    public DetectPass(RenderContext renderer) {
        super(renderer);
        onInit();
    }
    private BodyStateListener listener;

    /** 在工作线程初始化检测器 · 完成后置 ready */
    private void initAsync() {
        synchronized (lock) {
            if (released) {
                return;
            }
            createDetector();
            // The pose model is reloaded only when the body assets are reported ready; process and
            // onRelease repeat the same check before using or releasing it.
            if (GPDeliveryManager.INS.isBodyReady()) {
                MultiPoseDetector.reloadDetector(App.appContext);
            }
            ready = true;
        }
    }

    /** 设置人脸 / 身体的检测开启状态 · 关闭时清空对应的检测结果 */
    private void setDetectFlags(boolean faceEnabled, boolean bodyEnabled) {
        // Runs on the worker via setDetectEnabled; disabling a kind writes a null result stamped
        // with the current time, so consumers stop seeing the last detection.
        this.faceEnabled = faceEnabled;
        this.bodyEnabled = bodyEnabled;
        long time = System.currentTimeMillis();
        if (!faceEnabled) {
            DetectData.faceInfo.setInfo(time, null);
        }
        if (!bodyEnabled) {
            DetectData.bodyInfo.setInfo(time, null);
        }
    }
    /**
     * 归一化关键点坐标 + 补偿 letterbox 偏移
     */
    private float[] normalizeKeyPoints(float[] src, int width, int height) {
        // Element 0 is the person count, followed by 17 x,y pairs per person; dst keeps the count,
        // and any elements past the last person stay 0.
        float[] dst = new float[src.length];
        dst[0] = src[0];
        for (int i = 1; i <= 17 * src[0]; i++) {
            // Divides by the square size to get 0..1, then removes the letterbox margin and
            // rescales. Example: offsetY 0.125 in a 256-pixel square maps y 32 to 0 and y 128 to
            // (0.5-0.125)/0.75 = 0.5.
            dst[2 * i] = (src[2 * i] / height - offsetY) / (1.0f - 2.0f * offsetY);
            dst[2 * i - 1] = (src[2 * i - 1] / width - offsetX) / (1.0f - 2.0f * offsetX);
        }
        return dst;
    }

    // remember listener
    public void setListener(BodyStateListener listener) {
        this.listener = listener;
    }

    /**
     * 开启 / 关闭人脸和身体关键点检测
     *
     * @param faceEnabled 是否开启人脸检测
     * @param bodyEnabled 是否开启身体检测
     */
    public void setDetectEnabled(boolean faceEnabled, boolean bodyEnabled) {
        postToWorker(() -> setDetectFlags(faceEnabled, bodyEnabled));
    }

    /**
     * 根据失真后的尺寸更新裁切尺寸和裁切区域
     */
    private void updateCrop(int width, int height) {
        float ratioDistort = (float) width / (float) height;
        // Both square sides are set equal, so the stored ratio is 1 after setup. On the first call
        // 0/0 is NaN and the comparison fails, which forces the setup.
        if (Math.abs(((float) squareWidth / (float) squareHeight) - ratioDistort) < 0.0001f) {
            return;
        }

        squareWidth = squareHeight = MultiPose4j.inputSize;
        RectF crop = GlUtil.getCenterInsideRectDefault(squareWidth, squareHeight, ratioDistort);

        // The offsets are the normalised margins between crop and square on each side, and
        // cropCorners shrinks the full -1..1 quad by twice that margin so the frame sits
        // letterboxed in the centre.
        offsetX = (squareWidth - crop.width()) * 0.5f;
        offsetY = (squareHeight - crop.height()) * 0.5f;
        offsetX /= squareWidth;
        offsetY /= squareHeight;

        cropCorners = new float[]{
                -1 + 2 * offsetX, -1 + 2 * offsetY,
                1 - 2 * offsetX, -1 + 2 * offsetY,
                -1 + 2 * offsetX, 1 - 2 * offsetY,
                1 - 2 * offsetX, 1 - 2 * offsetY,
        };
    }

    /**
     * 根据失真后的尺寸更新人脸检测图尺寸
     */
    private void updateBufferSize(int width, int height) {
        float ratioDistort = (float) width / (float) height;
        // On the first call 0/0 is NaN, so it always falls through. Afterwards the truncated frame
        // sizes may not reproduce the exact ratio; the sizes are then recomputed, but the buffer
        // is kept when its length is unchanged.
        if (Math.abs(((float) frameWidth / (float) frameHeight) - ratioDistort) < 0.0001f) {
            return;
        }

        // 较长边限制为 FACE_IMAGE_SCALE，另一边按比例计算
        if (ratioDistort > 1.0f) {
            // Example: 1280x720 gives ratio 1.778, frameWidth min(200,1280)=200 and frameHeight
            // (int)(200/1.778)=112, so pixelBuffer is 200*112*4 = 89600 bytes. A frame shorter
            // than 200 on its long side keeps its own size.
            frameWidth = Math.min(FACE_IMAGE_SCALE, width);
            frameHeight = (int) (frameWidth / ratioDistort);
        } else {
            frameHeight = Math.min(FACE_IMAGE_SCALE, height);
            frameWidth = (int) (frameHeight * ratioDistort);
        }

        // 尺寸变化时重建像素缓冲
        int size = frameWidth * frameHeight * 4;
        if (pixelBuffer == null || frameWidth * frameHeight * 4 != pixelBuffer.length) {
            pixelBuffer = new byte[size];
        }
    }

    @Override
    public GlTexture process(GlTexture src, int width, int height) {
        // The result is the input with one extra reference; detection only reads from it and never
        // changes the frame.
        GlTexture output = src.retain();
        // Until initAsync finishes, frames pass through with no detection and DetectData is left
        // as it is.
        if (!ready) {
            return output;
        }

        // One timestamp is shared by this frame's face and body results.
        long timeFrame = System.currentTimeMillis();

        // 人脸检测
        if (faceEnabled) {
            detect(output, width, height, timeFrame);
        }

        // 人物关键点检测
        if (bodyEnabled && GPDeliveryManager.INS.isBodyReady()) {
            updateCrop(width, height);

            // The square FBO is released right after the read-back, before the detector runs.
            final GlTexture postOe = fboPool.createTextureSized(squareWidth, squareHeight);
            fboPool.bindOutput(postOe);
            filter.setPositions(cropCorners);
            filter.draw(output.getTextureId(), GlUtil.flipYMatrix, GlUtil.identityMatrix);
            ByteBuffer pixels = GlUtil.readPixelsDirect(0, 0, squareWidth, squareHeight);
            fboPool.unbindFramebuffer();
            postOe.release();

            // The detector works on the square image, so its points are in square pixels until
            // normalizeKeyPoints.
            float[] keyPoints = MultiPoseDetector.detectBody(pixels, squareWidth, squareHeight);
            float[] normalized = normalizeKeyPoints(keyPoints, squareWidth, squareHeight);
            DetectData.bodyInfo.setInfo(timeFrame, normalized);
        }

        return output;
    }

    @Override
    public void onInit() {
        super.onInit();
        // Detector creation runs off the calling thread, while the filter and pool are set up
        // right away, before ready is set.
        ThreadUtils.runBackground(this::initAsync);

        if (filter == null){
            filter = new ShowFilter();
        }

        fboPool = renderer.getTextureManager();
    }

    @Override
    public void onRelease() {
        super.onRelease();
        // Both flags are written before taking lock, so process stops detecting at once, and an
        // initAsync that has not yet entered the lock returns without creating anything.
        released = true;
        ready = false;

        if (filter != null){
            filter.release();
            filter = null;
        }

        PortraitFaceUtil.release();

        // Detector teardown waits on lock, so it cannot overlap detector creation in initAsync.
        synchronized (lock) {
            if (faceDetector != null) {
                faceDetector.release();
            }
            if (vnnHelper != null) {
                vnnHelper.destroyVNN(VNNHelper.MODEL_FACE);
                vnnHelper = null;
            }
            if (GPDeliveryManager.INS.isBodyReady()) {
                MultiPoseDetector.release();
            }
        }
    }

    /**
     * 创建人脸检测器
     */
    private void createDetector() {
        // The same FeatureGate check picks the detector in detect, so creation and use take the
        // same branch as long as the gate does not change in between.
        if (FeatureGate.isFeatureAllowed()) {
            createVnnDetector();
        } else {
            createMnnDetector();
        }
    }

    private void createMnnDetector() {
        FaceDetector.FaceDetectorCreateConfig config = new FaceDetector.FaceDetectorCreateConfig();
        config.mode = FaceDetector.FaceDetectMode.MOBILE_DETECT_MODE_VIDEO;
        // Creation is asynchronous: faceDetector stays null until onSucceeded, and after a failure
        // it stays null so detectMnn keeps skipping.
        FaceDetector.createInstanceAsync(App.appContext, config, new InstanceCreatedListener<FaceDetector>() {
            @Override
            public void onSucceeded(FaceDetector instance) {
                faceDetector = instance;
            }

            @Override
            public void onFailed(int errorCode, Error e) {
                Log.e("createMNNFaceDetector", "create face detetector failed: " + e);
            }
        });
    }

    private void createVnnDetector() {
        vnnHelper = new VNNHelper(App.appContext);
        vnnHelper.createModels(VNNHelper.MODEL_FACE);
    }

    private void detect(GlTexture src, int width, int height, long timeFrame) {
        if (FeatureGate.isFeatureAllowed()) {
            detectVnn(src, width, height, timeFrame);
        } else {
            detectMnn(src, width, height, timeFrame);
        }

        FaceResult faceResult = getFaceResult();
        // A null result and a count of zero both count as no face.
        boolean hasFace = faceResult != null && faceResult.faceCount > 0;
        // 是否有人脸与上次通知的状态不同时 --> 发送状态
        if (this.hasFace != hasFace) {
            if (listener != null) {
                this.hasFace = hasFace;
                listener.onStateChanged(hasFace);
            }
        }
    }

    /**
     * 使用mnn库检测
     */
    private void detectMnn(GlTexture src, int width, int height, long timeFrame) {
        // 检测器异步创建，尚未就绪时跳过
        if (faceDetector == null) {
            return;
        }

        FaceData[] fall = null;

        // 根据失真尺寸更新人脸检测图尺寸
        updateBufferSize(width, height);
        // uploadFrame copies exactly frameWidth*frameHeight*4 bytes into pixelBuffer, so
        // updateBufferSize must size it first.
        uploadFrame(src);
        FaceDetectionReport[] reports = faceDetector.inference(
                pixelBuffer,
                frameWidth, frameHeight,
                MNNCVImageFormat.RGBA,
                62L, 0, 0,
                MNNFlipType.FLIP_NONE
        );
        if (reports != null && reports.length > 0)
        {
            // Only the first report is used, so at most one face is published per frame.
            FaceData[] fd = new FaceData[1];
            float[] fr = new float[4];

            // 人脸框坐标归一化
            fr[0] = reports[0].rect.left * 1.0f / frameWidth;
            fr[1] = reports[0].rect.top * 1.0f / frameHeight;
            fr[2] = reports[0].rect.right * 1.0f / frameWidth;
            fr[3] = reports[0].rect.bottom * 1.0f / frameHeight;

            // One visibility entry per key point; the copy relies on the detector returning no
            // more visibilities than that.
            float[] visibility = new float[reports[0].keyPoints.length / 2];
            float[] fp = new float[reports[0].keyPoints.length];
            System.arraycopy(reports[0].keyPoints, 0, fp, 0, reports[0].keyPoints.length);
            System.arraycopy(reports[0].visibilities, 0, visibility, 0, reports[0].visibilities.length);
            // 关键点坐标归一化
            for (int i = 0; i < fp.length / 2; i++) {
                // Pixel coordinates become 0..1 fractions of the detection image, e.g. x 100 in a
                // 200-wide image becomes 0.5.
                fp[i * 2 + 0] /= (float) frameWidth;
                fp[i * 2 + 1] /= (float) frameHeight;
            }
            fd[0] = new FaceData(1, fp, fr, visibility);
            fall = reports != null ? fd : null;
        }

        FaceResult faceResult = (fall != null ? new FaceResult(1, fall) : null);
        DetectData.faceInfo.setInfo(timeFrame, faceResult);
    }

    private void detectVnn(GlTexture src, int width, int height, long timeFrame) {
        if (vnnHelper == null || released) {
            return;
        }

        // 根据失真尺寸更新人脸检测图尺寸
        updateBufferSize(width, height);
        uploadFrame(src);

        VNN.VNN_Image image = new VNN.VNN_Image();
        image.width = frameWidth;
        image.height = frameHeight;
        image.data = pixelBuffer;
        image.ori_fmt = 0;
        image.pix_fmt = 6;
        image.mode_fmt = 0;
        vnnHelper.apply(VNNHelper.MODEL_FACE, image, null);

        // Results are read from the helper's frame data after apply, then capped at
        // DetectUtils.getTargetWidth faces.
        FaceResult faceResult = VNNUtils.vnnArr2FaceArr(vnnHelper.faceDetectionFrameData);
        int maxFaceNum = DetectUtils.getTargetWidth();
        if (faceResult != null && faceResult.faceCount > maxFaceNum) {
            faceResult = FaceResult.truncate(faceResult, maxFaceNum);
        }
        DetectData.faceInfo.setInfo(timeFrame, faceResult);
    }

    private void uploadFrame(GlTexture src) {
        // The FBO matches the detection image size, so drawing the full quad scales the frame down
        // to frameWidth x frameHeight.
        final GlTexture postOe = fboPool.createTextureSized(frameWidth, frameHeight);
        fboPool.bindOutput(postOe);

        // A full -1..1 quad is set on every upload because the body path in process leaves
        // cropCorners on the shared filter.
        filter.setPositions(new float[]{-1, -1, 1, -1, -1, 1, 1, 1});
        filter.draw(src.getTextureId(), GlUtil.flipYMatrix, GlUtil.identityMatrix);
        ByteBuffer pixels = GlUtil.readPixelsDirect(0, 0, frameWidth, frameHeight);
        // Rewinds before the bulk get, which copies exactly pixelBuffer.length bytes from the
        // read-back.
        pixels.position(0);
        pixels.get(pixelBuffer);

        fboPool.unbindFramebuffer();
        postOe.release();
    }
}
