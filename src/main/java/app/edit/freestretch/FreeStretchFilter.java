/*
 * Stretches or compresses an image along one axis inside a band from start to end by drawing
 * textured triangle meshes with a pass-through fragment shader. Callers set the source size,
 * params, renderer and stretch amount before render. render then rebuilds the mesh, sizes the
 * output and copies the input texture into frontBuffer through the renderer. It runs one drawPass
 * for the band and one per anchor, swapping frontBuffer and backBuffer so that each pass reads the
 * previous result. positions and texCoords share one vertex layout: 0-3 image corners, 4-7 band
 * edges, then per anchor the anchor, its inner ring and its outer ring.
 */
package app.edit.freestretch;

import android.graphics.PointF;
import android.graphics.RectF;
import android.opengl.GLES20;

import app.filter2.ShowFilter;
import app.face.contour.PointGeometry;
import app.beauty.face2.GlShaderProgram;
import app.gl.GlUtil;
import app.gl.TextureFramebuffer;

import java.nio.Buffer;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.List;

import org.opencv.core.Size;

// OpenGL 滤镜，实现横向或纵向自由拉伸
public class FreeStretchFilter extends GlShaderProgram {

    /**
     * The fragment shader only samples inputImageTexture at the interpolated coordinate, so all
     * reshaping comes from where mesh vertices are drawn versus where they sample.
     */
    private final static String FRAG = "precision highp float;\n" +
            "varying vec2 textureCoordinate;" +
            "uniform sampler2D inputImageTexture;" +
            "void main()\n" +
            "{\n" +
            "     gl_FragColor = texture2D(inputImageTexture, textureCoordinate);\n" +
            "}";
    // 使用双帧缓冲做串联渲染
    public TextureFramebuffer frontBuffer = new TextureFramebuffer(), backBuffer = new TextureFramebuffer();
    /**
     * Vertex data that updateBuffers fills from positions and texCoords, two floats per vertex for
     * vertexCount vertices.
     */
    public FloatBuffer positionBuffer, meshTexCoordBuffer;
    /**
     * Triangle indices, three shorts per triangle, drawn as unsigned shorts, so vertex indices
     * must stay below 65536.
     */
    public ShortBuffer indexBuffer;
    public Size sourceSize;
    /**
     * Computed by buildMesh from sourceSize and stretch; null until the first render.
     */
    public Size outputSize;
    /**
     * indexCount counts indices (three per triangle), not triangles; vertexCount is compared with
     * each newly computed total to decide whether the arrays are reallocated.
     */
    public int indexCount, vertexCount;
    /**
     * Factor applied to the band's length: above 1 lengthens it, below 1 shortens it.
     */
    public float stretch;
    public StretchParams params;
    public float[] texCoords, positions;
    public short[] indices;
    public ShowFilter renderer;

    public FreeStretchFilter() {
        super(GlUtil.getShaderString("shader/freestretch/free_stretch_vs.glsl"), FRAG, true);
    }

    public void setImageSize(Size size) {
        sourceSize = size;
    }

    public void setParams(StretchParams params) {

        this.params = params;
    }

    /**
     * Needs params set first, since it reads params.horizontal. Each unit of scale moves the
     * factor by 0.1: scale 2 gives 1.2 when horizontal is true and 0.8 otherwise.
     */
    public void setStretchAmount(float scale) {
        // horizontal 时增大，否则减小
        if (params.horizontal)
            stretch = 1 + scale * 0.1f;
        else
            stretch = 1 - scale * 0.1f;
    }

    public void setRenderer(ShowFilter renderer) {

        this.renderer = renderer;
    }

