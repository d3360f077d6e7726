/*
 * Turns per-person body landmarks into uniform arrays for a full-screen GLES 2.0 reshaping pass,
 * then draws that pass. Landmarks arrive normalized and are scaled by the size from setViewSize,
 * so setViewSize must run before computeAll. computeAll fills the legs and stretch arrays plus one
 * mode-specific set for a person. draw then uploads every array, including values left from
 * earlier frames or other modes, and passes shapeMode as waist_mode. Per-person data sits in
 * fixed-size blocks (4, 6 or 9 floats) sized from pointCount, and the same count is written into
 * the shader source before compiling.
 */
package app.filter.bodyshape;

import android.graphics.PointF;
import android.opengl.GLES20;
import android.util.Log;

import app.config.DevicePerformance;
import app.gl.GlUtil;

public class BodyShaper {
    /**
     * Holds the linked GL program id; release sets it to -1.
     */
    public int program;
    public final int pointCount;

    public int shapeMode;
    /**
     * setStrength keeps this between 1.0 and about 1.3, and computeStretch copies it into slot 6
     * of stretchParams, so a change reaches the shader only after the next computeStretch.
     */
    public float strength = 1.0f;           // 强度
    public float viewWidth, viewHeight;

    public float[] legsParam; // left, right, top, bottom
    public float[] legsMinMax; // min x, max x, min y, max y
    /**
     * Slots 0 and 1 are written by computeLegs and slot 2 by setLegsScale or resetLegsScale; slot
     * 3 is not written in this class and stays 0.
     */
    public float[] legsCenterScale; // center x/y, scale

    public float[] waistParam; // left, right, top, bottom
    public float[] waistMinMax; // min x, max x, min y, max y
    /**
     * Slots 0 and 1 come from computeWaist and slot 2 from setWaistScale or resetWaistScale, so
     * the scale survives recomputation.
     */
    public float[] waistCenterScale; // center x/y, scale

    public float[] hipParams;
    public float[] waistCurve;
    public float[] chestCurve;
    public float[] stretchParams;

    public BodyShaper(int pointCount) {
        this.pointCount = pointCount;
        // allocateBuffers reads pointCount, so pointCount is assigned first; the arrays stay
        // zero-filled until a compute method writes a person's block, so people never computed
        // upload zeros.
        allocateBuffers();

        String vs = GlUtil.getShaderString("shader/body/kyzjxfha");
        String fs = GlUtil.getShaderString("shader/body/cjudoqzs");
        // The fragment source gets the person count substituted before compilation, tying the
        // shader's array sizes to the same pointCount used for the Java arrays.
        fs = withSegmentCount(fs);
        initProgram(vs, fs);
    }

    public final void allocateBuffers() {
        hipParams = new float[pointCount * 6];
        waistCurve = new float[pointCount * 9];
        chestCurve = new float[pointCount * 9];

        legsParam = new float[pointCount * 4];
        legsMinMax = new float[pointCount * 4];
        legsCenterScale = new float[pointCount * 4];

        waistParam = new float[pointCount * 4];
        waistMinMax = new float[pointCount * 4];
        waistCenterScale = new float[pointCount * 4];

        // Sized pointCount*4 here, but computeStretch replaces it with a new 16-float array on
        // each call.
        stretchParams = new float[pointCount * 4];
    }

    public final void initProgram(String vs, String fs) {
        // If a name below is absent from the linked program, GL returns -1, and uniform calls on
        // location -1 are silently ignored.
        program = app.gl.GlUtil.createProgram(vs, fs);

        positionLoc = GLES20.glGetAttribLocation(program, "position");
        texCoordLoc = GLES20.glGetAttribLocation(program, "texCoord");
        vertexMatrixLoc = GLES20.glGetUniformLocation(program, "vertexMatrix");
        textureMatrixLoc = GLES20.glGetUniformLocation(program, "textureMatrix");
        textureLoc = GLES20.glGetUniformLocation(program, "sTexture");
        resolutionLoc = GLES20.glGetUniformLocation(program, "resolution");

        legsParamLoc = GLES20.glGetUniformLocation(program, "legs_param");
        legsMinMaxLoc = GLES20.glGetUniformLocation(program, "legs_min_max");
        legsCenterScaleLoc = GLES20.glGetUniformLocation(program, "legs_center_scale");

        waistParamLoc = GLES20.glGetUniformLocation(program, "waist_param");
        waistMinMaxLoc = GLES20.glGetUniformLocation(program, "waist_min_max");
        waistCenterScaleLoc = GLES20.glGetUniformLocation(program, "waist_center_scale");
        waistModeLoc = GLES20.glGetUniformLocation(program, "waist_mode");

        waistParam1Loc = GLES20.glGetUniformLocation(program, "waist_param1");
        waistParam2Loc = GLES20.glGetUniformLocation(program, "waist_param2");
        waistParam3Loc = GLES20.glGetUniformLocation(program, "waist_param3");

        stretchLegsParamLoc = GLES20.glGetUniformLocation(program, "stretch_legs_param");
    }

