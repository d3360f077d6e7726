package effect.analysis;

import android.graphics.PointF;

import java.util.ArrayList;
import java.util.List;

public class PathBuilder {

    /**
     * 从路径点数据中采样生成多条路径段
     *
     * 此方法从原始坐标点数组中按比例采样生成多条路径段。
     *
     * @param pathPoints 原始路径点数组 [x0, y0, x1, y1, ...]，负值表示无效点
     * @param pathParams 路径参数
     *                   [0] - 决定每段路径的长度（最小按 0.1 计）
     *                   [6] - 路径数量因子（用于计算采样条数）
     * @param pathMinS   动画时间参数 [0.0-1.0]，表示动画进度起点
     * @param outputPaths 输出的路径列表，每条路径由多个点组成
     *
     * @note 采样算法说明：
     *       1. 计算采样条数 count = max(1, params[6] * 6)
     *       2. 每条路径的长度固定为：(1/count/2) * max(params[0], 0.1)
     *       3. 起点和终点超过 1 时减 1，保持在 [0,1] 范围
     *       4. 终点小于起点时，先采样到末尾，再从开头采样到终点
     *
     * @note 点数处理：
     *       - 预处理原始点，过滤无效点
     *       - 按步长 ceil(有效点数 / 300) 采样
     */
    public static void samplePathSegments(float[] pathPoints, float[] pathParams,
                                          float pathMinS, List<List<PointF>> outputPaths) {

        // 计算采样条数（基于 pathParams[6]）
        int segmentCount = (int) Math.max(1, 6 * pathParams[6]);

        // 计算每个采样段的长度（基于 pathParams[0]）
        float segmentLength = (float) Math.max(pathParams[0], 0.1) * (1.0f / segmentCount / 2.0f);

        // ========== 主循环：生成每条采样路径 ==========
        for (int i = 1; i <= segmentCount; i++) {

            // 计算当前路径的起点
            float startT = pathMinS + (i / (float) segmentCount);
            // This wraps only once, so startT stays in [0,1] while pathMinS is in [0,1]. Example:
            // pathMinS 0.2 with 3 segments gives 1.2 for i = 3, which becomes 0.2. Length with
            // pathParams[0] 0.05 is 0.1/6, about 0.0167.
            if(startT > 1.0){
                startT = (float) (startT - 1.0);
            }

            // 计算当前路径的终点
            float endT = startT + segmentLength;
            if(endT > 1.0){
                endT = (float) (endT - 1.0);
            }

            // ========== 步骤 1: 预处理原始点，过滤无效点 ==========
            List<PointF> validPoints = new ArrayList<>();
            // Values are read as x,y pairs, so pathPoints must have an even length.
            for (int idx = 0; idx < pathPoints.length; idx += 2) {
                // 跳过负值坐标（表示无效点）
                if (pathPoints[idx] < 0.0f || pathPoints[idx + 1] < 0.0f) {
                    continue;
                }
                validPoints.add(new PointF(pathPoints[idx], pathPoints[idx + 1]));
            }

            // ========== 步骤 2: 对路径点进行均匀化采样（缩减点数） ==========
            // 按步长采样，全部有效点采样后最多 300 个
            List<PointF> sampledPoints = new ArrayList<>();
            // Example: 900 valid points give a step of 3, so a full loop keeps at most 300 points.
            // An empty list still gives step 1.
            int itemStep = (int) Math.max(1, Math.ceil(validPoints.size() / 300.0f));

            // ========== 步骤 3: 根据方向决定采样顺序 ==========
            if (startT < endT) {
                // ===== 正向采样：从 startT 到 endT =====
                int startIdx = (int) (validPoints.size() * startT);
                int endIdx = (int) (validPoints.size() * endT);

                // 按步长采样该范围内的点
                for (int idx = startIdx; idx < endIdx; idx += itemStep) {
                    sampledPoints.add(validPoints.get(idx));
                }

            } else {
                // ===== 环形采样：从 startT 到末尾，再从开头到 endT =====
                int startIdx = (int) (validPoints.size() * startT);

                // 先采样 startT 到末尾这部分
                for (int idx = startIdx; idx < validPoints.size(); idx += itemStep) {
                    sampledPoints.add(validPoints.get(idx));
                }

                // 再采样开头到 endT 这部分
                int endIdx = (int) (validPoints.size() * endT);
                for (int idx = 0; idx < endIdx; idx += itemStep) {
                    sampledPoints.add(validPoints.get(idx));
                }
            }

            // ========== 步骤 4: 验证路径有效性并添加到输出 ==========
            // 至少需要 2 个点才能形成有效的路径线
            if (sampledPoints.size() > 1) {
                // Spans with fewer than two points are dropped, so outputPaths can get fewer than
                // segmentCount paths, or none for empty input.
                outputPaths.add(sampledPoints);
            }
        }
    }