    /**
     * Requires sourceSize, params and renderer to be set; returns the texture id of backBuffer,
     * which holds the last pass. After release both framebuffers are null, so render cannot run
     * again.
     */
    public int render(int texture) {

        // 构建网格
        buildMesh();
        Size size = outputSize;
        float width = (float) size.width;
        float height = (float) size.height;
        // Caps the output so neither side exceeds 4096 while keeping the aspect ratio: 6000 x 3000
        // becomes 4096 x 2048 through fitSize. Mesh coordinates are normalized, so only the
        // framebuffer size changes.
        int maxSize = 4096;
        // 输出范围限幅
        if (Math.max(width, height) > maxSize) {
            Size temple = new Size(width, height);
            RectF bounds = new RectF(0, 0, maxSize, maxSize);
            size = fitSize(temple, bounds);
        }
        // 画面1
        frontBuffer.setup((int) size.width, (int) size.height);
        GLES20.glViewport(0, 0, (int) size.width, (int) size.height);
        // The copy lands in frontBuffer so the band pass below can read it as its input.
        renderer.draw(texture, null, null);
        frontBuffer.restoreFramebuffer();

        // 先绘制拉伸主体区域（前 6 个三角形）
        int index = 0;
        // range holds {first index, index count}; the band pass covers the first six triangles,
        // i.e. 18 indices starting at 0.
        int[] range = new int[]{index, 6 * 3};
        drawPass(frontBuffer, backBuffer, size, range);
        index += range[1];

        // 逐个锚点的网格区域
        for (int i = 0; i < params.ringPoints.size(); i++) {
            int count = params.ringPoints.get(i).size();
            // Each anchor block is a full-screen quad (2 triangles) plus 3 triangles per ring
            // point, the same layout the mesh builders write; a ring of 10 points takes 32
            // triangles, 96 indices.
            range = new int[]{index, (count * 3 + 2) * 3};
            // Swapping before the pass makes the buffer just written the input and reuses the
            // older one as output, so the final result is always in backBuffer, even with no
            // anchors.
            TextureFramebuffer temp = frontBuffer;
            frontBuffer = backBuffer;
            backBuffer = temp;
            // 双帧缓冲串联渲染，输入前一个输出
            drawPass(frontBuffer, backBuffer, size, range);
            index += range[1];
        }

        // 返回序列的结尾处理结果
        return backBuffer.getTextureId();
    }

    /**
     * Draws range[1] indices starting at index range[0], sampling input and writing into output at
     * the given size. The clear to transparent black leaves any area the drawn triangles miss
     * empty.
     */
    public final void drawPass(TextureFramebuffer input, TextureFramebuffer output, Size size, int[] range) {
        GLES20.glUseProgram(program);
        output.setup((int) size.width, (int) size.height);
        GLES20.glViewport(0, 0, (int) size.width, (int) size.height);
        GLES20.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

        // 使用前一个程序运行时输出的画面作为当前输入
        bindTexture("inputImageTexture", input.getTextureId(), 0);
        // Attribute names must match the vertex shader loaded in the constructor; both arrays are
        // read as two floats per vertex.
        int position = GLES20.glGetAttribLocation(program, "position");
        GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 0, positionBuffer);

        int textureCoordinate = GLES20.glGetAttribLocation(program, "inputTextureCoordinate");
        GLES20.glVertexAttribPointer(textureCoordinate, 2, GLES20.GL_FLOAT, false, 0, meshTexCoordBuffer);