    // 将着色器中的第一个 "@" 替换为人数
    public final String withSegmentCount(String src) {
        // With pointCount 3, the first "@" becomes "3"; any later "@" stays, and a source without
        // "@" is returned unchanged.
        return src.replaceFirst("@", pointCount + "");
    }

    /*
     * 可调参数
     */
    public float[] legsWeights = {1f, 0f, 0f, 1f, 1.2f, 1.3f, 1f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f};
    /**
     * Only indices 4, 5 and 6 of each weight array are read here: 4 scales top, 5 scales bottom
     * and 6 scales both widths, so the waist gets top x1.2, bottom x0.5 and widths x0.75.
     */
    public float[] waistWeights = {1f, 0f, 0f, 1f, 1.2f, 0.5f, 0.75f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f};
    public float[] stretchWeights = {1f, 0f, 0f, 1f, 1f, 1f, 1f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f};

    // 每人 17 个关键点，每点 x/y 两个归一化坐标
    public PointF pointAt(float[] arr, int face, int index) {
        // Each person occupies 34 floats, 17 points of x then y; face 1, index 12 reads k = 34 +
        // 24 = 58 and 59, scaled into the reduced units set by setViewSize.
        int k = face * 34 + index * 2;
        return new PointF(arr[k] * viewWidth, arr[k + 1] * viewHeight);
    }

    /**
     * Both default to 0, so computeLegs adds no vertical offset until they are set.
     */
    public float legsScale = 0;
    public float legsOffset = 0;
    /**
     * Added only to the legs centre y and only when positive; top and bottom extents are not
     * changed by it.
     */
    public float chestOffset = 0;

    public final void computeLegs(float[] landmarks, int face) {
        PointF leftHip = pointAt(landmarks, face, 12); // 左腹
        PointF rightHip = pointAt(landmarks, face, 11); // 右腹
        PointF leftLeg = pointAt(landmarks, face, 14); // 左腿
        PointF rightLeg = pointAt(landmarks, face, 13); // 右腿
        PointF leftFoot = pointAt(landmarks, face, 16); // 左脚
        PointF rightFoot = pointAt(landmarks, face, 15); // 右脚

        PointF leftRightLeg = new PointF((leftLeg.x + rightLeg.x) / 2f, (leftLeg.y + rightLeg.y) / 2f); // 左右腿中点(大腿根部转角Y轴坐标依据)

        // left and right are equal: 1.5 times the larger of hip spacing and foot spacing (point 11
        // minus 12, 15 minus 16), so 100 and 80 give 150 each; mirrored points make them negative.
        float left = 1.5f * Math.max(rightHip.x - leftHip.x, rightFoot.x - leftFoot.x); //左
        float right = 1.5f * Math.max(rightHip.x - leftHip.x, rightFoot.x - leftFoot.x); //右
        // Screen y grows downward, so top runs from the higher hip down to the knee midpoint and
        // bottom from that midpoint to the lower foot.
        float top = leftRightLeg.y - Math.min(leftHip.y, rightHip.y); // 上
        float bottom = Math.max(leftFoot.y, rightFoot.y) - leftRightLeg.y; // 底
        float alpha = legsScale;
        float off_alpha = legsOffset;
        // Example: top 40, bottom 60, legsScale 0.1 and legsOffset 0 give offset 10, moving the
        // centre down 10 and making top 50 and bottom 70.
        float offset = (bottom + top) * alpha + off_alpha;
        leftRightLeg.y = leftRightLeg.y + offset;

        top = top + offset;
        bottom = bottom + offset;
        if (chestOffset > 0) {
            leftRightLeg.y = leftRightLeg.y + chestOffset;
        }

        // With the default weights, top 50 becomes 60 and bottom 70 becomes 91, while the widths
        // stay unchanged.
        left *= legsWeights[6];
        right *= legsWeights[6];
        top *= legsWeights[4];
        bottom *= legsWeights[5];
        float min_x = 0;
        float max_y = viewHeight;
        float min_y = 0;
        float max_x = viewWidth;
        // Setting min_x to viewWidth collapses the x range to [viewWidth, viewWidth]; this happens
        // for any negative extent, or when the right foot is above the right knee or the knee
        // above the right hip.
        if ((left < 0) || (right < 0) || (top < 0) || (bottom < 0)) {
            min_x = viewWidth;
        } else {
            if (rightFoot.y < rightLeg.y || rightLeg.y < rightHip.y) {
                min_x = viewWidth;
            }
        }

        legsParam[4 * face] = left;
        legsParam[4 * face + 1] = right;
        legsParam[4 * face + 2] = top;
        legsParam[4 * face + 3] = bottom;

        legsMinMax[4 * face] = min_x;
        legsMinMax[4 * face + 1] = max_x;
        legsMinMax[4 * face + 2] = min_y;
        legsMinMax[4 * face + 3] = max_y;

        // Slot 2, the scale, is left to setLegsScale so it is not overwritten here.
        legsCenterScale[4 * face] = leftRightLeg.x;
        legsCenterScale[4 * face + 1] = leftRightLeg.y;
    }

