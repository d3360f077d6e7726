/*
 * Builds per-frame stretch parameters from a free-stretch edit item and face landmark data,
 * renders them through a FreeStretchFilter engine, then draws the engine's texture into a new
 * framebuffer texture of the source size. Protected regions are the item's manual circles plus,
 * when auto protection is on, an outline and center for each face lying wholly inside the stretch
 * band. applyStretch drives the flow: fillParams, engine setup and render, then drawStretched,
 * which centers the engine result by passing a sub-rectangle to the fragment shader.
 * setFramebuffer must come before applyStretch, and so must setViewSize, because manual circle
 * outlines divide by the view height.
 */
package app.edit.freestretch;

import android.graphics.PointF;
import android.graphics.RectF;
import android.opengl.GLES20;

import com.weltetec.xt.model.video.FreeStretchEditInfo;

import app.beauty.face2.GlShaderProgram;
import app.face.contour.LandmarkGeometry;
import app.face.contour.PointGeometry;
import app.filter2.ShowFilter;
import app.gl.GlUtil;
import app.gl.model.GlTexture;
import app.gl.model.TextureManager;
import app.util.FaceRectUtils;

import java.util.ArrayList;
import java.util.List;

import org.opencv.core.Size;

public class FreeStretchFilter2 extends GlShaderProgram {
    public Size viewSize = new Size();//视图区域尺寸
    public TextureManager framebuffer;//帧缓冲，用于输出编辑之后的图片
    public FreeStretchFilter engine;
    public StretchParams params;

    public FreeStretchFilter2() {
        super(
                "" +
                        "precision highp float;\n" +
                        "attribute vec4 position;\n" +
                        "attribute vec2 aTextureCoord;\n" +
                        "varying vec2 textureCoordinate;\n" +
                        "uniform mat4 vertexMatrix;\n" +
                        "uniform mat4 textureMatrix;\n" +
                        "void main()\n" +
                        "{\n" +
                        "    gl_Position = vertexMatrix * position;\n" +
                        "    textureCoordinate = (textureMatrix * vec4(aTextureCoord, 0.0, 1.0)).xy;" +
                        "}" +
                        "",
                GlUtil.getShaderString("shader/freestretch/video_free_stretch_fs.glsl"),
                true
        );
        engine = new FreeStretchFilter();
        params = new StretchParams();
    }

    public void setFramebuffer(TextureManager framebuffer) {
        this.framebuffer = framebuffer;
    }

    public void setViewSize(int width, int height) {
        viewSize.width = width;
        viewSize.height = height;
    }

    public void setListener(ShowFilter listener) {
        if (engine != null) {
            engine.setRenderer(listener);
        }
    }

