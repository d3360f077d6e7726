/*
 * Runs face, body and portrait-segmentation detection on a texture and caches the results in
 * DetectData's static maps, keyed by task id. It reports detection counts through EventReporter,
 * guarded by FeatureFlags. detectAndCache is the entry point: it re-initialises PortraitFaceUtil
 * when the render size changes and stores outlines or contours. For faces it then calls
 * buildVnnFaceCache, which crops each face from the texture, runs VNN landmarks and writes
 * per-face and iris arrays. detectMoles reads cached face data, finds moles in each face crop with
 * a YOLOX detector, paints them onto a mask and blurs it with smoothImage. removeDetectInfo drops
 * single cached entries, and onDestroy clears everything.
 */
package app.edit.export;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.util.Log;
import android.util.Size;

import com.weltetec.moledetect.DetectedObj;
import com.weltetec.moledetect.YOLOXDetector;
import com.weltetec.xt.activity.image.ImageEditActivity;
import com.weltetec.xt.bean.MoleInfoBean;
import com.weltetec.xt.bean.Portrait;
import com.weltetec.xt.detect.DetectData;
import com.weltetec.xt.detect.vnn.VNNHelper;
import com.weltetec.xt.util.BitmapUtil;

import app.beauty.menu.FeatureFlags;
import app.billing.EventReporter;
import app.face.landmark2.FaceTracker;
import app.gl.GlUtil;
import app.gl.model.GlTexture;
import app.portrait.face.PortraitFaceUtil;
import app.util.FaceRectUtils;
import app.util.UriUtils;
import gl.blur.GaussianBlurFilter;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MoleDetectModule extends EditModule
{

    /**
     * Last render size passed to PortraitFaceUtil.init; detectAndCache compares against it so init
     * runs again only when the size changes.
     */
    public int viewWidth;
    public int viewHeight;

    /**
     * Created lazily by buildVnnFaceCache with the face model, then destroyed and set to null in
     * onDestroy.
     */
    public VNNHelper vnnHelper;

    public MoleDetectModule(ImageEditActivity activity)
    {
        super(activity);
    }

    /**
     * Maps a detected count to analytics events: 0 sends the none event, 1 the single event, and
     * any count above 1 the multi event plus, for 2 to 5, a count-specific event. Each event is
     * sent only while its FeatureFlags flag is false, and the flag is set right after, so repeat
     * calls stay silent. Counts above 5 send only the multi event; negative counts and types other
     * than FACE and BODY send nothing. For example, a first FACE result of 3 sends the multi and
     * three-face events.
     */
    public static void reportDetectStage(DetectData.InfoType type, int result)
    {
        if (type == DetectData.InfoType.FACE)
        {
            if (result == 0)
            {
                if (!FeatureFlags.noFaceReported)
                {
                    EventReporter.reportNoFace();
                    FeatureFlags.noFaceReported = true;
                }
            }
            else if (result == 1)
            {
                if (!FeatureFlags.oneFaceReported)
                {
                    EventReporter.reportOneFace();
                    FeatureFlags.oneFaceReported = true;
                }
            }
            else if (result > 1)
            {
                if (!FeatureFlags.multiFaceReported)
                {
                    EventReporter.reportMultiFace();
                    FeatureFlags.multiFaceReported = true;
                }

                if (result == 2)
                {
                    if (!FeatureFlags.twoFacesReported)
                    {
                        EventReporter.reportTwoFaces();
                        FeatureFlags.twoFacesReported = true;
                    }
                }
                else if (result == 3)
                {
                    if (!FeatureFlags.threeFacesReported)
                    {
                        EventReporter.reportThreeFaces();
                        FeatureFlags.threeFacesReported = true;
                    }
                }
                else if (result == 4)
                {
                    if (!FeatureFlags.fourFacesReported)
                    {
                        EventReporter.reportFourFaces();
                        FeatureFlags.fourFacesReported = true;
                    }
                }
                else if (result == 5)
                {
                    if (!FeatureFlags.fiveFacesReported)
                    {
                        EventReporter.reportFiveFaces();
                        FeatureFlags.fiveFacesReported = true;
                    }
                }
            }
        }
        else if (type == DetectData.InfoType.BODY)
        {
            if (result == 0)
            {
                if (!FeatureFlags.noBodyReported)
                {
                    EventReporter.reportNoBody();
                    FeatureFlags.noBodyReported = true;
                }
            }
            else if (result == 1)
            {
                if (!FeatureFlags.oneBodyReported)
                {
                    EventReporter.reportOneBody();
                    FeatureFlags.oneBodyReported = true;
                }
            }
            else if (result > 1)
            {
                if (!FeatureFlags.multiBodyReported)
                {
                    EventReporter.reportMultiBody();
                    FeatureFlags.multiBodyReported = true;
                }

                if (result == 2)
                {
                    if (!FeatureFlags.twoBodiesReported)
                    {
                        EventReporter.reportTwoBodies();
                        FeatureFlags.twoBodiesReported = true;
                    }
                }
                else if (result == 3)
                {
                    if (!FeatureFlags.threeBodiesReported)
                    {
                        EventReporter.reportThreeBodies();
                        FeatureFlags.threeBodiesReported = true;
                    }
                }
                else if (result == 4)
                {
                    if (!FeatureFlags.fourBodiesReported)
                    {
                        EventReporter.reportFourBodies();
                        FeatureFlags.fourBodiesReported = true;
                    }
                }
                else if (result == 5)
                {
                    if (!FeatureFlags.fiveBodiesReported)
                    {
                        EventReporter.reportFiveBodies();
                        FeatureFlags.fiveBodiesReported = true;
                    }
                }
            }
        }
    }

    /**
     * Treats the first float of a detection array as the object count and rounds it, so 2.0f and
     * 1.6f both become 2; a null or empty array reports nothing.
     */
    public static void reportDetectResult(DetectData.InfoType type, float[] result)
    {
        if (result == null || result.length == 0)
        {
            return;
        }
        int resultReportCode = Math.round(result[0]);
        reportDetectStage(type, resultReportCode);
    }

    @Override
    public void onDestroy()
    {
        // DetectData keeps its results in static maps, so they outlive this module unless cleared
        // here.
        DetectData.clear();

        if (vnnHelper != null)
        {
            vnnHelper.destroyVNN(VNNHelper.MODEL_FACE);
            vnnHelper = null;
        }

        if (taskQueue != null)
        {
            // PortraitFaceUtil.release is posted to the drawer's thread instead of being called
            // directly, so it runs there rather than on the caller's thread.
            taskQueue.postToThread(PortraitFaceUtil::release);
        }
    }

    /**
     * synchronized so concurrent calls on this module cannot interleave the size check,
     * PortraitFaceUtil.init and the cache writes. A null faceRect means the whole texture is
     * scanned, and only then are start and result events reported. Returns taskId for FACE or BODY
     * when detection produced data, and for SEGMENT even when no portrait is found; returns -1
     * otherwise.
     */
    public synchronized int detectAndCache(int taskId, int textureId, DetectData.InfoType infoType, Rect faceRect)
    {
        if (faceRect == null)
        {
            if (infoType == DetectData.InfoType.FACE)
            {
                if (!FeatureFlags.faceDetectStartReported)
                {
                    EventReporter.reportFaceDetectStart();
                    FeatureFlags.faceDetectStartReported = true;
                }
            }
            else if (infoType == DetectData.InfoType.BODY)
            {
                if (!FeatureFlags.bodyDetectStartReported)
                {
                    EventReporter.reportBodyDetectStart();
                    FeatureFlags.bodyDetectStartReported = true;
                }
            }
        }

        float[] data = null;

        Size texSize = activity.imageEditor.getRenderSize();
        // On the first call viewWidth and viewHeight are 0, so any nonzero render size triggers
        // init; after that init repeats only on a size change.
        if (viewWidth != texSize.getWidth() || viewHeight != texSize.getHeight())
        {
            viewWidth = texSize.getWidth();
            viewHeight = texSize.getHeight();
            PortraitFaceUtil.init(texSize.getWidth(), texSize.getHeight());
        }

        if (infoType == DetectData.InfoType.FACE)
        {
            if (faceRect == null)
            {
                data = PortraitFaceUtil.getOutline(textureId);
            }
            else
            {
                data = PortraitFaceUtil.getOutlineInRect(textureId, faceRect);
            }
            if (data == null)
            {
                return -1;
            }
            // The outline must be cached first, because buildVnnFaceCache reads it back from
            // DetectData.faceData under the same key.
            DetectData.faceData.put(taskId, data);

            // taskId becomes buildVnnFaceCache's faceIndex, so the VNN and iris arrays are stored
            // under the same key as the outline.
            buildVnnFaceCache(taskId, textureId);
        }
        else if (infoType == DetectData.InfoType.BODY)
        {
            if (faceRect == null)
            {
                data = PortraitFaceUtil.getContours(textureId);
            }
            else
            {
                data = PortraitFaceUtil.getContoursInRect(textureId, faceRect);
            }
            if (data == null)
            {
                return -1;
            }
            DetectData.bodyData.put(taskId, data);
        }
        else if (infoType == DetectData.InfoType.SEGMENT)
        {
            Portrait portraitInfo = PortraitFaceUtil.segmentPortrait(textureId);
            if (portraitInfo != null)
            {
                // When no portrait is found the map is left unchanged. data stays null on this
                // path, so the result report below returns without sending anything.
                DetectData.portraits.put(taskId, portraitInfo);
            }
        }
        else
        {
            return -1;
        }

        if (faceRect == null)
        {
            reportDetectResult(infoType, data);
        }

        return taskId;
    }

    @Deprecated
    public ConcurrentHashMap<Integer, MoleInfoBean> detectMoles(int taskId, String origPath)
    {
        // Maps a face's position in faceData to a MoleInfoBean. The map comes back empty when
        // there is no cached face, the image cannot be loaded, the detector fails to start, or no
        // face has a detection at or above the threshold.
        ConcurrentHashMap<Integer, MoleInfoBean> rst = new ConcurrentHashMap<>();

        Map<Integer, RectF> allFacesRect = new HashMap<>();

        float[] faceData = DetectData.faceData.get(taskId);
        // faceData[0] holds the face count, as in buildVnnFaceCache.
        if (faceData == null || faceData[0] <= 0)
        {
            return rst;
        }

        Bitmap origBitmap;
        // origPath may be a file path or a Uri string, and each form goes through its own decoder.
        if (!UriUtils.isUriString(origPath))
        {
            origBitmap = BitmapUtil.loadBitmap(origPath);
        }
        else
        {
            Uri uri = Uri.parse(origPath);
            origBitmap = BitmapUtil.decodeUriBitmap(activity, uri);
        }


        // loadIfNeed comes before initNet. A failed init or an invalid bitmap returns before any
        // drawing resources are created.
        YOLOXDetector.loadIfNeed();
        boolean vnnSuccess = YOLOXDetector.initNet();
        if (!BitmapUtil.isBitmapValid(origBitmap) || !vnnSuccess)
        {
            return rst;
        }

        // Caps the working bitmap at 1080 by 1080; every pixel coordinate below is in this
        // bitmap's space.
        Bitmap origFitMaxBitmap = BitmapUtil.fitBitmapWithRecycle(origBitmap, 1080, 1080, false);

        // The mask is a copy of the same size, so the mole ellipses drawn on it line up with the
        // working bitmap pixel for pixel.
        Bitmap overlayMaskBitmap = origFitMaxBitmap.copy(Bitmap.Config.ARGB_8888, true);
        Canvas maskBitmapCanvas = new Canvas(overlayMaskBitmap);
        // CLEAR mode wipes the copied pixels to fully transparent, leaving only the red ellipses
        // drawn later.
        maskBitmapCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        Paint circlePaint = new Paint();
        circlePaint.setColor(Color.RED);
        circlePaint.setAntiAlias(true);
        circlePaint.setStrokeWidth(1f);

        // Holds one face's points as x,y pairs (106 pairs) and its four bound values;
        // copyFacePoints refills both for each face.
        float[] points = new float[212];
        float[] bounds = new float[4];

        for (int i = 0; i < faceData[0]; ++i)
        {
            if (FaceRectUtils.copyFacePoints(faceData, i, points, bounds))
            {
                // 将点坐标从 [-1, 1] 转换为位图像素坐标（y 轴翻转）
                for (int j = 0; j < points.length / 2; ++j)
                {
                    // With a width of 1080, x = -1 maps to 0 and x = 0 maps to 540; y = 1 maps to
                    // row 0 and y = -1 maps to the full height.
                    points[2 * j] = (0.5f + points[2 * j] / 2.f) * origFitMaxBitmap.getWidth();
                    points[2 * j + 1] = origFitMaxBitmap.getHeight() - (0.5f + points[2 * j + 1] / 2.f) * origFitMaxBitmap.getHeight();
                }

                // l and r are clamped to the bitmap width here. b and t are converted the same way
                // with y flipped, but they are clamped only after padding.
                float l = Math.max((0.5f + bounds[0] / 2) * origFitMaxBitmap.getWidth(), 0);
                float b = (1.0f - (0.5f + bounds[1] / 2)) * origFitMaxBitmap.getHeight();
                float r = Math.min((0.5f + bounds[2] / 2) * origFitMaxBitmap.getWidth(), origFitMaxBitmap.getWidth());
                float t = (1.0f - (0.5f + bounds[3] / 2)) * origFitMaxBitmap.getHeight();

                // Horizontal padding is a tenth of the box width on each side. The edge built from
                // b moves out by half the box height, and the edge built from t by a tenth. For l
                // = 100, r = 300, b = 200, t = 500 the crop becomes 80, 50, 320, 530.
                float addPadding_left = 0.1f * Math.abs(r - l);
                float addPadding_right = 0.1f * Math.abs(r - l);
                float addPadding_width = 0.5f * Math.abs(t - b);
                float addPadding_height = 0.1f * Math.abs(t - b);

                float left = Math.max(0, l - addPadding_left);
                float top = Math.max(0, b - addPadding_width);
                float right = Math.min(r + addPadding_right, origFitMaxBitmap.getWidth());
                float bottom = Math.min(t + addPadding_height, origFitMaxBitmap.getHeight());

                RectF faceRect = new RectF(left, top, right, bottom);
                // The crop is cut at truncated integer edges. Mole boxes from the detector are
                // relative to this crop and are shifted back by faceRect.left and faceRect.top.
                Bitmap bitBitmap = Bitmap.createBitmap(origFitMaxBitmap, (int) left, (int) top, (int) faceRect.width(), (int) faceRect.height());

                DetectedObj[] res = PortraitFaceUtil.detectMoles(bitBitmap);
                if (res == null || res.length == 0)
                {
                    continue;
                }

                boolean noneDrawn = true;
                for (DetectedObj obj : res)
                {
                    // Detections with a probability below 0.1 are skipped and do not clear
                    // noneDrawn.
                    if (obj.prob < 0.1)
                        continue;

                    // Shifts the detector box from crop space to working-bitmap space. It is then
                    // padded and painted as a filled red ellipse, since drawArc sweeps 360 degrees
                    // with the paint's default fill style.
                    RectF rectF = new RectF();
                    rectF.left = faceRect.left + obj.x;
                    rectF.top = faceRect.top + obj.y;
                    rectF.right = faceRect.left + obj.x + obj.w;
                    rectF.bottom = faceRect.top + obj.y + obj.h;

                    // 痘痘面积加大
                    float pad_ratio = 0.25f;
                    // Example: a 20 by 10 box at offset 5,5 in a crop starting at 80,50 spans 85,
                    // 55, 105, 65. After padding it spans 80, 52.5, 110, 67.5.
                    rectF.left -= (pad_ratio * obj.w);
                    rectF.top -= (pad_ratio * obj.h);
                    rectF.right += (pad_ratio * obj.w);
                    rectF.bottom += (pad_ratio * obj.h);

                    // 画出椭圆
                    maskBitmapCanvas.drawArc(rectF, 0f, 360f, true, circlePaint);

                    noneDrawn = false;
                }

                // noneDrawn is still true only when every detection fell below the threshold, and such
                // faces get no entry.
                if (noneDrawn)
                {
                    continue;
                }
                else
                {
                    // Stores the padded face crop, not the mole boxes, normalized to 0..1 by the
                    // working bitmap size; for example, left 80 on a 1080-wide bitmap becomes
                    // about 0.074.
                    RectF rectF = new RectF();
                    rectF.left = faceRect.left / origFitMaxBitmap.getWidth();
                    rectF.top = faceRect.top / origFitMaxBitmap.getHeight();
                    rectF.right = (faceRect.left + faceRect.width()) / origFitMaxBitmap.getWidth();
                    rectF.bottom = (faceRect.top + faceRect.height()) / origFitMaxBitmap.getHeight();
                    allFacesRect.put(i, rectF);
                }
            }
        }

        YOLOXDetector.loadIfNeed();
        // Every path that got past initNet reaches this release, because the face loop has no
        // early exit.
        YOLOXDetector.releaseNet();

        // The working bitmap is no longer needed once all crops are cut; the mask bitmap is still
        // needed for the texture below.
        BitmapUtil.recycleBitmap(origFitMaxBitmap);

        if (allFacesRect.isEmpty())
        {
            BitmapUtil.recycleBitmap(origBitmap);
            BitmapUtil.recycleBitmap(overlayMaskBitmap);
            return rst;
        }

        // smoothImage returns a new texture, so the unblurred input texture can be released
        // straight after.
        GlTexture overlayTex = new GlTexture(overlayMaskBitmap);
        GlTexture maskTex = smoothImage(overlayTex);
        overlayTex.release();

        // 得到 mola 信息
        {
            for (int index : allFacesRect.keySet())
            {
                RectF rectF = allFacesRect.get(index);
                // Each face entry gets its own GlTexture from a separate readBitmap() call on the
                // same blurred full-image mask, paired with that face's normalized rect.
                rst.put(index, new MoleInfoBean(rectF, new GlTexture(maskTex.readBitmap())));
            }
            // maskTex is released only after the loop, since every entry reads from it.
            maskTex.release();
        }

        BitmapUtil.recycleBitmap(origBitmap);
        BitmapUtil.recycleBitmap(overlayMaskBitmap);

        return rst;
    }

    public void buildVnnFaceCache(int faceIndex, int textureId)
    {
        // faceIndex is the task key used by detectAndCache. faceData[0] is the face count, and
        // FaceRectUtils parses the values that follow it.
        float[] faceData = DetectData.faceData.get(faceIndex);
        if (faceData == null)
        {
            return;
        }

        if (faceData[0] > 0)
        {
            RectF[] faceRectArr = FaceRectUtils.parseFaceBounds(faceData);
            int faceCount = (int) faceData[0];
            // Crop rects are scaled by the post pass output size, and readBitmap takes pixel
            // coordinates in that size.
            Size postSize = taskQueue.getPostPass().getOutputSize();
            int vnnFacePointCount = 568;

            // 裁剪时在人脸框四周各扩展的比例
            float FACE_ANALYSIS_PAD = 0.25f;

            // Layout: index 0 holds the number of faces written, followed by one 568-float slot
            // per kept face. The iris array has its count at 0, followed by four floats per face.
            float[] vnnImageFaceInfo = new float[faceCount * vnnFacePointCount + 1];
            float[] vnnImageIrisInfo = new float[faceCount * 4 + 1]; // 1 人脸个数    4 虹膜框数据(A点(x,y)，B点(x,y))
            vnnImageFaceInfo[0] = 0f;
            vnnImageIrisInfo[0] = 0f;
            int cutFaceCount = 0;
            for (int index = 0; index < faceCount; index++)
            {
                // Stops early if parseFaceBounds returned fewer rects than the stored count.
                if (index >= faceRectArr.length)
                {
                    break;
                }
                RectF rectF = faceRectArr[index]; // 相对坐标值在0 到 1之间
                // Grows the normalized rect by a quarter of its size on each side, then scales to
                // pixels. With left 0.4, right 0.6 and a 1000-pixel output, left becomes 350 and
                // right 650.
                int left = (int) ((rectF.left - rectF.width() * FACE_ANALYSIS_PAD) * postSize.getWidth());
                int top = (int) ((rectF.top - rectF.height() * FACE_ANALYSIS_PAD) * postSize.getHeight());
                int right = (int) ((rectF.right + rectF.width() * FACE_ANALYSIS_PAD) * postSize.getWidth());
                int bottom = (int) ((rectF.bottom + rectF.height() * FACE_ANALYSIS_PAD) * postSize.getHeight());

                // Clamps to the output and keeps right above left and bottom above top. readBitmap
                // therefore gets at least one pixel each way, unless left or top was clamped to
                // the far edge.
                left = Math.min(postSize.getWidth(), Math.max(0, left));
                top = Math.min(postSize.getHeight(), Math.max(0, top));
                right = Math.min(postSize.getWidth(), Math.max(left + 1, right));
                bottom = Math.min(postSize.getHeight(), Math.max(top + 1, bottom));

                Bitmap bmp = GlUtil.readBitmap(textureId, left, top, right - left, bottom - top);

                // The VNN helper and its face model are built once, on first use, and only while
                // the activity is still alive.
                if (vnnHelper == null && !isActivityGone())
                {
                    vnnHelper = new VNNHelper(activity);
                    vnnHelper.createModels(VNNHelper.MODEL_FACE);
                }

                float[] faceInfo = PortraitFaceUtil.detectFaceLandmarks(vnnHelper, bmp, true);
                if (faceInfo == null)
                {
                    // 未检测到人脸
                    cutFaceCount++;
                    // faceData shrinks with each removal, so the position to drop is the index
                    // minus earlier removals. With three faces where faces 0 and 2 fail, the first
                    // removal drops position 0 and the second drops position 1, which is the old
                    // face 2. The shrunk array is written back to the cache.
                    float[] copyOldFaceData = FaceRectUtils.removeFace(faceData, index - cutFaceCount + 1);
                    faceData = copyOldFaceData;
                    DetectData.faceData.put(faceIndex, copyOldFaceData);

                    continue;
                }

                // 在结果数组中的人脸序号
                int relativeLeft = index - cutFaceCount;

                // Kept faces are packed without gaps: the slot number is the index minus failed
                // faces so far, and each slot starts one past its multiple of 568 because index 0
                // holds the count.
                System.arraycopy(faceInfo, 0, vnnImageFaceInfo, relativeLeft * vnnFacePointCount + 1, faceInfo.length);
                vnnImageFaceInfo[0]++;

                // 裁剪框写在每张脸数据的最后四位
                vnnImageFaceInfo[relativeLeft * vnnFacePointCount + vnnFacePointCount - 3] = (float) (left) / (float) postSize.getWidth(); // left
                // Example: a left of 350 on a 1000-pixel output width is stored as 0.35.
                vnnImageFaceInfo[relativeLeft * vnnFacePointCount + vnnFacePointCount - 2] = (float) (top) / (float) postSize.getHeight(); // top
                vnnImageFaceInfo[relativeLeft * vnnFacePointCount + vnnFacePointCount - 1] = (float) (right) / (float) postSize.getWidth(); // right
                vnnImageFaceInfo[relativeLeft * vnnFacePointCount + vnnFacePointCount] = (float) (bottom) / (float) postSize.getHeight(); // bottom

                // 计算虹膜框数据
                {
                    vnnImageIrisInfo[0]++;
                    // A(x,y)  B(x,y)
                    int relativeFaceLeft = index - cutFaceCount;
                    // Entries 560 to 563 of faceInfo are read as points A and B, in fractions of
                    // the crop bitmap. Adding the crop origin and dividing by the output size
                    // gives whole-image fractions, for example (350 + 0.5 * 300) / 1000 = 0.5.
                    vnnImageIrisInfo[relativeFaceLeft * 4 + 1] = (left + faceInfo[560] * bmp.getWidth()) / (float) postSize.getWidth(); // A.x
                    vnnImageIrisInfo[relativeFaceLeft * 4 + 2] = (top + faceInfo[560 + 1] * bmp.getHeight()) / (float) postSize.getHeight(); // A.y
                    vnnImageIrisInfo[relativeFaceLeft * 4 + 3] = (left + faceInfo[560 + 2] * bmp.getWidth()) / (float) postSize.getWidth(); // B.x
                    vnnImageIrisInfo[relativeFaceLeft * 4 + 4] = (top + faceInfo[560 + 3] * bmp.getHeight()) / (float) postSize.getHeight(); // B.y
                }

            }

            // Both arrays are stored even when every face failed, in which case their count is 0.
            DetectData.segmentData.put(faceIndex, vnnImageFaceInfo);
            DetectData.irisData.put(faceIndex, vnnImageIrisInfo);

            // Reads faceData again because failed faces may have replaced the cached array.
            // mergeFaces then gets the VNN results together with the possibly shrunk outline for
            // the same key.
            if (DetectData.faceData.containsKey(faceIndex))
            {
                float[] ref106FaceData = DetectData.faceData.get(faceIndex);
                if (ref106FaceData != null)
                {
                    FaceTracker.mergeFaces(vnnImageFaceInfo, ref106FaceData);
                }
            }
        }

    }

    /**
     * Blurs with radius 5 and sigma 5 through a middle texture, stepping one texel at a time (1/w,
     * 1/h). The input is not released here; the returned texture is new, and the caller must
     * release it.
     */
    public final GlTexture smoothImage(GlTexture maskTex)
    {
        // 高斯模糊
        int w = maskTex.getWidth();
        int h = maskTex.getHeight();
        GlTexture midTexture = new GlTexture(w, h);
        GlTexture outTexture = new GlTexture(w, h);
        GaussianBlurFilter gaussianBlurFilter = new GaussianBlurFilter();
        gaussianBlurFilter.inputTexture = maskTex;
        gaussianBlurFilter.middleTexture = midTexture;
        gaussianBlurFilter.outputTexture = outTexture;
        gaussianBlurFilter.radius = 5;
        gaussianBlurFilter.sigma = 5f;
        gaussianBlurFilter.stepX = 1.f / w;
        gaussianBlurFilter.stepY = 1.f / h;
        gaussianBlurFilter.apply();
        gaussianBlurFilter.release();
        midTexture.release();

        return outTexture;
    }


    /**
     * Deletes the entry whose key equals isLeftFaceOrBody from the maps for the given type: FACE
     * uses faceData and segmentData, BODY uses bodyData, SEGMENT uses portraits, VNN_FACE uses
     * segmentData, and IRIS uses vnnFaceData. Other types do nothing. Each loop breaks right after
     * remove, so its iterator is never advanced after the map changes.
     */
    public void removeDetectInfo(int isLeftFaceOrBody, DetectData.InfoType infoType)
    {
        if (infoType == DetectData.InfoType.FACE)
        {
            Iterator<Integer> it = DetectData.faceData.keySet().iterator();
            while (it.hasNext())
            {
                Integer key = it.next();
                if (isLeftFaceOrBody == key)
                {
                    DetectData.faceData.remove(key);
                    break;
                }
            }

            Iterator<Integer> itVNN = DetectData.segmentData.keySet().iterator();
            while (itVNN.hasNext())
            {
                Integer key = itVNN.next();
                if (isLeftFaceOrBody == key)
                {
                    DetectData.segmentData.remove(key);
                    break;
                }
            }

            // Sizes are logged at error level after the removal.
            Log.e("EditDetectModule", "removeDetectInfo: vnnImageFaceInfo size = " + DetectData.segmentData.size());
            Log.e("EditDetectModule", "removeDetectInfo: imageFaceInfo size = " + DetectData.faceData.size());
        }
        else if (infoType == DetectData.InfoType.BODY)
        {
            Iterator<Integer> it = DetectData.bodyData.keySet().iterator();
            while (it.hasNext())
            {
                Integer key = it.next();
                if (isLeftFaceOrBody == key)
                {
                    DetectData.bodyData.remove(key);
                    break;
                }
            }

            Log.e("EditDetectModule", "removeDetectInfo: imageBodyInfo size = " + DetectData.bodyData.size());
        }
        else if (infoType == DetectData.InfoType.SEGMENT)
        {
            Iterator<Integer> it = DetectData.portraits.keySet().iterator();
            while (it.hasNext())
            {
                Integer key = it.next();
                if (isLeftFaceOrBody == key)
                {
                    DetectData.portraits.remove(key);
                    break;
                }
            }

            Log.e("EditDetectModule", "removeDetectInfo: imagePortraitInfo size = " + DetectData.portraits.size());
        }
        else if (infoType == DetectData.InfoType.VNN_FACE)
        {
            Iterator<Integer> it = DetectData.segmentData.keySet().iterator();
            while (it.hasNext())
            {
                Integer key = it.next();
                if (isLeftFaceOrBody == key)
                {
                    DetectData.segmentData.remove(key);
                    break;
                }
            }

            Log.e("EditDetectModule", "removeDetectInfo: vnnImageFaceInfo size = " + DetectData.segmentData.size());
        }
        else if (infoType == DetectData.InfoType.IRIS)
        {
            Iterator<Integer> it = DetectData.vnnFaceData.keySet().iterator();
            while (it.hasNext())
            {
                Integer key = it.next();
                if (isLeftFaceOrBody == key)
                {
                    DetectData.vnnFaceData.remove(key);
                    break;
                }
            }

            Log.e("EditDetectModule", "removeDetectInfo: imageIrisInfo size = " + DetectData.vnnFaceData.size());
        }
    }

    @Override
    public void onCreate()
    {
    }
}