    public final void computeWaist(float[] landmarks, int face) {
        PointF leftShouder = pointAt(landmarks, face, 6);
        PointF rightShouder = pointAt(landmarks, face, 5);
        PointF rightHip = pointAt(landmarks, face, 12);
        PointF leftHip = pointAt(landmarks, face, 11);

        // spanY runs from the higher shoulder to the lower hip: shoulders at y 20 and hips at 120
        // give 100, a centre 35 above the hip midpoint, and after weights top 40*1.2 = 48 and
        // bottom 60*0.5 = 30.
        float spanY = Math.abs(Math.max(rightHip.y, leftHip.y) - Math.min(leftShouder.y, rightShouder.y));
        PointF waistCircle = new PointF((rightHip.x + leftHip.x) / 2f,
                (rightHip.y + leftHip.y) / 2f - spanY * 0.35f);
        // Width is 1.5 times point 11 x minus point 12 x, and it is negative when point 11 lies
        // left of point 12.
        float left =  (leftHip.x - rightHip.x) * 1.5f;         //腰长度
        float right =  (leftHip.x - rightHip.x) * 1.5f;     //腰右
        float top =  spanY * 0.4f;      //上下，调整腰高度
        float bottom =  spanY * 0.6f;

        left *= waistWeights[6];
        right *= waistWeights[6];
        top *= waistWeights[4];
        bottom *= waistWeights[5];

        float min_x = 0;
        float max_y = viewHeight;
        float min_y = 0;
        float max_x = viewWidth;
        // Only a negative extent collapses the x range here; no ordering check of the points is
        // made.
        if ((left < 0) || (right < 0) || (top < 0) || (bottom < 0)) {
            min_x = viewWidth;
        }

        waistParam[4 * face] = left;
        waistParam[4 * face + 1] = right;
        waistParam[4 * face + 2] = top;
        waistParam[4 * face + 3] = bottom;

        waistMinMax[4 * face] = min_x; //min x, max x, min y, max y: 0 1 2 3
        waistMinMax[4 * face + 1] = max_x;
        waistMinMax[4 * face + 2] = min_y;
        waistMinMax[4 * face + 3] = max_y;

        waistCenterScale[4 * face] = waistCircle.x;
        waistCenterScale[4 * face + 1] = waistCircle.y;
    }