    //组装拉伸数据
    public final void fillParams(
            StretchParams sParams,
            FreeStretchEditInfo sItem,
            float[] sData,
            int width,
            int height) {
        //1.赋值方向和上下左右边界
        sParams.horizontal = sItem.isVertical; //方向
        // Edges are unit coordinates of the band; findIntersectingIndices rebuilds the same band
        // from them, using top and bottom when isVertical is true and left and right otherwise.
        sParams.startY = sItem.top; //上值
        sParams.endY = sItem.bottom; //下值
        sParams.startX = sItem.left; //左值
        sParams.endX = sItem.right; //右值

        //2.自动保护情况下，从模型数据中找到相交矩形的项
        List<PointF> autoCenters = new ArrayList<>();
        List<List<PointF>> autoRings = new ArrayList<>();

        //3.从人脸数据中找到位于拉伸区域内的人脸
        if (sData != null && sData[0] > 0) {
            //找到相交矩形的面部的项
            List<Integer> indices = findIntersectingIndices(sItem, sData);
            // sData[0] holds the face count; indices come from rectangles parsed from the same
            // array, so each i here names the same face.
            int faceCount = (int) sData[0];
            float[] contour = new float[106 * 2]; //轮廓点数组
            float[] bounds = new float[4]; //矩形点数组

            for (int i = 0; i < faceCount; i++) {
                //如果找到了
                if (indices.contains(i)) {
                    //获取对应脸部的轮廓数据
                    if (!FaceRectUtils.copyFacePoints(sData, i, contour, bounds)) {
                        // A failed copy ends the whole loop, so later faces get no protection
                        // either.
                        break;
                    }

                    //将数组里面的目标纹理坐标点转单位坐标
                    FaceRectUtils.toUnitPoints(contour);

                    // Contour point 46 is this face's center: every ring point below is placed
                    // relative to it, and it is stored as the face's anchor, so autoCenters and
                    // autoRings stay index-matched.
                    PointF noseBottom = new PointF(contour[46 * 2], contour[46 * 2 + 1]);
                    List<PointF> outset = new ArrayList<>();

                    PointF size = new PointF(width, height);
                    // First part of the ring: contour points 0 through 32, 33 in all, in ascending
                    // order, each passed through lerpPoints from the center with factor 1.1.
                    for (int j = 0; j <= 32; j++) {
                        PointF current = new PointF(contour[j * 2], contour[j * 2 + 1]);
                        current = PointGeometry.lerpPoints(noseBottom, current, 1.1f);
                        outset.add(current);
                    }

                    float[] pts = LandmarkGeometry.toContourScaled(contour, width, height);
                    int valLast = pts.length / 2 - 1;
                    // u is the middle index; next = |j − u| / u is 1 at both ends and 0 at the
                    // middle. Example: with 33 points, valLast is 32 and u is 16, so j = 16 gives
                    // 0 and j = 0 or 32 gives 1.
                    float u = valLast / 2.0f;
                    for (int j = valLast; j >= 0; j--) {
                        PointF inset = new PointF(pts[j * 2], pts[j * 2 + 1]);
                        inset = PointGeometry.divideComponents(inset, size);
                        float next = Math.abs(j - u) / u;
                        // The factor is PointGeometry.lerp of next squared between 1.25 and 1.1,
                        // so it shifts smoothly from the middle of this backward walk to its ends.
                        inset = PointGeometry.lerpPoints(noseBottom, inset, PointGeometry.lerp(next * next, 1.25f, 1.1f));
                        outset.add(inset);
                    }
                    autoCenters.add(noseBottom);
                    autoRings.add(outset);
                }
            }
        }

        //4、手动保护中心，自动保护打开时再加上人脸中心
        sParams.anchors = new ArrayList<>();
        // Anchors start as the manual centers; face centers are appended only when
        // autoProtectOpen, so manual entries always come first.
        sItem.getManualCenters(sParams.anchors);
        List<PointF> targetCenters = new ArrayList<>(sParams.anchors);

        if (sItem.autoProtectOpen) {
            targetCenters.addAll(autoCenters);
        }

        //保护区域中心点及其数量
        sParams.anchors = targetCenters;
        sParams.pointCount = targetCenters.size();

        //5、保护区轮廓：手动保护圆，自动保护打开时再加上人脸轮廓
        List<List<PointF>> finalRings = new ArrayList<>(buildManualRingOutlines(sItem));
        if (sItem.autoProtectOpen) {
            finalRings.addAll(autoRings);
        }

        sParams.ringPoints = finalRings;
    }

    /**
     * Returns a new width by height texture; the engine's own output size may differ, and
     * drawStretched fits it inside that texture.
     */
    public GlTexture applyStretch(
            GlTexture input,
            int width,
            int height,
            FreeStretchEditInfo item,
            float[] faceData) {
        //将视频中的人脸识别数据和 编辑模型数据进行组装拉伸数据
        fillParams(params, item, faceData, width, height);
        //设置引擎里面的参数
        engine.setParams(params);
        engine.setStretchAmount(item.scale); //拉伸程度
        engine.setImageSize(new Size(width, height)); //视频宽度、高度

        int texId = engine.render(input.getTextureId());
        // 获取输出尺寸
        Size editedOutputSize = engine.getOutputSize();

        // 创建输出纹理
        GlTexture output = framebuffer.createTextureSized(width, height);
        framebuffer.bindOutput(output);

        // 应用拉伸后的纹理
        drawStretched(
                texId,
                width,
                height,
                (int) editedOutputSize.width,
                (int) editedOutputSize.height
        );

        framebuffer.unbindFramebuffer();
        return output;
    }