        GLES20.glEnableVertexAttribArray(position);
        GLES20.glEnableVertexAttribArray(textureCoordinate);
        // 上传索引数据并绘制指定范围
        int[] iBuffer = new int[1];
        // A fresh element buffer is created, filled with the whole index array, used and deleted
        // on each pass; the last glDrawElements argument is a byte offset into it, hence range[0]
        // * 2 for shorts.
        GLES20.glGenBuffers(1, iBuffer, 0);
        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, iBuffer[0]);
        GLES20.glBufferData(GLES20.GL_ELEMENT_ARRAY_BUFFER, 2 * indexCount, indexBuffer, GLES20.GL_STATIC_DRAW);
        GLES20.glDrawElements(GLES20.GL_TRIANGLES, range[1], GLES20.GL_UNSIGNED_SHORT, range[0] * 2);

        // Attribute arrays, the element buffer binding and the program are unbound before
        // returning, so nothing from this pass stays bound.
        GLES20.glDisableVertexAttribArray(position);
        GLES20.glDisableVertexAttribArray(textureCoordinate);
        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0);
        GLES20.glDeleteBuffers(1, iBuffer, 0);
        GLES20.glUseProgram(0);
        output.restoreFramebuffer();
    }

    /**
     * horizontal true builds buildVerticalMesh, which changes height, and false builds
     * buildHorizontalMesh, which changes width.
     */
    public final void buildMesh() {
        // 按方向选择网格构建
        if (params.horizontal) {
            buildVerticalMesh();
        } else {
            buildHorizontalMesh();
        }
    }

    /**
     * Stores vertex idx as the (x, y) pair at arr[2 * idx].
     */
    public final void setVertex(float[] arr, int idx, float x, float y) {
        int i = idx * 2;
        arr[i + 0] = x;
        arr[i + 1] = y;
    }

    /**
     * 构建水平方向上的网格（沿 x 轴拉伸）
     */
    public final void buildHorizontalMesh() {
        // 将各圈关键点相对锚点外扩
        List<List<PointF>> ringPoints = buildRings();
        // scales[i] measures how much ring i's expanded bounds overlap any other ring's; see
        // computeScales.
        float[] scales = new float[params.pointCount];
        // 计算各圈之间的重叠比例
        computeScales(scales, ringPoints);
        float start = params.startX;
        float end = params.endX;

        float width = (float) sourceSize.width;
        float height = (float) sourceSize.height;

        // 动态计算顶点数量
        int total = 4 + 4; // 四个角点 + 四个拉伸边界点
        // Total is 8 plus (1 + 2 * ring size) per anchor, so two anchors with 10 points each give
        // 50 vertices. Assumes params.pointCount equals the sizes of ringPoints and anchors,
        // because the fill loops below use pointCount.
        for (List<PointF> ring : params.ringPoints) {
            // 锚点与内圈
            total += 1 + ring.size();
            // 外圈
            total += ring.size();
        }
        boolean isPositionUpdate = false;
        // Arrays are reallocated only when the vertex count changes; otherwise every slot is
        // overwritten below. isPositionUpdate tells updateBuffers whether it can refill its
        // buffers in place.
        if (positions == null || total != vertexCount) {
            isPositionUpdate = true;
            vertexCount = total;
            positions = new float[vertexCount * 2];
            texCoords = new float[vertexCount * 2];
        }
        // 拉伸后的输出尺寸
        float ow = width - (end - start) * width * (1 - stretch);
        // Only the band, (end - start) * width pixels, is scaled by stretch. Example: width 1000,
        // start 0.2, end 0.6, stretch 0.9 gives ow = 1000 - 400 * 0.1 = 960.
        outputSize = new Size(ow, height);
        // 拉伸区域在输出中的归一化边界
        float X0 = start * width / ow, X1 = 1 - (1 - end) * width / ow;
        // X0 and X1 keep the parts outside the band at their source pixel size: with the numbers
        // above, X0 = 200/960 ≈ 0.208 and X1 = 1 - 400/960 ≈ 0.583, so the band spans 0.375 * 960
        // = 360 = 400 * 0.9 pixels. The mapper applies the band's slope linearly, to points
        // outside the band as well: x = 0.4 gives 0.208 + 0.5 * 0.375 ≈ 0.396.
        class HorizontalMapper {
            float map(float x) {
                return X0 + (x - start) / (end - start) * (X1 - X0);
            }
        }
        HorizontalMapper mapper = new HorizontalMapper();

        // 四边形角点（0-3）
        setVertex(texCoords, 0, 0, 0);
        setVertex(texCoords, 1, 1, 0);
        setVertex(texCoords, 2, 0, 1);
        setVertex(texCoords, 3, 1, 1);
        // 拉伸范围（4-7）
        setVertex(texCoords, 4, start, 0);
        // Band edges sample at start and end in source space but are drawn at X0 and X1 below;
        // that difference produces the stretch.
        setVertex(texCoords, 5, end, 0);
        setVertex(texCoords, 6, start, 1);
        setVertex(texCoords, 7, end, 1);
        // 关键点坐标
        int p = 8;
        for (int i = 0; i < params.pointCount; i++) {
            // Anchor and inner-ring texCoords go through mapper because each anchor pass samples
            // the already stretched output of the previous pass, not the source.
            PointF anchor = params.anchors.get(i);
            List<PointF> kps = params.ringPoints.get(i);
            List<PointF> scaled = ringPoints.get(i);

            // 1. 锚点
            setVertex(texCoords, p++, mapper.map(anchor.x), anchor.y);

            // 2. 锚点周围关键点
            for (int j = 0; j < kps.size(); j++) {
                PointF k = kps.get(j);
                setVertex(texCoords, p++, mapper.map(k.x), k.y);
            }

            // t grows with overlap: scales[i] = 0.1 gives ts = 0.4 * 0.5 = 0.2 and t = 1.2; for
            // scales[i] in [0, 0.25], t stays between 1 and 1.5.
            float ts = PointGeometry.clampValue(scales[i], 0f, 0.25f) / 0.25f * 0.5f;
            float t = ts + 1; // 外圈扩展系数
            // Outer-ring points come from the anchor and the buildRings points without mapper.
            for (int j = 0; j < scaled.size(); j++) {
                PointF k = scaled.get(j);
                // 插值器位移
                PointF lerp = PointGeometry.lerpPoints(anchor, k, t);
                setVertex(texCoords, p++, lerp.x, lerp.y);
            }
        }

        // 计算输出坐标
        // 四边形角点（0-3）
        setVertex(positions, 0, 0, 0);
        setVertex(positions, 1, 1, 0);
        setVertex(positions, 2, 0, 1);
        setVertex(positions, 3, 1, 1);
        // 拉伸范围（4-7）
        setVertex(positions, 4, X0, 0);
        setVertex(positions, 5, X1, 0);
        setVertex(positions, 6, X0, 1);
        setVertex(positions, 7, X1, 1);

        p = 8;
        // 重新计算输出坐标
        for (int i = 0; i < params.pointCount; i++) {
            List<PointF> baseRing = params.ringPoints.get(i);
            // 读取锚点
            float ax = texCoords[(p + 0) * 2 + 0];
            float ay = texCoords[(p + 0) * 2 + 1];
            setVertex(positions, p++, ax, ay);

            // ts and td depend only on stretch, so they are the same for every anchor: stretch 0.9
            // gives ts = 0.95 and td ≈ 1.056. The stretch axis (x here) uses td and the other axis
            // uses ts, each passed to lerp with the anchor and the inner point.
            float ts = 1 + 0.5f * (stretch - 1);
            float td = ts / stretch;

            // 内圈：按拉伸系数位移
            for (int j = 0; j < baseRing.size(); j++) {
                float x = texCoords[p * 2];
                float y = texCoords[p * 2 + 1];
                // 位移计算
                float ox = PointGeometry.lerp(td, ax, x);
                float oy = PointGeometry.lerp(ts, ay, y);
                setVertex(positions, p++, ox, oy);
            }

            // 外圈：保持不变
            for (int j = 0; j < baseRing.size(); j++) {
                // Outer-ring positions equal their texCoords, so the ring's outer edge samples in
                // place, matching the full-screen quad drawn under it.
                float x = texCoords[p * 2];
                float y = texCoords[p * 2 + 1];
                setVertex(positions, p++, x, y);
            }
        }

        // 三角形索引
        int index = 6; // 主体区域 6 个三角形
        // Triangle count is 6 for the main region plus (3 * ring + 2) per anchor, the same sizes
        // render uses to slice its passes.
        for (List<PointF> ring : params.ringPoints)
            index += ring.size() * 3 + 2;
        // Compared before indexCount is overwritten; the index array itself is allocated anew on
        // every call.
        boolean isIndicesUpdate = indexCount != index * 3;
        indexCount = index * 3;
        indices = new short[indexCount];
        int n = 0;
        int a = 0, b = 1, c = 2, d = 3;
        int e = 4, f = 5, g = 6, h = 7;

        // Left strip (0 to start), right strip (end to 1) and the band, two triangles each, which
        // render draws as its first 18 indices.
        setTriangle(indices, n++, a, e, c);
        setTriangle(indices, n++, e, c, g);
        setTriangle(indices, n++, f, b, h);
        setTriangle(indices, n++, b, h, d);
        setTriangle(indices, n++, e, f, g);
        setTriangle(indices, n++, f, g, h);

        int base = 8;
        for (int i = 0; i < params.pointCount; i++) {
            // 每个区域先铺满整幅画面
            setTriangle(indices, n++, a, b, c);
            // Corner vertices have equal positions and texCoords, so this quad copies the previous
            // pass; the ring triangles written after it overwrite it where they fall.
            setTriangle(indices, n++, b, c, d);

            List<PointF> outer = params.ringPoints.get(i);
            int ring = outer.size();
            // Per anchor, base is the anchor, the inner ring starts at base + 1 and the outer ring
            // at base + 1 + ring.
            int inner0 = base + 1;
            int outer0 = base + 1 + ring;

            int cur = inner0;
            int nextOuter = outer0;

            for (int j = 0; j < ring; j++) {
                int next = cur + 1;
                int nextO = nextOuter + 1;

                // Closes the ring by linking the last inner point back to inner0 and the last
                // outer point to outer0. Example with ring 3 and base 8: inner is 9-11 and outer
                // 12-14; at j = 2, cur = 11 and next = 12 wraps to 9, giving (11, 9, 14), (9, 14,
                // 12) and the fan (8, 11, 9).
                if (next == outer0) {
                    next = inner0;
                    nextO = outer0;
                }

                // The first two triangles form the quad between the inner and outer edges; the
                // third fans from the anchor to the inner edge.
                setTriangle(indices, n++, cur, next, nextOuter);
                setTriangle(indices, n++, next, nextOuter, nextO);
                setTriangle(indices, n++, base, cur, next);

                cur = next;
                nextOuter = nextO;
            }
            // Skips this anchor's 1 + 2 * ring vertices, in the order they were written.
            base += 1 + ring + ring;
        }

        updateBuffers(isPositionUpdate, isIndicesUpdate);
    }

    /**
     * Indices are narrowed to short; drawn as GL_UNSIGNED_SHORT, they hold exactly up to vertex
     * 65535.
     */
    public final void setTriangle(short[] arr, int idx, int i0, int i1, int i2) {
        int base = idx * 3;
        arr[base + 0] = (short) i0;
        arr[base + 1] = (short) i1;
        arr[base + 2] = (short) i2;
    }

    /**
     * Refills existing buffers in place when sizes are unchanged: clear resets position and limit,
     * put copies the array and advances the position, and position(0) rewinds so GL reads from the
     * start. texCoords follow positionsChanged because both arrays share vertexCount.
     */
    public final void updateBuffers(boolean positionsChanged, boolean indicesChanged) {
        if (positionBuffer != null && !positionsChanged) {
            ((Buffer) positionBuffer).clear();
            ((Buffer) positionBuffer.put(positions)).position(0);
        } else {
            positionBuffer = GlUtil.createFloatBuffer(positions);
        }

        if (meshTexCoordBuffer != null && !positionsChanged) {
            ((Buffer) meshTexCoordBuffer).clear();
            ((Buffer) meshTexCoordBuffer.put(texCoords)).position(0);
        } else {
            meshTexCoordBuffer = GlUtil.createFloatBuffer(texCoords);
        }

        if (indexBuffer != null && !indicesChanged) {
            ((Buffer) indexBuffer).clear();
            ((Buffer) indexBuffer.put(indices)).position(0);
        } else {
            indexBuffer = GlUtil.createShortBuffer(indices);
        }
    }

    /**
     * 构建垂直方向上的网格（沿 y 轴拉伸）
     */
    public final void buildVerticalMesh() {
        // Same layout and steps as buildHorizontalMesh with the axes swapped: start, end, the
        // mapper and the size change act on y and height, and band edges 4-7 are horizontal lines.
        List<List<PointF>> ringPoints = buildRings();
        float[] scales = new float[params.pointCount];
        computeScales(scales, ringPoints);
        float start = params.startY;
        float end = params.endY;

        float width = (float) sourceSize.width;
        float height = (float) sourceSize.height;

        // 动态计算顶点数量
        int total = 4 + 4; // 四个角点 + 四个拉伸边界点
        for (List<PointF> ring : params.ringPoints) {
            // 锚点与内圈
            total += 1 + ring.size();
            // 外圈
            total += ring.size();
        }

        boolean isPositionUpdate = false;
        if (positions == null || total != vertexCount) {
            isPositionUpdate = true;
            vertexCount = total;
            positions = new float[vertexCount * 2];
            texCoords = new float[vertexCount * 2];
        }
        // Example: height 800, start 0.25, end 0.75, stretch 1.2 gives oh = 800 + 400 * 0.2 = 880,
        // Y0 = 200/880 ≈ 0.227 and Y1 = 1 - 200/880 ≈ 0.773.
        float oh = height - (end - start) * height * (1 - stretch);
        outputSize = new Size(width, oh);

        float Y0 = start * height / oh, Y1 = 1 - (1 - end) * height / oh;
        class VerticalMapper {
            float map(float y) {
                return Y0 + (y - start) / (end - start) * (Y1 - Y0);
            }
        }
        VerticalMapper mapper = new VerticalMapper();

        // 角点
        setVertex(texCoords, 0, 0, 0);
        setVertex(texCoords, 1, 1, 0);
        setVertex(texCoords, 2, 0, 1);
        setVertex(texCoords, 3, 1, 1);
        // 上下两条线（4-7）
        setVertex(texCoords, 4, 0, start);
        setVertex(texCoords, 5, 1, start);
        setVertex(texCoords, 6, 0, end);
        setVertex(texCoords, 7, 1, end);

        int p = 8;
        for (int i = 0; i < params.pointCount; i++) {
            PointF anchor = params.anchors.get(i);
            List<PointF> kps = params.ringPoints.get(i);
            List<PointF> scaled = ringPoints.get(i);

            // 1. 锚点
            setVertex(texCoords, p++, anchor.x, mapper.map(anchor.y));

            // 2. 锚点周围关键点
            for (int j = 0; j < kps.size(); j++) {
                PointF k = kps.get(j);
                setVertex(texCoords, p++, k.x, mapper.map(k.y));
            }

            float ts = PointGeometry.clampValue(scales[i], 0f, 0.25f) / 0.25f * 0.5f;
            float t = ts + 1; // 外圈扩展系数
            for (int j = 0; j < scaled.size(); j++) {
                PointF k = scaled.get(j);
                PointF lerp = PointGeometry.lerpPoints(anchor, k, t);
                setVertex(texCoords, p++, lerp.x, lerp.y);
            }

        }

        setVertex(positions, 0, 0, 0);
        setVertex(positions, 1, 1, 0);
        setVertex(positions, 2, 0, 1);
        setVertex(positions, 3, 1, 1);
        setVertex(positions, 4, 0, Y0);
        setVertex(positions, 5, 1, Y0);
        setVertex(positions, 6, 0, Y1);
        setVertex(positions, 7, 1, Y1);

        p = 8;
        for (int i = 0; i < params.pointCount; i++) {
            List<PointF> baseRing = params.ringPoints.get(i);

            // 读取锚点
            float ax = texCoords[(p + 0) * 2 + 0];
            float ay = texCoords[(p + 0) * 2 + 1];
            setVertex(positions, p++, ax, ay);

            // Here td applies to y, the stretch axis, and ts to x; stretch 1.2 gives ts = 1.1 and
            // td ≈ 0.917.
            float ts = 1 + 0.5f * (stretch - 1);
            float td = ts / stretch;

            // 内圈：按拉伸系数位移
            for (int j = 0; j < baseRing.size(); j++) {
                float x = texCoords[p * 2];
                float y = texCoords[p * 2 + 1];
                float ox = PointGeometry.lerp(ts, ax, x);
                float oy = PointGeometry.lerp(td, ay, y);
                setVertex(positions, p++, ox, oy);
            }

            // 外圈：保持不变
            for (int j = 0; j < baseRing.size(); j++) {
                float x = texCoords[p * 2];
                float y = texCoords[p * 2 + 1];
                setVertex(positions, p++, x, y);
            }
        }

        int index = 6; // 主体区域 6 个三角形
        for (List<PointF> ring : params.ringPoints)
            index += ring.size() * 3 + 2;
        boolean isIndicesUpdate = indexCount != index * 3;
        indexCount = index * 3;
        indices = new short[indexCount];
        int n = 0;
        int a = 0, b = 1, c = 2, d = 3;
        int e = 4, f = 5, g = 6, h = 7;

        // Top strip (0 to start), bottom strip (end to 1) and the band, two triangles each, drawn
        // as render's first 18 indices.
        setTriangle(indices, n++, a, b, e);
        setTriangle(indices, n++, b, e, f);
        setTriangle(indices, n++, g, h, c);
        setTriangle(indices, n++, h, c, d);
        setTriangle(indices, n++, e, f, g);
        setTriangle(indices, n++, f, g, h);

        int base = 8;
        for (int i = 0; i < params.pointCount; i++) {
            // 每个区域先铺满整幅画面
            setTriangle(indices, n++, a, b, c);
            setTriangle(indices, n++, b, c, d);

            List<PointF> outer = params.ringPoints.get(i);
            int ring = outer.size();
            int inner0 = base + 1;
            int outer0 = base + 1 + ring;

            int cur = inner0;
            int nextOuter = outer0;

            for (int j = 0; j < ring; j++) {
                int next = cur + 1;
                int nextO = nextOuter + 1;

                if (next == outer0) {
                    next = inner0;
                    nextO = outer0;
                }

                setTriangle(indices, n++, cur, next, nextOuter);
                setTriangle(indices, n++, next, nextOuter, nextO);
                setTriangle(indices, n++, base, cur, next);

                cur = next;
                nextOuter = nextO;
            }
            base += 1 + ring + ring;
        }
        updateBuffers(isPositionUpdate, isIndicesUpdate);
    }

    /**
     * Releases the program through super, then both framebuffers, nulling them so a second call
     * skips them.
     */
    @Override
    public void release() {
        super.release();
        if (frontBuffer != null) {
            frontBuffer.release();
            frontBuffer = null;
        }
        if (backBuffer != null) {
            backBuffer.release();
            backBuffer = null;
        }
    }

    /**
     * Returns an all-zero RectF when the rectangles only touch or lie apart, so its width and
     * height read as 0.
     */
    public final RectF intersect(RectF a, RectF b) {
        float l = Math.max(a.left, b.left);
        float t = Math.max(a.top, b.top);
        float r = Math.min(a.right, b.right);
        float b2 = Math.min(a.bottom, b.bottom);
        if (l < r && t < b2) return new RectF(l, t, r, b2);
        return new RectF();
    }

    /**
     * Builds new lists, each point made from its anchor and original point through lerpPoints with
     * factor 1.3; the lists in params are only read.
     */
    public final List<List<PointF>> buildRings() {
        List<List<PointF>> ringPoints = new ArrayList<>();
        for (int i = 0; i < params.pointCount; i++) {
            PointF anchor = params.anchors.get(i);
            List<PointF> kps = params.ringPoints.get(i);
            List<PointF> scaled = new ArrayList<>();
            for (int j = 0; j < kps.size(); j++) {
                PointF k = kps.get(j);
                PointF lerp = PointGeometry.lerpPoints(anchor, k, 1.3f);
                scaled.add(lerp);
            }
            ringPoints.add(scaled);
        }
        return ringPoints;
    }

    /**
     * For each ring, takes the largest overlap width and the largest overlap height with any other
     * ring's box, which may come from different rings, and stores the smaller of their ratios to
     * its own box size. Example: a 0.2 x 0.2 box overlapping another by 0.05 x 0.1 gives min(0.25,
     * 0.5) = 0.25; a lone ring gets 0.
     */
    public final void computeScales(float[] scales, List<List<PointF>> ringPoints) {
        int count = ringPoints.size();
        RectF[] bounds = new RectF[count];
        for (int i = 0; i < count; i++) {
            // Starting min at 1 and max at 0 gives the exact box for rings inside the unit square.
            float minX = 1, minY = 1;
            float maxX = 0, maxY = 0;
            for (PointF p : ringPoints.get(i)) {
                minX = Math.min(minX, p.x);
                minY = Math.min(minY, p.y);
                maxX = Math.max(maxX, p.x);
                maxY = Math.max(maxY, p.y);
            }
            bounds[i] = new RectF(minX, minY, maxX, maxY);
        }

        for (int i = 0; i < count; i++) {
            float maxW = 0, maxH = 0;
            for (int j = 0; j < count; j++) {
                if (i == j) continue;
                RectF r = intersect(bounds[i], bounds[j]);
                maxW = Math.max(maxW, r.width());
                maxH = Math.max(maxH, r.height());
            }

            float wScale = maxW / bounds[i].width();
            float hScale = maxH / bounds[i].height();
            scales[i] = Math.min(wScale, hScale);
        }
    }

    /**
     * Keeps srcSize's aspect ratio and fills whichever side of bounds is relatively tighter.
     */
    public final Size fitSize(Size srcSize, RectF bounds) {
        float aspect = (float) (srcSize.width / srcSize.height);
        float target = bounds.width() / bounds.height();
        if (aspect > target) {
            // 宽太大 → 按宽缩放
            float w = bounds.width();
            return new Size(w, w / aspect);
        } else {
            // 高太大 → 按高缩放
            float h = bounds.height();
            return new Size(h * aspect, h);
        }
    }

    /**
     * Null until render has built the mesh once.
     */
    public Size getOutputSize() {

        return outputSize;
    }
}