    public final void computeHips(float[] landmarks, int face) {
        PointF lShoulder = pointAt(landmarks, face, 6);
        PointF rShoulder = pointAt(landmarks, face, 5);
        PointF lHip = pointAt(landmarks, face, 12);
        PointF rHip = pointAt(landmarks, face, 11);

        PointF midShoulder = lerpPoint(lShoulder, rShoulder, 0.5f);
        PointF midHip = lerpPoint(lHip, rHip, 0.5f);
        // t 0.75 places the centre three quarters of the way from the shoulder midpoint toward the
        // hip midpoint.
        PointF torsoCenter = lerpPoint(midShoulder, midHip, 0.75f);

        float torsoHeight = distance(midShoulder, midHip);
        float shapeSize = torsoHeight * 0.6f;
        // Adding pi/2 makes an upright torso read 0: shoulders straight above the hips give
        // atan2(-h, 0) = -pi/2.
        float angle = (float) (Math.atan2(midShoulder.y - midHip.y, midShoulder.x - midHip.x) + Math.PI / 2); //from x axis

        // Example: torso height 100 gives shapeSize 60, major 84 and minor 25.2; innerScale is
        // fixed at 1.4.
        float major = shapeSize * 1.4f;
        float minor = major * 0.3f;
        float innerScale = 1.4f;

        // 存储参数 (每 6 个)
        hipParams[face * 6 + 0] = torsoCenter.x;
        hipParams[face * 6 + 1] = torsoCenter.y;
        hipParams[face * 6 + 2] = major;
        hipParams[face * 6 + 3] = minor;
        hipParams[face * 6 + 4] = angle;
        hipParams[face * 6 + 5] = innerScale;
    }

    public final void computeWaistCurve(float[] landmarks, int face) {
        // 获取左右腰点
        PointF leftWaist = pointAt(landmarks, face, 6);
        // Points 6 and 5 are read, the same indices the other methods use for the shoulders.
        PointF rightWaist = pointAt(landmarks, face, 5);

        // 计算腰部中心
        PointF waistCenter = lerpPoint(leftWaist, rightWaist, 0.5f);

        // 控制点：腰部中心下方的点
        PointF controlBelow = new PointF(
                waistCenter.x,
                mix(waistCenter.y, viewHeight, 0.5f) - Math.abs(rightWaist.x - leftWaist.x) * 0.135f
        );

        // 曲线宽度
        float curveWidth = Math.abs(rightWaist.x - leftWaist.x) * 4.0f;
        // controlBelow.y lies halfway from the centre to the bottom edge, raised by 0.135 of the
        // point spacing; curveHeight is twice its gap to the bottom edge.
        float curveHeight = (viewHeight - controlBelow.y) * 2.0f;

        // 扰动系数
        float skewFactor = Math.abs(rightWaist.x - leftWaist.x) * 0.08f;

        // 水平方向的 6 个控制点
        float leftEdge = Math.max(controlBelow.x - curveWidth / 2, 0.0f);
        // mix with k 1.0 returns its second argument, so left and rightFar both equal
        // controlBelow.x. For centre x 50 and spacing 10: curveWidth 40, leftEdge 30, midLeft 40,
        // left 50, right 70, midRight 60, rightFar 50; the edges are clamped to the view.
        float midLeft = mix(leftEdge, controlBelow.x, 0.5f);
        float left = mix(leftEdge, controlBelow.x,  1.0f);
        float right = Math.min(controlBelow.x + curveWidth / 2, viewWidth);
        float midRight = mix(right,controlBelow.x, 0.5f);
        float rightFar = mix(right,controlBelow.x, 1.0f);

        // 写入 uniform 参数数组（每人占 9 个 float）
        int baseIdx = face * 9;
        // Slots 0 to 5 hold leftEdge, midLeft, left, rightFar, midRight and right, in that order.
        waistCurve[baseIdx + 0] = leftEdge;
        waistCurve[baseIdx + 1] = midLeft;
        waistCurve[baseIdx + 2] = left;
        waistCurve[baseIdx + 3] = rightFar;
        waistCurve[baseIdx + 4] = midRight;
        waistCurve[baseIdx + 5] = right;
        waistCurve[baseIdx + 6] = controlBelow.y;     // topY
        waistCurve[baseIdx + 7] = curveHeight;        // curveHeight
        waistCurve[baseIdx + 8] = skewFactor;         // skewFactor
    }