    /**
     * Fits the target's aspect ratio inside the source rectangle and passes the centered result,
     * as unit fractions, to the shader. Example: source 1000×1000, engine output 1000×800, ratio
     * 1.25 > 1, fit 1000×800, fractions 1.0 and 0.8, so left 0, right 1, top 0.1, bottom 0.9.
     */
    public final void drawStretched(int textureId, int sourceWidth, int sourceHeight, int targetWidth, int targetHeight) {
        // 1. 创建目标区域矩形
        //                                                     原始视频宽度、高度
        Size viewTargetSize = fitInside(new Size(targetWidth, targetHeight), new RectF(0, 0, sourceWidth, sourceHeight));
        viewTargetSize.width = viewTargetSize.width / sourceWidth; //缩放值
        viewTargetSize.height = viewTargetSize.height / sourceHeight;//缩放值

        // 2. 使用着色器程序并设置参数
        GLES20.glUseProgram(program);

        //分别为计算画面没有占满屏幕的情况，多余的区域纹理坐标给补齐
        setUniform("left", "1f", (float) ((1.0 - viewTargetSize.width) / 2));
        setUniform("right", "1f", (float) ((1.0 - viewTargetSize.width) / 2 + viewTargetSize.width));
        setUniform("top", "1f", (float) ((1.0 - viewTargetSize.height) / 2));
        setUniform("bottom", "1f", (float) ((1.0 - viewTargetSize.height) / 2 + viewTargetSize.height));

        bindTexture("inputImageTexture", textureId, 0);

        draw();
    }

    //获取保护区域部位循环数据
    public final List<List<PointF>> buildManualRingOutlines(FreeStretchEditInfo item) {
        List<List<PointF>> outlines = new ArrayList<>(); //保护区数据
        List<PointF> centers = new ArrayList<>(); //每个保护区中心点
        List<Float> shapes = new ArrayList<>(); //每个保护区的半径
        item.getManualCenters(centers);
        item.getManualRadii(shapes);
        // 检查半径列表是否有效
        if (shapes.size() > 0) {
            // 遍历所有锚点
            for (int i = 0; i < centers.size(); i++) {
                PointF center = centers.get(i);
                float radius = shapes.get(i);

                List<PointF> circlePoints = new ArrayList<>();
                for (int index = 0; index < 80; index++) {
                    //角弧度
                    float angleRadian = (float) ((Math.PI * 2) / 80);
                    //x轴的值
                    float x = (float) (center.x + radius * Math.cos(index * angleRadian));
                    //y轴的值，按视图宽高比修正
                    float y = (float) (center.y + (radius * Math.sin(index * angleRadian)) * viewSize.width / viewSize.height);
                    //点顺序 先x后y
                    circlePoints.add(new PointF(x, y));
                }

                outlines.add(circlePoints);
            }
        }
        // 返回生成的轮廓
        return outlines;
    }

    /**
     * Keeps indices of faces whose bounds lie wholly inside the band; a face crossing a band edge
     * is left out. The band spans the full width between top and bottom when isVertical is true,
     * otherwise the full height between left and right.
     */
    public final List<Integer> findIntersectingIndices(FreeStretchEditInfo item, float[] faceData) {
        //编辑模式对象创建一个矩形
        RectF sourceRect = item.isVertical
                ? new RectF(0, item.top, 1, item.bottom)
                : new RectF(item.left, 0, item.right, 1);
        //返回人脸的矩形数据，多个人返回多个矩形
        RectF[] faceRects = FaceRectUtils.parseFaceBounds(faceData);
        //集合中只保存faceData 中矩形在 sourceRect矩形里面的项
        List<Integer> indices = new ArrayList<>();
        //循环faceRects，看看哪几个矩形在sourceRect中
        for (int i = 0; i < faceRects.length; i++) {
            if (containsRect(sourceRect, faceRects[i])) {
                indices.add(i);
            }
        }
        return indices;
    }

    /**
     * Edges are inclusive, so a face touching the band edge still counts.
     */
    public final boolean containsRect(RectF a, RectF b) {
        return a.left <= b.left && a.right >= b.right
                && a.top <= b.top && a.bottom >= b.bottom;
    }

    /**
     * Largest size with s1's aspect ratio that fits in s2: width-limited when s1 is wider than s2,
     * otherwise height-limited. Example: s1 800×1000 in 1000×1000 has ratio 0.8, giving 800×1000.
     */
    public final Size fitInside(Size s1, RectF s2) {
        float r1 = (float) (s1.width / s1.height);
        float r2 = s2.width() / s2.height();
        if (r1 > r2) {
            return new Size(s2.width(), s2.width() / r1);
        } else {
            return new Size(s2.height() * r1, s2.height());
        }
    }

}