    /**
     * 根据波纹参数构建波纹路径
     *
     * 此方法根据目标区域、波纹进度和波纹参数，生成两组波纹路径。
     * 余弦值 <= 0 的点组成左波纹，余弦值 >= 0 的点组成右波纹。
     *
     * @param targetRect 目标区域矩形 [x, y, width, height]，以 320 为基准
     * @param rippleProgress 波纹进度
     * @param rippleParams 波纹参数
     *                     [2] - 波纹覆盖范围
     *                     [3] - 波纹缩放参数（调整波纹间距）
     * @param outLeftPaths 输出的左波纹路径列表，每条路径是一组点
     * @param outRightPaths 输出的右波纹路径列表，每条路径是一组点
     */
    public static void buildWavePaths(int[] targetRect, float rippleProgress, float[] rippleParams,
                                       List<List<PointF>> outLeftPaths, List<List<PointF>> outRightPaths) {

        // 提取波纹参数
        float rippleCoverage = rippleParams[2];  // 波纹覆盖范围
        float rippleScale = rippleParams[3];     // 波纹缩放系数

        // 步骤 1: 计算波纹的水平范围和起始位置
        // 将 320 的尺寸配置转换为 1000 单位
        int rippleRectStartX = targetRect[0] * 1000 / 320;
        // Integer math truncates, so 100 becomes 312. Since 320 maps to 1000, the output
        // coordinates divided by 1000 lie in [0,1] for a rect within 320.
        int rippleRectStartY = targetRect[1] * 1000 / 320;
        int rippleRectWidth = targetRect[2] * 1000 / 320;
        int rippleRectHeight = targetRect[3] * 1000 / 320;

        // 步骤 2: 计算波纹当前的起止位置
        // 起点随进度从区域底部向上移动
        float rippleEndY = rippleRectStartY + rippleRectHeight;
        // Example: coverage 0.5 and progress 0.4 give 0.4 × 1.5 = 0.6, so the start sits 0.6 of
        // the height above the bottom.
        float rippleStartY = rippleEndY -
                             Math.min(1.0f, rippleProgress * (rippleCoverage + 1)) * rippleRectHeight;

        // 步骤 3: 如果起点已经越过覆盖范围，结束位置随之上移
        if (rippleStartY <= rippleEndY - rippleRectHeight * rippleCoverage) {
            // This is reached once progress × (coverage+1) ≥ coverage. Example: 0.6 − 0.5 = 0.1,
            // so the end rises a tenth of the height. At progress 1 both edges meet at the top.
            rippleEndY -= rippleRectHeight * Math.min(1.0f, rippleProgress * (rippleCoverage + 1) - rippleCoverage);
        }

        // 步骤 4: 波纹生成参数
        // rippleScale 用于控制相邻波纹在垂直方向的间距
        // 值越大，波纹越密集；值越小，波纹越稀疏
        final float universalRippleParam = 100 * 0.5f * (1 - rippleScale);

        // ========== 路径 1: 构建左波纹 ==========
        // 余弦值 > 0 处断开路径
        List<PointF> tempPath = new ArrayList<>();
        // y steps one unit of the 1000 scale, and x swings ±rippleRectWidth about the rect's
        // centre. A point whose cosine is exactly 0 goes into both the left and right paths.
        for (float y = rippleStartY; y <= rippleEndY; y++) {

            // 计算该 Y 坐标对应的余弦值
            float wavePhase = (float) Math.cos(y / universalRippleParam);

            // 当余弦值 > 0 时，当前不属于波纹的可见部分
            if (wavePhase > 0) {
                // 如果之前有路径片段，将其保存
                if (!tempPath.isEmpty()) {
                    outLeftPaths.add(tempPath);
                    tempPath = new ArrayList<>();
                }
                continue;
            }

            // 余弦值 <= 0 时，计算波纹上该点的 X 坐标
            // 使用正弦函数计算偏移，形成波纹效果
            float waveX = (float) Math.sin(y / universalRippleParam) * rippleRectWidth + rippleRectStartX +
                           rippleRectWidth * 0.5f;

            // 将该点添加到当前路径
            tempPath.add(new PointF(waveX / 1000f, y / 1000f));
        }

        // 添加最后的路径片段
        if (!tempPath.isEmpty()) {
            outLeftPaths.add(tempPath);
            // This reset lets the right-wave loop start from an empty path.
            tempPath = new ArrayList<>();
        }

        // ========== 路径 2: 构建右波纹 ==========
        // 余弦值 < 0 处断开路径
        for (float y = rippleStartY; y <= rippleEndY; y++) {

            // 计算该 Y 坐标对应的余弦值
            float wavePhase = (float) Math.cos(y / universalRippleParam);

            // 当余弦值 < 0 时，当前不属于右波纹的可见部分
            if (wavePhase < 0) {
                // 如果之前有路径片段，将其保存
                if (!tempPath.isEmpty()) {
                    outRightPaths.add(tempPath);
                    tempPath = new ArrayList<>();
                }
                continue;
            }

            // 余弦值 >= 0 时，计算波纹上该点的 X 坐标
            float waveX = (float) Math.sin(y / universalRippleParam) * rippleRectWidth + rippleRectStartX +
                          rippleRectWidth * 0.5f;

            // 将该点添加到当前路径
            tempPath.add(new PointF(waveX / 1000f, y / 1000f));
        }

        // 添加最后的路径片段
        if (!tempPath.isEmpty()) {
            outRightPaths.add(tempPath);
            tempPath = new ArrayList<>();
        }
    }

}