    public final void computeChestCurve(float[] landmarks, int face) {
        // 获取关键点坐标
        PointF leftShoulder = pointAt(landmarks, face, 6);      // 左肩
        PointF rightShoulder = pointAt(landmarks, face, 5);     // 右肩
        PointF leftWaist = pointAt(landmarks, face, 12);        // 左腰点
        PointF rightWaist = pointAt(landmarks, face, 11);       // 右腰点

        // 上半身高度
        float upperBodyHeight = Math.max(leftWaist.y, rightWaist.y) - Math.min(leftShoulder.y, rightShoulder.y);

        // 中心稍微偏上
        PointF controlBelow = new PointF(
                (leftWaist.x + rightWaist.x) / 2f,
                (leftWaist.y + rightWaist.y) / 2f - upperBodyHeight * 0.356f
        );

        // 曲线宽度
        float upperWidth = (rightWaist.x - leftWaist.x) * 1.8f;

        // 水平方向的 6 个控制点
        float far_l = controlBelow.x - upperWidth * 0.3f - upperWidth * 1.6f;
        // With centre cx and upperWidth w: far_l = cx - 1.9w, left = cx - 0.3w, mid_l = cx + 0.4w,
        // mid_r = cx - 0.4w, right = cx + 0.3w and far_r = cx + 1.9w; w is 1.8 times point 11 x
        // minus point 12 x and may be negative.
        float left = controlBelow.x - upperWidth * 0.3f;
        float mid_l = left + upperWidth * 0.7f;
        float mid_r = controlBelow.x + upperWidth * 0.3f - upperWidth *0.7f;
        float right = controlBelow.x + upperWidth * 0.3f;
        float far_r = controlBelow.x + upperWidth * 0.3f + upperWidth * 1.6f;

        // 控制点曲线高度：胸部高度
        float curveHeight = upperBodyHeight * 0.78f * 2;

        // 偏移系数
        float skewFactor = upperWidth * 0.08f;

        // 写入 uniform 参数数组（每人占 9 个 float）
        int baseIdx = face * 9;
        // The centre sits 0.356 of the shoulder-to-hip height above the hip midpoint, curveHeight
        // is 1.56 times that height, and skewFactor is 0.08w.
        chestCurve[baseIdx + 0] = far_l;
        chestCurve[baseIdx + 1] = left;
        chestCurve[baseIdx + 2] = mid_l;
        chestCurve[baseIdx + 3] = mid_r;
        chestCurve[baseIdx + 4] = right;
        chestCurve[baseIdx + 5] = far_r;
        chestCurve[baseIdx + 6] = controlBelow.y;     // topY
        chestCurve[baseIdx + 7] = curveHeight;        // curveHeight
        chestCurve[baseIdx + 8] = skewFactor;         // skewFactor
    }

    public final void computeStretch(float[] landmarks, int face) {
        PointF leftShoulder = pointAt(landmarks, face, 6);
        PointF rightShoulder = pointAt(landmarks, face, 5);
        PointF leftHip = pointAt(landmarks, face, 12);
        PointF rightHip = pointAt(landmarks, face, 11);
        PointF leftLeg = pointAt(landmarks, face, 14); // 左腿
        PointF rightLeg = pointAt(landmarks, face, 13); // 右腿
        PointF leftFoot = pointAt(landmarks, face, 16); // 左脚
        PointF rightFoot = pointAt(landmarks, face, 15); // 右脚

        float spanY = Math.abs(Math.max(leftHip.y, rightHip.y) - Math.min(leftShoulder.y, rightShoulder.y));
        float scale = 1.5f;

        // Centre x is the knee midpoint; centre y blends 30% of the lower knee y with 70% of the
        // higher hip y, so knee 200 and hip 100 give 130.
        PointF leftRightLeg = new PointF((leftLeg.x + rightLeg.x) / 2f, Math.max(leftLeg.y, rightLeg.y) * 0.3f + Math.min(leftHip.y, rightHip.y) * 0.7f); // 左右腿中点
        float left = scale * Math.max(rightHip.x - leftHip.x, rightFoot.x - leftFoot.x); //左
        float right = scale * Math.max(rightHip.x - leftHip.x, rightFoot.x - leftFoot.x); //右
        // top and bottom come from the shoulder-to-hip span, not from the legs: a span of 100
        // gives 40 and 120 before the weights, which default to 1.
        float top = 0.4f * spanY; // 上
        float bottom = 1.2f * spanY; // 底

        left *= stretchWeights[6];
        right *= stretchWeights[6];
        top *= stretchWeights[4];
        bottom *= stretchWeights[5];

        // The centre is kept at least 5 units above the bottom edge, and bottom is capped at the
        // remaining distance, so viewHeight 192 with centre 180 caps bottom at 12.
        leftRightLeg.y =  Math.min(viewHeight - 5, leftRightLeg.y);
        bottom = Math.min(bottom, Math.abs(viewHeight - leftRightLeg.y));
        {
            // A fresh 16-float array replaces stretchParams on each call, and face only picks
            // landmarks, so it holds one person's stretch; slots 7 to 15 stay 0, and draw uploads
            // this length.
            stretchParams = new float[16];
            // 左右参数 Width
            stretchParams[0] = left;
            stretchParams[1] = right;

            // 上下参数 Height
            stretchParams[2] = top;
            stretchParams[3] = bottom;

            // 位置坐标
            stretchParams[4] = leftRightLeg.x;
            stretchParams[5] = leftRightLeg.y;
            stretchParams[6] = strength;
        }
    }

    /**
     * Legs use faceIndex while stretch uses stretchId; only the mode method matching shapeMode
     * runs, none runs for other values, and arrays not refreshed keep their earlier contents.
     */
    public void computeAll(float[] mpImage, int faceIndex, int stretchId) {
        computeLegs(mpImage, faceIndex);
        computeStretch(mpImage, stretchId);
        if (shapeMode == 0) {
            computeWaist(mpImage, faceIndex);
        } else if (shapeMode == 1) {
            computeWaistCurve(mpImage, faceIndex);
        } else if (shapeMode == 2) {
            computeHips((mpImage), faceIndex);
        } else if (shapeMode == 3) {
            computeChestCurve((mpImage), faceIndex);
        }
    }

    public void setViewSize(int width, int height){
        // Unless the low-end override is set, coordinates are in tenths of the view, so 1080x1920
        // becomes 108x192; draw sends the same values as resolution.
        if (DevicePerformance.isLowEndOverride()) {
            this.viewWidth = width;
            this.viewHeight = height;
        } else {
            this.viewWidth = width / 10.0f;
            this.viewHeight = height / 10.0f;
        }
    }

    public float getStrength() {
        return strength;
    }

    public void setStrength(float strength) {
        // Takes a progress value, not a scale: 0 stores 1.0 and 1 stores about 1.3.
        this.strength = toScale(strength);
    }

    public void setWaistScale(int index, float alpha) {
        // alpha maps linearly onto 0..1, so 0.5 stays 0.5; it is stored in slot 2 of the person's
        // four-float block.
        this.waistCenterScale[4 * index + 2] = (remap(alpha, 0f, 1f));
    }

    public void setLegsScale(int index, float alpha) {
        // alpha 0 gives 1, the value resetLegsScale restores, and alpha 1 gives 2.
        this.legsCenterScale[4 * index + 2] = (remap(alpha, 1f, 2f));
    }

    public void setShapeMode(int mode) {
        // Picks which array computeAll refreshes, and draw passes it to the shader as waist_mode.
        this.shapeMode = mode;
    }

    public void draw(int inputTexture) {
        // 清除颜色缓冲
        GLES20.glClearColor(0f, 0f, 0f, 0f);
        // Cleared to transparent black before the full-screen quad is drawn.
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

        GLES20.glUseProgram(program);

        // 传递 resolution
        GLES20.glUniform2f(resolutionLoc, viewWidth, viewHeight);

        // 设置 uniform 参数
        GLES20.glUniform1fv(legsParamLoc, legsParam.length, legsParam, 0);
        // Counts are the Java array lengths, pointCount times 4 for these, tied to the count
        // substituted into the shader source.
        GLES20.glUniform1fv(legsMinMaxLoc, legsMinMax.length, legsMinMax, 0);
        GLES20.glUniform1fv(legsCenterScaleLoc, legsCenterScale.length, legsCenterScale, 0);

        GLES20.glUniform1fv(waistParamLoc, waistParam.length, waistParam, 0);
        GLES20.glUniform1fv(waistMinMaxLoc, waistMinMax.length, waistMinMax, 0);

        GLES20.glUniform1i(waistModeLoc, shapeMode);

        // All three mode arrays are uploaded every frame whatever the mode; waist_mode tells the
        // shader which one applies.
        GLES20.glUniform1fv(waistParam1Loc, hipParams.length, hipParams, 0);
        GLES20.glUniform1fv(waistParam2Loc, waistCurve.length, waistCurve, 0);
        GLES20.glUniform1fv(waistParam3Loc, chestCurve.length, chestCurve, 0);

        GLES20.glUniform1fv(waistCenterScaleLoc, waistCenterScale.length, waistCenterScale, 0);

        // Length is 16 after any computeStretch and pointCount*4 before the first one.
        GLES20.glUniform1fv(stretchLegsParamLoc, stretchParams.length, stretchParams, 0);

        GLES20.glUniformMatrix4fv(vertexMatrixLoc, 1, false, GlUtil.identityMatrix, 0);
        GLES20.glUniformMatrix4fv(textureMatrixLoc, 1, false, GlUtil.identityMatrix, 0);

        // 设置纹理
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, inputTexture);
        GLES20.glUniform1i(textureLoc, 0);

        // 顶点与纹理坐标
        GLES20.glEnableVertexAttribArray(positionLoc);
        GLES20.glEnableVertexAttribArray(texCoordLoc);

        // Stride 8 is two 4-byte floats per vertex; four vertices as a triangle strip cover the
        // quad.
        GLES20.glVertexAttribPointer(positionLoc, 2, GLES20.GL_FLOAT, false, 8, GlUtil.cubeVertexBuffer
        );
        GLES20.glVertexAttribPointer(texCoordLoc, 2, GLES20.GL_FLOAT, false, 8, GlUtil.textureCoordBuffer
        );

        // 执行绘制
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);

        // 清理
        GLES20.glDisableVertexAttribArray(positionLoc);
        GLES20.glDisableVertexAttribArray(texCoordLoc);
        // Unbinding leaves later passes without this texture or program bound.
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        GLES20.glUseProgram(0);

        // Only one pending error is read, after the whole pass, and it is logged rather than
        // thrown.
        int err = GLES20.glGetError();
        if (err != GLES20.GL_NO_ERROR) {
            Log.e(BodyShaper.class.getSimpleName(), "" + err);
        }
    }

    public void release() {
        // -1 marks a released program, so a second release deletes nothing.
        if (program != -1) {
            GLES20.glDeleteProgram(program);
            program = -1;
        }
    }

    public final float distance(PointF a, PointF b) {
        // Euclidean distance in the reduced view units.
        return (float) Math.sqrt(Math.pow(b.x - a.x, 2) + Math.pow(b.y - a.y, 2));
    }

    public final PointF lerpPoint(PointF a, PointF b, float t) {
        // t 0 returns a, t 1 returns b and 0.5 the midpoint; t is not clamped.
        return new PointF((float) (a.x * (1.0 - t) + b.x * t), (float) (a.y * (1.0 - t) + b.y * t));
    }

    public final float remap(float value, float inputMin, float inputMax) {
        // Maps 0..1 linearly onto inputMin..inputMax; values outside 0..1 are not clamped.
        return inputMin + value * (inputMax - inputMin);
    }

    public void reset() {
        // Restores legs scale to 1, waist scale to 0 and strength to 1.0 through toScale(0).
        resetLegsScale();
        resetWaistScale();
        setStrength(0f);
    }

    public final void resetLegsScale() {
        // Covers every person slot, including ones never computed.
        for (int i = 0; i < pointCount; i++) {
            legsCenterScale[4 * i + 2] = 1f;
        }
    }

    public final void resetWaistScale() {
        for (int i = 0; i < pointCount; i++) {
            waistCenterScale[4 * i + 2] = 0f;
        }
    }

    /**
     * 0 maps to 1.0 and 1 to 1.29999995; the input is not clamped.
     */
    public static float toScale(float progress) {
        // progress in [0, 1], scale in [1.0, 1.3]
        return 1f + 0.29999995f * progress;
    }

    public final float mix(float a, float b, float k) {
        // k 0 returns a and k 1 returns b, with linear blending between.
        return (1 - k )* a + k * b;
    }

    /**
     * Filled by initProgram; a name not found in the linked program leaves -1.
     */
    public int resolutionLoc;        // uniform vec2
    public int positionLoc; // attribute position
    public int texCoordLoc; // attribute texCoord
    public int vertexMatrixLoc;
    public int textureMatrixLoc;
    public int textureLoc; // uniform sampler2D
    public int legsParamLoc; // uniform float param[]
    public int legsMinMaxLoc; // uniform float param[]
    public int legsCenterScaleLoc; // uniform float param[]
    public int waistParamLoc; // uniform float param[]
    public int waistMinMaxLoc; // uniform float param[]
    public int waistCenterScaleLoc; // uniform float param[]
    public int waistModeLoc;

    // 腰臀
    public int waistParam1Loc;
    /**
     * draw sends the hip, waist-curve and chest-curve arrays to waist_param1, 2 and 3 in turn.
     */
    public int waistParam2Loc;
    public int waistParam3Loc;

    public int stretchLegsParamLoc; // uniform float stretch_legs_param[]
}
