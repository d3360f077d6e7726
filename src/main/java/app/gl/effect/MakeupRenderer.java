/*
 * Turns per-frame face landmarks into GPU makeup filters, one group per makeup category, and keeps
 * their meshes in step with the face. A category is loaded from a folder's config.json into
 * filters through applyEffect and loadEffects; loading the same folder again returns the existing
 * filters, while any other folder releases them first. Each frame, updateFaceData converts the 280
 * normalized landmarks to pixels, derives per-side visibility scales, drops every cached vertex
 * buffer and mask builder, and runs each filter's onStart hook, which rebuilds meshes lazily
 * through the get*Buffer methods. Each vertex layout built here must match a fixed index table;
 * the four image corners come last in the eye, lip and face layouts and first in the brow layout.
 * updateFaceData must run before anything that reads faceData, landmarks or imageSize, and release
 * frees filters, masks and textures.
 */
package app.gl.effect;

import android.graphics.PointF;
import android.text.TextUtils;
import android.util.Size;

import com.alibaba.fastjson.JSON;
import com.weltetec.xt.bean.cosmetic.MakeupEffectGroup;
import com.weltetec.xt.bean.cosmetic.MakeupEffectItem;

import app.beauty.face.BlendFaceFilter;
import app.beauty.face.FaceMaskBuilder;
import app.face.contour.DefaultFrames;
import app.face.contour.FloatGeometry;
import app.face.contour.LandmarkGeometry;
import app.face.contour.PointBuffers;
import app.gl.model.GlTexture;
import app.gl.model.TextureManager;
import app.pose.FaceData;
import app.texture.util.PointTransform;
import app.texture.util.TextureCache;
import app.util.AssetUtil;
import app.util.Assertions;
import image.filter.GpuFilter;
import image.filter.effect.BlendFilter;
import image.filter.effect.DualTextureFilter;
import image.filter.effect.EffectFilter;
import d.j.b.e0.k.j0.u.b.iris.IrisFilter;
import d.j.b.e0.k.j0.u.b.mask.LandmarkMaskBuilder;
import d.j.b.e0.k.j0.u.b.mask.MaskedOverlayFilter;
import app.util.FileUtils;

import java.io.File;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds mutable per-frame state (landmarks, side scales, lazily built buffers) that every filter
 * hook reads, so each hook sees whichever face updateFaceData set last.
 */
public class MakeupRenderer {

    // 设置GPU虚拟化妆。

    private static final int LIPS = 1; // 口红
    /**
     * Along with LIPS above, these codes key applyEffectMap's map and are switched on in
     * loadEffects; any other code asserts there and returns an empty list.
     */
    private static final int EYESHADOW = 2; // 眼影
    private static final int EYELINER = 3; // 眼线
    private static final int EYELASH = 4; // 睫毛
    private static final int HIGHLIGHT = 5; // 高光
    private static final int SHADING = 6; // 修容
    private static final int BLUSH = 7; // 腮红
    private static final int EYEBROW = 8; // 眉毛
    private static final int MEITONG = 9; // 美瞳
    /**
     * LOOKUP is left out of applyEffectMap's type list and is set only through applyLookupConfig,
     * so a map without it does not clear the lookup filter.
     */
    private static final int LOOKUP = 10; // 滤镜
    private static final int EYELID = 11; // 眼皮
    private static final int MOLE = 13; // 痣
    private static final int DIMPLE = 15; // 酒窝

    /**
     * One group per type; each holds the folder path its filters came from and the live filter
     * list that the matching load method returns.
     */
    public final EffectGroup2 lipsGroup = new EffectGroup2();
    public final EffectGroup2 eyeshadowGroup = new EffectGroup2();
    public final EffectGroup2 eyelinerGroup = new EffectGroup2();
    public final EffectGroup2 eyelashGroup = new EffectGroup2();
    public final EffectGroup2 highlightGroup = new EffectGroup2();
    public final EffectGroup2 shadingGroup = new EffectGroup2();
    public final EffectGroup2 blushGroup = new EffectGroup2();
    public final EffectGroup2 eyebrowGroup = new EffectGroup2();
    public final EffectGroup2 meitongGroup = new EffectGroup2();
    public final EffectGroup2 lookupGroup = new EffectGroup2();
    /**
     * Holds the EYELID filters built by loadEyelidEffects.
     */
    public final EffectGroup2 reservedGroup = new EffectGroup2();
    public final EffectGroup2 moleGroup = new EffectGroup2();
    public final EffectGroup2 dimpleGroup = new EffectGroup2();

    // 关键点。
    public final PointF[] landmarks = new PointF[280];
    /**
     * Last open or closed result per face index; it survives resetCache and release, so
     * isMouthOpen's threshold choice carries over between frames of the same face.
     */
    public final Map<Integer, Boolean> mouthOpenMap = new HashMap<>();

    /**
     * Overlay textures keyed by folder and file name; emptied only by release.
     */
    public final TextureCache textureCache = new TextureCache();
    /**
     * Parsed config items per folder path; a folder whose config failed to load or had no effects
     * is not stored, so it is read again on the next load.
     */
    public final HashMap<String, List<MakeupEffectItem>> effectCache = new HashMap<>();


    /**
     * Passed to every buffer and mask builder and to IrisFilter, so the coordinates from all of
     * them agree on it.
     */
    public final boolean flipped;
    /**
     * Chooses which asset files the eyelash texture coordinates come from; read once, on the first
     * call to either eyelash texture getter.
     */
    public final boolean legacyTextures;

    /**
     * Set by updateFaceData; its confidences array is read by the average*Confidence methods and
     * its normalized landmarks go to IrisFilter.
     */
    public FaceData faceData;
    /**
     * May be null, since updateFaceData accepts null, and otherwise holds at least 80 floats;
     * passed unchanged to IrisFilter as its right-eye data.
     */
    public float[] extraPoints;

    /**
     * Pixel size used to scale landmarks and to normalize every vertex buffer; width and height
     * are asserted positive.
     */
    public Size imageSize;
    /**
     * Key into mouthOpenMap, so several faces keep separate mouth states.
     */
    public int faceIndex;

    /**
     * Kept in [0, 1] by clamping; the side with the larger signed distance gets 1, and filter
     * hooks fade each side in with a smoothstep over its value.
     */
    public float leftScale;
    public float rightScale;

    /**
     * Mouth state for the current face update; null means isMouthOpen must recompute it, which
     * resetCache and release force.
     */
    public Boolean mouthOpenCache;

    /**
     * Lazily built vertex buffers in normalized coordinates; resetCache drops all six, so each is
     * computed at most once per face update.
     */
    public FloatBuffer lipBuffer;
    public FloatBuffer faceMeshBuffer;
    public FloatBuffer leftEyelinerBuffer;
    public FloatBuffer rightEyelinerBuffer;
    public FloatBuffer leftEyelashBuffer;
    public FloatBuffer rightEyelashBuffer;

    /**
     * Mask builders recreated on every updateFaceData from that frame's landmarks; lip filters
     * read lipRenderer only when the mouth is open, face filters read faceRenderer every update.
     */
    public LandmarkMaskBuilder lipRenderer;
    public FaceMaskBuilder faceRenderer;

    /**
     * Defaults to unflipped coordinates and the non-legacy eyelash texture assets.
     */
    public MakeupRenderer() {
        this(false, false);
    }

    public MakeupRenderer(boolean flipped, boolean legacyTextures) {
        this.flipped = flipped;
        this.legacyTextures = legacyTextures;
    }

    /**
     * Reads the file as text and parses it with parsePoints; any read error is logged and yields
     * an empty list instead of an exception.
     */
    public static List<PointF> readPointsFromFile(String filePath) {
        try {
            return parsePoints(FileUtils.readText(filePath));
        } catch (Exception ex) {
            Assertions.logThrowable(ex);
            return new ArrayList<>();
        }
    }

    /**
     * Same as readPointsFromFile, but the text comes from the app's asset loader by file name.
     */
    public static List<PointF> readPointsFromAsset(String fileName) {
        try {
            return parsePoints(AssetUtil.loadTmpShaderString(fileName));
        } catch (Exception ex) {
            Assertions.logThrowable(ex);
            return new ArrayList<>();
        }
    }

    /**
     * Parses text of the form x,y;x,y; into points: for 1,2;3.5,4; the trailing empty token has no
     * comma and is skipped, giving (1,2) and (3.5,4). A token with a malformed number, or null
     * input, makes the whole result an empty list rather than a partial one. Fields after the
     * second comma are ignored.
     */
    public static List<PointF> parsePoints(String serialized) {
        try {
            List<PointF> points = new ArrayList<>();
            for (String token : serialized.split(";")) {
                if (token.contains(",")) {
                    String[] coords = token.split(",");
                    points.add(new PointF(Float.parseFloat(coords[0]), Float.parseFloat(coords[1])));
                }
            }
            return points;
        } catch (Exception ex) {
            Assertions.logThrowable(ex);
            return new ArrayList<>();
        }
    }

    /**
     * Moves each of the first 32 points by margin along the normalized bisector of the directions
     * to its two neighbours, treating the 32 as a closed loop. The list must hold at least 32
     * points, and any beyond 32 are ignored. Output keeps input order, so expanded point k lies
     * beside input point k, which the lip index table relies on.
     */
    public final List<PointF> expandContour(List<PointF> points, float margin) {
        List<PointF> expanded = new ArrayList<>();

        // The ring size 32 is fixed; the modulo wraps the neighbours, so point 0's previous point
        // is 31 and point 31's next point is 0.
        for (int p = 0; p < 32; ++p) {
            int pp = (p - 1 + 32) % 32;
            int pn = (p + 1) % 32;

            PointF curr = points.get(p);
            PointF prev = points.get(pp);
            PointF next = points.get(pn);

            PointF v1 = FloatGeometry.subtractPoints(prev, curr);
            PointF v2 = FloatGeometry.subtractPoints(next, curr);
            PointF n = FloatGeometry.angleBisectorNormalized(v1, v2);
            n = FloatGeometry.scalePoint(n, margin);
            n = FloatGeometry.addPoints(curr, n);

            expanded.add(n);
        }
        return expanded;
    }

    /**
     * Builds eyelash filters from a makeup folder and caches them in eyelashGroup under the path.
     * Asking again for the same path returns the group's live list, so changes callers make to it,
     * such as applyEffect's strength, are kept; any other path first releases the old filters. An
     * empty path leaves the group cleared and returns a new empty list. Items without an image, or
     * with a mode other than eyelash_left or eyelash_right, fail an assertion and are skipped.
     */
    public final List<GpuFilter> loadEyelashEffects(String path) {
        if (eyelashGroup.key.equals(path)) {
            return eyelashGroup.effects;
        }

        eyelashGroup.release();
        eyelashGroup.key = path;

        if (TextUtils.isEmpty(path)) {
            return new ArrayList<>();
        }

        List<GpuFilter> effects = new ArrayList<>();
        List<MakeupEffectItem> items = loadEffectItems(path);
        for (MakeupEffectItem item : items) {
            if (item.image == null) {
                Assertions.assertTrue(false);
                continue;
            }

            // Left and right filters share the eye index table but use side-specific texture
            // coordinates, vertex buffers, confidence averages and side scales.
            if ("eyelash_left".equals(item.mode)) {
                BlendFilter blendFilter = new BlendFilter();
                blendFilter.texCoordBuffer = getLeftEyelashTexture();
                blendFilter.indexBuffer = getEyeIndices();
                blendFilter.setOverlay(loadEffectTexture(path, item.image));
                blendFilter.blendMode = item.blend;
                blendFilter.intensity = item.intensity;
                effects.add(blendFilter);

                // Runs from updateFaceData after the buffers are reset, so the mesh and fade come
                // from the newest landmarks. The fade is a smoothstep of leftScale over 0.05–0.25
                // times the averageCheekConfidence value mapped 0.5→0 and 0.75→1; leftScale 0.8
                // with confidence 0.625 gives 1 × 0.5 = 0.5.
                blendFilter.onStart = () -> {
                    blendFilter.vertexBuffer = getLeftEyelashBuffer();
                    float intensity = 1.0f;
                    float p = averageCheekConfidence();
                    intensity *= FloatGeometry.smoothstep(0.05f, 0.25f, leftScale);
                    intensity *= FloatGeometry.inverseLerp(0.5f, 0.75f, p);
                    blendFilter.scale = intensity;
                };
            } else if ("eyelash_right".equals(item.mode)) {
                BlendFilter blendFilter = new BlendFilter();
                blendFilter.texCoordBuffer = getRightEyelashTexture();
                blendFilter.indexBuffer = getEyeIndices();
                blendFilter.setOverlay(loadEffectTexture(path, item.image));
                blendFilter.blendMode = item.blend;
                blendFilter.intensity = item.intensity;
                effects.add(blendFilter);

                // Mirror of the left hook, using rightScale and averageNoseConfidence instead.
                blendFilter.onStart = () -> {
                    blendFilter.vertexBuffer = getRightEyelashBuffer();
                    float intensity = 1.0f;
                    float p = averageNoseConfidence();
                    intensity *= FloatGeometry.smoothstep(0.05f, 0.25f, rightScale);
                    intensity *= FloatGeometry.inverseLerp(0.5f, 0.75f, p);
                    blendFilter.scale = intensity;
                };
            } else {
                Assertions.assertTrueWithMessage(false, "未定义类型 " + item.mode);
            }
        }
        // Filters are added to the group only after the whole item list is processed; release
        // above emptied the group, so it now holds only this folder's filters.
        eyelashGroup.effects.addAll(effects);
        return eyelashGroup.effects;
    }

    /**
     * Returns a copy of the list, so callers may change it without touching lookupGroup; the
     * filter objects themselves are shared.
     */
    public List<GpuFilter> getLookupEffects() {
        return new ArrayList<>(lookupGroup.effects);
    }

    /**
     * Same load pattern, stored in reservedGroup. Eyelid filters reuse the eyelash texture
     * coordinates but take their vertices from the eyeliner buffers, which lack the fold the
     * eyelash buffers apply.
     */
    public final List<GpuFilter> loadEyelidEffects(String path) {
        if (reservedGroup.key.equals(path)) {
            return reservedGroup.effects;
        }

        reservedGroup.release();
        reservedGroup.key = path;

        if (TextUtils.isEmpty(path)) {
            return new ArrayList<>();
        }

        List<GpuFilter> effects = new ArrayList<>();
        List<MakeupEffectItem> items = loadEffectItems(path);
        for (MakeupEffectItem item : items) {
            if (item.image == null) {
                Assertions.assertTrue(false);
                continue;
            }

            if ("eyelid_left".equals(item.mode)) {
                BlendFilter blendFilter = new BlendFilter();
                blendFilter.texCoordBuffer = getLeftEyelashTexture();
                blendFilter.indexBuffer = getEyeIndices();
                blendFilter.setOverlay(loadEffectTexture(path, item.image));
                blendFilter.blendMode = item.blend;
                blendFilter.intensity = item.intensity;
                effects.add(blendFilter);

                blendFilter.onStart = () -> {
                    blendFilter.vertexBuffer = getLeftEyelinerBuffer();
                    float intensity = 1.0f;
                    float p = averageCheekConfidence();
                    intensity *= FloatGeometry.smoothstep(0.05f, 0.25f, leftScale);
                    intensity *= FloatGeometry.inverseLerp(0.5f, 0.75f, p);
                    blendFilter.scale = intensity;
                };
            } else if ("eyelid_right".equals(item.mode)) {
                BlendFilter blendFilter = new BlendFilter();
                blendFilter.texCoordBuffer = getRightEyelashTexture();
                blendFilter.indexBuffer = getEyeIndices();
                blendFilter.setOverlay(loadEffectTexture(path, item.image));
                blendFilter.blendMode = item.blend;
                blendFilter.intensity = item.intensity;
                effects.add(blendFilter);

                blendFilter.onStart = () -> {
                    blendFilter.vertexBuffer = getRightEyelinerBuffer();
                    float intensity = 1.0f;
                    float p = averageNoseConfidence();
                    intensity *= FloatGeometry.smoothstep(0.05f, 0.25f, rightScale);
                    intensity *= FloatGeometry.inverseLerp(0.5f, 0.75f, p);
                    blendFilter.scale = intensity;
                };
            } else {
                Assertions.assertTrueWithMessage(false, "未定义类型 " + item.mode);
            }
        }
        reservedGroup.effects.addAll(effects);
        return reservedGroup.effects;
    }

    /**
     * Mean of the 20 confidences at indices 84–103; faceData must already be set.
     */
    public final float averageLipConfidence() {
        float sum = 0.0f;
        float count = 0.0f;

        for (int idx = 84; idx <= 103; ++idx) {
            sum += faceData.confidences[idx];
            ++count;
        }
        return sum / count;
    }

    /**
     * Eyeliner filters: same construction as eyelid, with modes eyeliner_left and eyeliner_right,
     * eyelash texture coordinates and the unfolded eyeliner vertex buffers.
     */
    public final List<GpuFilter> loadEyelinerEffects(String path) {
        if (eyelinerGroup.key.equals(path)) {
            return eyelinerGroup.effects;
        }

        eyelinerGroup.release();
        eyelinerGroup.key = path;

        if (TextUtils.isEmpty(path)) {
            return new ArrayList<>();
        }

        List<GpuFilter> effects = new ArrayList<>();
        List<MakeupEffectItem> items = loadEffectItems(path);
        for (MakeupEffectItem item : items) {
            if (item.image == null) {
                Assertions.assertTrue(false);
                continue;
            }

            if ("eyeliner_left".equals(item.mode)) {
                BlendFilter blendFilter = new BlendFilter();
                blendFilter.texCoordBuffer = getLeftEyelashTexture();
                blendFilter.indexBuffer = getEyeIndices();
                blendFilter.setOverlay(loadEffectTexture(path, item.image));
                blendFilter.blendMode = item.blend;
                blendFilter.intensity = item.intensity;
                effects.add(blendFilter);

                blendFilter.onStart = () -> {
                    blendFilter.vertexBuffer = getLeftEyelinerBuffer();
                    float intensity = 1.0f;
                    float p = averageCheekConfidence();
                    intensity *= FloatGeometry.smoothstep(0.05f, 0.25f, leftScale);
                    intensity *= FloatGeometry.inverseLerp(0.5f, 0.75f, p);
                    blendFilter.scale = intensity;
                };
            } else if ("eyeliner_right".equals(item.mode)) {
                BlendFilter blendFilter = new BlendFilter();
                blendFilter.texCoordBuffer = getRightEyelashTexture();
                blendFilter.indexBuffer = getEyeIndices();
                blendFilter.setOverlay(loadEffectTexture(path, item.image));
                blendFilter.blendMode = item.blend;
                blendFilter.intensity = item.intensity;
                effects.add(blendFilter);

                blendFilter.onStart = () -> {
                    blendFilter.vertexBuffer = getRightEyelinerBuffer();
                    float intensity = 1.0f;
                    float p = averageNoseConfidence();
                    intensity *= FloatGeometry.smoothstep(0.05f, 0.25f, rightScale);
                    intensity *= FloatGeometry.inverseLerp(0.5f, 0.75f, p);
                    blendFilter.scale = intensity;
                };
            } else {
                Assertions.assertTrueWithMessage(false, "未定义类型 " + item.mode);
            }
        }
        eyelinerGroup.effects.addAll(effects);
        return eyelinerGroup.effects;
    }

    /**
     * Mean confidence over eight fixed indices; fades the right-side eye filters.
     */
    public final float averageNoseConfidence() {
        int[] indices = {58, 59, 60, 61, 62, 63, 75, 76};

        float sum = 0.0f;
        float count = 0.0f;
        for (int index : indices) {
            sum += faceData.confidences[index];
            ++count;
        }
        return sum / count;
    }

    /**
     * Eyeshadow filters, built like the eyeliner ones apart from mode names and target group; both
     * kinds share the same cached buffers.
     */
    public final List<GpuFilter> loadEyeshadowEffects(String path) {
        if (eyeshadowGroup.key.equals(path)) {
            return eyeshadowGroup.effects;
        }

        eyeshadowGroup.release();
        eyeshadowGroup.key = path;

        if (TextUtils.isEmpty(path)) {
            return new ArrayList<>();
        }

        List<GpuFilter> effects = new ArrayList<>();
        List<MakeupEffectItem> items = loadEffectItems(path);
        for (MakeupEffectItem item : items) {
            if (item.image == null) {
                Assertions.assertTrue(false);
                continue;
            }

            if ("eyeshadow_left".equals(item.mode)) {
                BlendFilter blendFilter = new BlendFilter();
                blendFilter.texCoordBuffer = getLeftEyelashTexture();
                blendFilter.indexBuffer = getEyeIndices();
                blendFilter.setOverlay(loadEffectTexture(path, item.image));
                blendFilter.blendMode = item.blend;
                blendFilter.intensity = item.intensity;
                effects.add(blendFilter);

                blendFilter.onStart = () -> {
                    blendFilter.vertexBuffer = getLeftEyelinerBuffer();
                    float intensity = 1.0f;
                    float p = averageCheekConfidence();
                    intensity *= FloatGeometry.smoothstep(0.05f, 0.25f, leftScale);
                    intensity *= FloatGeometry.inverseLerp(0.5f, 0.75f, p);
                    blendFilter.scale = intensity;
                };
            } else if ("eyeshadow_right".equals(item.mode)) {
                BlendFilter blendFilter = new BlendFilter();
                blendFilter.texCoordBuffer = getRightEyelashTexture();
                blendFilter.indexBuffer = getEyeIndices();
                blendFilter.setOverlay(loadEffectTexture(path, item.image));
                blendFilter.blendMode = item.blend;
                blendFilter.intensity = item.intensity;
                effects.add(blendFilter);

                blendFilter.onStart = () -> {
                    blendFilter.vertexBuffer = getRightEyelinerBuffer();
                    float intensity = 1.0f;
                    float p = averageNoseConfidence();
                    intensity *= FloatGeometry.smoothstep(0.05f, 0.25f, rightScale);
                    intensity *= FloatGeometry.inverseLerp(0.5f, 0.75f, p);
                    blendFilter.scale = intensity;
                };
            } else {
                Assertions.assertTrueWithMessage(false, "未定义类型 " + item.mode);
            }
        }
        eyeshadowGroup.effects.addAll(effects);
        return eyeshadowGroup.effects;
    }

    /**
     * Mean over nine fixed indices; the right eyebrow filter uses it for its border fade.
     */
    public final float averageEyeConfidence() {
        int[] indices = {38, 39, 40, 41, 42, 71, 70, 69, 68};

        float sum = 0.0f;
        float count = 0.0f;
        for (int index : indices) {
            sum += faceData.confidences[index];
            ++count;
        }
        return sum / count;
    }

    /**
     * Per-frame entry point; it must run before any filter draws, since hooks and lazy getters
     * read the fields it sets.
     */
    public void updateFaceData(FaceData faceData, float[] extraPoints, Size imageSize, int faceIndex) {
        // faceData must be non-null and of type 3, and its landmarks array must hold the 280
        // normalized x,y pairs read below.
        Assertions.assertTrue(faceData != null && faceData.type == 3);
        Assertions.assertTrue(extraPoints == null || extraPoints.length >= 80);
        Assertions.assertTrue(imageSize.getWidth() > 0 && imageSize.getHeight() > 0);

        this.faceData = faceData;
        this.extraPoints = extraPoints;
        this.imageSize = imageSize;
        this.faceIndex = faceIndex;

        float[] coords = faceData.landmarks;
        for (int i = 0; i < 280; ++i) {
            // 原始坐标是归一化坐标，转换成真实坐标。
            float x = coords[2 * i] * imageSize.getWidth();
            // Example: normalized (0.5, 0.25) on a 1080×1920 image becomes pixel (540, 480).
            float y = coords[2 * i + 1] * imageSize.getHeight();
            landmarks[i] = new PointF(x, y);
        }

        // Signed distances of landmark 43 from the lines through landmarks 0–2 and 30–32. Dividing
        // each by the larger gives the side scales: d1 = 30 and d2 = 10 give leftScale 1 and
        // rightScale 0.33, and with a positive maximum a negative distance clamps to 0.
        float d1 = FloatGeometry.signedLineDistance(landmarks[43], landmarks[0], landmarks[2]);
        float d2 = FloatGeometry.signedLineDistance(landmarks[43], landmarks[30], landmarks[32]);
        float d = Math.max(d1, d2);
        leftScale = FloatGeometry.clampFloat(d1 / d, 0f, 1f);
        rightScale = FloatGeometry.clampFloat(d2 / d, 0f, 1f);

        // 重建顶点缓存，以便重新渲染。
        resetCache();

        // The builders are recreated after resetCache released the old ones and before the hooks
        // below, which read their masks.
        lipRenderer = new LandmarkMaskBuilder(coords, imageSize.getWidth(), imageSize.getHeight(), flipped);
        faceRenderer = new FaceMaskBuilder(landmarks, imageSize.getWidth(), imageSize.getHeight(), flipped);
        // Passes whatever setLoader last stored, null if it was never called.
        faceRenderer.setTexturePool(lutLoader);

        // 设置动态顶点坐标。
        for (GpuFilter effect : getAllEffects()) {
            // Within this class onStart hooks run only here, so filters loaded after this call
            // receive their meshes and fades on the next update.
            if (effect.onStart != null) {
                effect.onStart.run();
            }
        }
    }

    /**
     * Returns the normalized bisector of the two directions from center to its neighbours; type 0
     * passes them in one order and any other type in the reverse order, matching addBrowPoints'
     * side argument.
     */
    public final PointF computeOrientation(PointF center, PointF topLeft, PointF bottomRight, int type) {
        if (type == 0) {
            PointF v1 = FloatGeometry.subtractPoints(topLeft, center);
            PointF v2 = FloatGeometry.subtractPoints(bottomRight, center);
            return FloatGeometry.angleBisectorNormalized(v1, v2);
        } else {
            PointF v1 = FloatGeometry.subtractPoints(bottomRight, center);
            PointF v2 = FloatGeometry.subtractPoints(topLeft, center);
            return FloatGeometry.angleBisectorNormalized(v1, v2);
        }
    }

    /**
     * Highlight filters blend an overlay on the face mesh under the face mask, using the shared
     * face index table and texture coordinates. Unlike the eye groups, item.intensity goes into
     * scale and no per-frame fade is computed.
     */
    public final List<GpuFilter> loadHighlightEffects(String path) {
        if (highlightGroup.key.equals(path)) {
            return highlightGroup.effects;
        }

        highlightGroup.release();
        highlightGroup.key = path;

        if (TextUtils.isEmpty(path)) {
            return new ArrayList<>();
        }

        List<GpuFilter> effects = new ArrayList<>();
        List<MakeupEffectItem> items = loadEffectItems(path);
        for (MakeupEffectItem item : items) {
            if (item.image == null) {
                Assertions.assertTrue(false);
                continue;
            }

            if ("highlight".equals(item.mode)) {
                BlendFaceFilter filter = new BlendFaceFilter();
                filter.texCoordBuffer = getHighlightTexture();
                filter.indexBuffer = getFaceIndices();
                filter.setOverlay(loadEffectTexture(path, item.image));
                filter.blendMode = item.blend;
                filter.scale = item.intensity;
                effects.add(filter);

                // Each update the hook rebinds the face mesh and the new mask and face rectangle,
                // because updateFaceData replaced faceRenderer.
                filter.onStart = () -> {
                    filter.vertexBuffer = getFaceMeshBuffer();
                    filter.setFaceMask(faceRenderer.getMaskTexture(), faceRenderer.getFaceRect());
                };
            } else {
                Assertions.assertTrueWithMessage(false, "未定义类型 " + item.mode);
            }
        }
        highlightGroup.effects.addAll(effects);
        return highlightGroup.effects;
    }

    /**
     * Decides once per face update whether the mouth is open, with hysteresis across frames. The
     * opening height h is the mean of 15 distances between paired landmarks 209–223 and 239–225.
     */
    public final boolean isMouthOpen() {
        if (mouthOpenCache == null) {
            int[] as = {209, 210, 211, 212, 213, 214, 215, 216, 217, 218, 219, 220, 221, 222, 223,};
            int[] bs = {239, 238, 237, 236, 235, 234, 233, 232, 231, 230, 229, 228, 227, 226, 225,};
            float h = 0.0f;
            for (int i = 0; i < 15; ++i) {
                int a = as[i];
                int b = bs[i];
                float d = FloatGeometry.distanceBetween(landmarks[a], landmarks[b]);
                h += d;
            }
            h = h / 15;

            // Dividing by this length makes the ratio independent of face size: doubling the face
            // doubles both h and l and leaves their ratio unchanged.
            float l = FloatGeometry.distanceBetween(landmarks[232], landmarks[200]);
            float d = FloatGeometry.distanceBetween(landmarks[182], landmarks[186]);

            // The 0.8× floor from the 182–186 distance keeps l from getting small when the 232–200
            // distance is short.
            l = Math.max(l, d * 0.8f);
            h /= l;

            // Hysteresis: a face last seen open, or never seen, stays open until the ratio falls
            // to 0.10 or below, while a closed face needs more than 0.22 to open. A ratio of 0.15
            // therefore keeps whichever state the face had.
            Boolean opened = mouthOpenMap.get(faceIndex);
            boolean use = opened == null || opened;
            final float threshold;
            if (use) {
                threshold = 0.10f;
            } else {
                threshold = 0.22f;
            }
            // The result is stored both for this update and per face index, where it chooses the
            // next update's threshold.
            mouthOpenCache = h > threshold;
            mouthOpenMap.put(faceIndex, mouthOpenCache);
        }
        return mouthOpenCache;
    }

    /**
     * Lip filters take item.image2 as their overlay. The mouth state decides both the
     * inner-contour shape in getLipBuffer and whether the lip mask is applied.
     */
    public final List<GpuFilter> loadLipEffects(String path) {
        if (lipsGroup.key.equals(path)) {
            return lipsGroup.effects;
        }

        lipsGroup.release();
        lipsGroup.key = path;

        if (TextUtils.isEmpty(path)) {
            return new ArrayList<>();
        }

        List<GpuFilter> effects = new ArrayList<>();
        List<MakeupEffectItem> items = loadEffectItems(path);
        for (MakeupEffectItem item : items) {
            if (item.image2 == null) {
                Assertions.assertTrue(false);
                continue;
            }

            if ("lips".equals(item.mode)) {
                MaskedOverlayFilter overlayFilter = new MaskedOverlayFilter();
                overlayFilter.textureBuffer = getLipTexture();
                overlayFilter.indexBuffer = getLipIndices();
                overlayFilter.setOverlay(loadEffectTexture(path, item.image2));
                overlayFilter.blendMode = item.blend;
                overlayFilter.intensity = item.intensity;
                effects.add(overlayFilter);

                // Fades by the lip confidence mean mapped 0.35→0 and 0.65→1, so a mean of 0.5
                // gives 0.5.
                overlayFilter.onStart = () -> {
                    overlayFilter.vertexBuffer = getLipBuffer();
                    overlayFilter.scale = FloatGeometry.inverseLerp(0.35f, 0.65f, averageLipConfidence());
                    if (isMouthOpen()) {
                        // Mask bounds come in pixels and are divided by image size into fractions:
                        // [108, 480, 540, 960] on 1080×1920 becomes [0.1, 0.25, 0.5, 0.5].
                        float[] bounds = lipRenderer.getBounds();
                        bounds[0] /= imageSize.getWidth();
                        bounds[1] /= imageSize.getHeight();
                        bounds[2] /= imageSize.getWidth();
                        bounds[3] /= imageSize.getHeight();
                        overlayFilter.setMask(lipRenderer.getMaskTexture(), bounds);
                    } else {
                        overlayFilter.setMask(null, null);
                    }
                };
            } else {
                Assertions.assertTrueWithMessage(false, "未定义类型 " + item.mode);
            }
        }
        lipsGroup.effects.addAll(effects);
        return lipsGroup.effects;
    }

    /**
     * Lookup filters have no onStart hook and no mesh; they carry only the loaded texture and
     * item.intensity as scale, so they do not depend on face data.
     */
    public final List<GpuFilter> loadLookupEffects(String path) {
        if (lookupGroup.key.equals(path)) {
            return lookupGroup.effects;
        }

        lookupGroup.release();
        lookupGroup.key = path;

        if (TextUtils.isEmpty(path)) {
            return new ArrayList<>();
        }

        List<GpuFilter> effects = new ArrayList<>();
        List<MakeupEffectItem> items = loadEffectItems(path);
        for (MakeupEffectItem item : items) {
            if (item.image == null) {
                Assertions.assertTrue(false);
                continue;
            }

            if ("lookup".equals(item.mode)) {
                EffectFilter filter = new EffectFilter();
                filter.setSource(loadEffectTexture(path, item.image));
                filter.scale = item.intensity;
                effects.add(filter);
            } else {
                Assertions.assertTrueWithMessage(false, "未定义类型 " + item.mode);
            }
        }
        lookupGroup.effects.addAll(effects);
        return lookupGroup.effects;
    }

    /**
     * Applies every type except LOOKUP; a type missing from the map gets a null config and is
     * cleared, so the map must list every type that should stay active.
     */
    public void applyEffectMap(Map<Integer, EffectConfig> configMap) {
        int[] types = {LIPS, EYESHADOW, EYELINER, EYELASH, HIGHLIGHT, SHADING, BLUSH, EYEBROW, MEITONG, EYELID, MOLE, DIMPLE};
        for (int type : types) {
            EffectConfig config = configMap.get(type);
            applyEffect(type, config);
        }
    }

    /**
     * LOOKUP's own entry point, following applyEffect's rules: a null config clears it.
     */
    public void applyLookupConfig(EffectConfig config) {
        applyEffect(LOOKUP, config);
    }

    /**
     * Iris filters need both image (left mask) and image2 (right mask). Their hook hands
     * IrisFilter the raw normalized landmark array and extraPoints instead of a mesh buffer, and
     * fades each side by a smoothstep of its scale over 0.05–0.25.
     */
    public final List<GpuFilter> loadMeitongEffects(String path) {
        if (meitongGroup.key.equals(path)) {
            return meitongGroup.effects;
        }

        meitongGroup.release();
        meitongGroup.key = path;

        if (TextUtils.isEmpty(path)) {
            return new ArrayList<>();
        }

        List<GpuFilter> effects = new ArrayList<>();
        List<MakeupEffectItem> items = loadEffectItems(path);
        for (MakeupEffectItem item : items) {
            if (item.image == null || item.image2 == null) {
                Assertions.assertTrue(false);
                continue;
            }

            if ("meitong".equals(item.mode)) {
                IrisFilter irisFilter = new IrisFilter(flipped);
                irisFilter.setLeftMask(loadEffectTexture(path, item.image));
                irisFilter.setRightMask(loadEffectTexture(path, item.image2));
                irisFilter.scale = item.intensity;
                irisFilter.blendMode = item.blend;
                effects.add(irisFilter);

                irisFilter.onStart = () -> {
                    // IrisFilter receives the normalized 560-float landmark array, not the pixel
                    // points; extraPoints is null here when updateFaceData was given null.
                    irisFilter.leftEye = faceData.landmarks;
                    irisFilter.rightEye = extraPoints;

                    float leftIntensity = FloatGeometry.smoothstep(0.05f, 0.25f, leftScale);
                    irisFilter.leftIntensity = leftIntensity;
                    float rightIntensity = FloatGeometry.smoothstep(0.05f, 0.25f, rightScale);
                    irisFilter.rightIntensity = rightIntensity;
                };
            } else {
                Assertions.assertTrueWithMessage(false, "未定义类型 " + item.mode);
            }
        }
        meitongGroup.effects.addAll(effects);
        return meitongGroup.effects;
    }

    /**
     * Mole filters, built like highlight filters from items with mode mole.
     */
    public final List<GpuFilter> loadMoleEffects(String path) {
        if (moleGroup.key.equals(path)) {
            return moleGroup.effects;
        }

        moleGroup.release();
        moleGroup.key = path;

        if (TextUtils.isEmpty(path)) {
            return new ArrayList<>();
        }

        List<GpuFilter> effects = new ArrayList<>();
        List<MakeupEffectItem> items = loadEffectItems(path);
        for (MakeupEffectItem item : items) {
            if (item.image == null) {
                Assertions.assertTrue(false);
                continue;
            }

            if ("mole".equals(item.mode)) {
                BlendFaceFilter filter = new BlendFaceFilter();
                filter.texCoordBuffer = getHighlightTexture();
                filter.indexBuffer = getFaceIndices();
                filter.setOverlay(loadEffectTexture(path, item.image));
                filter.blendMode = item.blend;
                filter.scale = item.intensity;
                effects.add(filter);

                filter.onStart = () -> {
                    filter.vertexBuffer = getFaceMeshBuffer();
                    filter.setFaceMask(faceRenderer.getMaskTexture(), faceRenderer.getFaceRect());
                };
            } else {
                Assertions.assertTrueWithMessage(false, "未定义类型 " + item.mode);
            }
        }
        moleGroup.effects.addAll(effects);
        return moleGroup.effects;
    }

    /**
     * Blush filters, built like highlight filters; the config mode string they match is saihong.
     */
    public final List<GpuFilter> loadBlushEffects(String path) {
        if (blushGroup.key.equals(path)) {
            return blushGroup.effects;
        }

        blushGroup.release();
        blushGroup.key = path;

        if (TextUtils.isEmpty(path)) {
            return new ArrayList<>();
        }

        List<GpuFilter> effects = new ArrayList<>();
        List<MakeupEffectItem> items = loadEffectItems(path);
        for (MakeupEffectItem item : items) {
            if (item.image == null) {
                Assertions.assertTrue(false);
                continue;
            }

            if ("saihong".equals(item.mode)) {
                BlendFaceFilter filter = new BlendFaceFilter();
                filter.texCoordBuffer = getHighlightTexture();
                filter.indexBuffer = getFaceIndices();
                filter.setOverlay(loadEffectTexture(path, item.image));
                filter.blendMode = item.blend;
                filter.scale = item.intensity;
                effects.add(filter);

                filter.onStart = () -> {
                    filter.vertexBuffer = getFaceMeshBuffer();
                    filter.setFaceMask(faceRenderer.getMaskTexture(), faceRenderer.getFaceRect());
                };
            } else {
                Assertions.assertTrueWithMessage(false, "未定义类型 " + item.mode);
            }
        }
        blushGroup.effects.addAll(effects);
        return blushGroup.effects;
    }

    /**
     * Shading filters, built like highlight filters from items with mode shading.
     */
    public final List<GpuFilter> loadShadingEffects(String path) {
        if (shadingGroup.key.equals(path)) {
            return shadingGroup.effects;
        }

        shadingGroup.release();
        shadingGroup.key = path;

        if (TextUtils.isEmpty(path)) {
            return new ArrayList<>();
        }

        List<GpuFilter> effects = new ArrayList<>();
        List<MakeupEffectItem> items = loadEffectItems(path);
        for (MakeupEffectItem item : items) {
            if (item.image == null) {
                Assertions.assertTrue(false);
                continue;
            }

            if ("shading".equals(item.mode)) {
                BlendFaceFilter filter = new BlendFaceFilter();
                filter.texCoordBuffer = getHighlightTexture();
                filter.indexBuffer = getFaceIndices();
                filter.setOverlay(loadEffectTexture(path, item.image));
                filter.blendMode = item.blend;
                filter.scale = item.intensity;
                effects.add(filter);

                filter.onStart = () -> {
                    filter.vertexBuffer = getFaceMeshBuffer();
                    filter.setFaceMask(faceRenderer.getMaskTexture(), faceRenderer.getFaceRect());
                };
            } else {
                Assertions.assertTrueWithMessage(false, "未定义类型 " + item.mode);
            }
        }
        shadingGroup.effects.addAll(effects);
        return shadingGroup.effects;
    }

    /**
     * Pulls the 13 live brow points at indices 4–16 of srcPoints toward the template brow in
     * dstPoints by coef. The template is first mapped by PointTransform using three point pairs,
     * then each live point is interpolated toward its mapped counterpart. coef 0 returns a copy of
     * srcPoints, coef 1 replaces points 4–16 with the mapped template, and 0.3 moves each 30% of
     * the way. Both lists need at least 17 points.
     */
    public final List<PointF> blendContour(List<PointF> srcPoints, List<PointF> dstPoints, float coef) {
        List<PointF> dyePoints = new ArrayList<>();
        for (int ei = 4; ei <= 16; ++ei) {
            dyePoints.add(dstPoints.get(ei));
        }

        PointF dyeP1 = dstPoints.get(4);
        PointF dyeP2 = dstPoints.get(11);
        PointF dyeP3 = dstPoints.get(10);

        PointF srcP1 = srcPoints.get(4);
        PointF srcP2 = srcPoints.get(11);
        PointF srcP3 = srcPoints.get(10);

        // 计算目前的角度。
        PointF dv1 = FloatGeometry.subtractPoints(dyeP1, dyeP2);
        PointF dv2 = FloatGeometry.subtractPoints(dyeP3, dyeP2);
        float angle = FloatGeometry.angleBetweenVectors(dv1, dv2);
        float length = FloatGeometry.distanceBetween(srcP2, srcP3);

        // Third target point: from src point 11, at the src angle toward point 4 plus the
        // template's angle at point 11, at the src 11–10 distance, so the mapping keeps the
        // template's corner angle but the live brow's direction and length.
        PointF dstP3 = FloatGeometry.offsetByPolar(srcP2, FloatGeometry.angleOfPoints(srcP2.x, srcP2.y, srcP1.x, srcP1.y) + angle, length);

        // 然后开始计算每个点。
        List<PointF> warpedPoints = PointTransform.transformPoints(dyePoints, new PointF[]{dyeP1, dyeP2, dyeP3}, new PointF[]{srcP1, srcP2, dstP3});

        // The copy keeps corners 0–3 and the derived points after 16 unchanged; only 4–16 are
        // blended.
        List<PointF> blendPoints = new ArrayList<>(srcPoints);
        for (int i = 4, wi = 0; i <= 16; ++i, ++wi) {
            PointF from = srcPoints.get(i);
            PointF to = warpedPoints.get(wi);
            blendPoints.set(i, FloatGeometry.lerpPoint(from, to, coef));
        }
        return blendPoints;
    }


    /**
     * Grows a 22-point closed contour in place into 101 points: index 22 is the centroid, 23–88
     * are three offset rings (contour point i's rings at 23 + 3i, +1, +2), and 89–100 are four
     * three-point stacks at the midpoints of 0–1, 10–11, 11–12 and 21–0. The list must hold
     * exactly the 22 contour points on entry; the eye index table depends on this layout plus the
     * four corners callers add at 101–104.
     */
    public final void addBrowPoints(List<PointF> points, int type) {
        PointF center = new PointF(0.0f, 0.0f);
        for (int i = 0; i < points.size(); ++i) {
            PointF point = points.get(i);
            center.x += point.x;
            center.y += point.y;
        }
        center.x /= points.size();
        center.y /= points.size();
        points.add(center);

        int count = 22;
        float scale = 0.17f;
        // Base ring spacing is 0.17 of the 0–11 distance; 40 px gives 6.8 px.
        float range = FloatGeometry.distanceBetween(points.get(0), points.get(11));
        float distance = scale * range;

        for (int i = 0; i <= 21; ++i) {
            int ip = (i - 1 + count) % count;
            int in = (i + 1) % count;

            PointF n;
            PointF point = points.get(i);
            PointF prevPoint = points.get(ip);
            PointF nextPoint = points.get(in);
            // At the two end points, 0 and 11, the normal comes from wrappedAngleBisector of the
            // vectors pointing away from both neighbours; other points use computeOrientation.
            if (i == 0 || i == 11) {
                // 两个端点用前后两个向量求法线。
                PointF v1 = FloatGeometry.subtractPoints(point, prevPoint);
                PointF v2 = FloatGeometry.subtractPoints(point, nextPoint);
                n = FloatGeometry.wrappedAngleBisector(v1, v2);
            } else {
                n = computeOrientation(point, prevPoint, nextPoint, type);
            }

            // Spacing grows away from point 11: i = 11 gives t = 0 and d = distance, i = 0 gives t
            // = 1 and 1.5× distance, so with 6.8 px its rings sit 10.2, 20.4 and 30.6 px out; i =
            // 21 gives about 1.45×.
            float t = FloatGeometry.inverseLerp(0.0f, 11.0f, Math.abs(i - 11));
            float d = distance * (1.0f + 0.5f * t);

            PointF n1 = FloatGeometry.scalePoint(n, d);
            PointF n2 = FloatGeometry.scalePoint(n, 2 * d);
            PointF n3 = FloatGeometry.scalePoint(n, 3 * d);

            points.add(FloatGeometry.addPoints(point, n1));
            points.add(FloatGeometry.addPoints(point, n2));
            points.add(FloatGeometry.addPoints(point, n3));
        }

        // 额外添加12个点。
        {
            // Each extra stack sits at a midpoint between contour neighbours and uses those
            // neighbours' first-ring points, here 23 and 26, as bisector inputs; x places it half
            // a step between integer positions in the spacing formula, so -10.5 gives t ≈ 0.955
            // and d ≈ 1.477× distance.
            PointF point = FloatGeometry.lerpPoint(points.get(0), points.get(1), 0.5f);
            PointF n = computeOrientation(point, points.get(23), points.get(26), type);
            float x = -10.5f;
            float t = FloatGeometry.inverseLerp(0.0f, 11.0f, Math.abs(x));
            float d = distance * (1.0f + 0.5f * t);

            PointF n1 = FloatGeometry.scalePoint(n, d);
            PointF n2 = FloatGeometry.scalePoint(n, 2 * d);
            PointF n3 = FloatGeometry.scalePoint(n, 3 * d);

            points.add(FloatGeometry.addPoints(point, n1));
            points.add(FloatGeometry.addPoints(point, n2));
            points.add(FloatGeometry.addPoints(point, n3));
        }

        {
            // Between points 10 and 11: first rings 53 and 56, and x = -0.5 gives d ≈ 1.023×
            // distance.
            PointF point = FloatGeometry.lerpPoint(points.get(10), points.get(11), 0.5f);
            PointF n = computeOrientation(point, points.get(53), points.get(56), type);
            float x = -0.5f;
            float t = FloatGeometry.inverseLerp(0.0f, 11.0f, Math.abs(x));
            float d = distance * (1.0f + 0.5f * t);

            PointF n1 = FloatGeometry.scalePoint(n, d);
            PointF n2 = FloatGeometry.scalePoint(n, 2 * d);
            PointF n3 = FloatGeometry.scalePoint(n, 3 * d);

            points.add(FloatGeometry.addPoints(point, n1));
            points.add(FloatGeometry.addPoints(point, n2));
            points.add(FloatGeometry.addPoints(point, n3));
        }

        {
            // Between points 11 and 12: first rings 56 and 59, with the same spacing as the
            // previous stack.
            PointF point = FloatGeometry.lerpPoint(points.get(11), points.get(12), 0.5f);
            PointF n = computeOrientation(point, points.get(56), points.get(59), type);
            float x = 0.5f;
            float t = FloatGeometry.inverseLerp(0.0f, 11.0f, Math.abs(x));
            float d = distance * (1.0f + 0.5f * t);

            PointF n1 = FloatGeometry.scalePoint(n, d);
            PointF n2 = FloatGeometry.scalePoint(n, 2 * d);
            PointF n3 = FloatGeometry.scalePoint(n, 3 * d);

            points.add(FloatGeometry.addPoints(point, n1));
            points.add(FloatGeometry.addPoints(point, n2));
            points.add(FloatGeometry.addPoints(point, n3));
        }

        {
            // Between points 21 and 0, closing the loop: first rings 86 and 23, and x = 10.5
            // matches the first stack's spacing.
            PointF point = FloatGeometry.lerpPoint(points.get(21), points.get(0), 0.5f);
            PointF n = computeOrientation(point, points.get(86), points.get(23), type);
            float x = 10.5f;
            float t = FloatGeometry.inverseLerp(0.0f, 11.0f, Math.abs(x));
            float d = distance * (1.0f + 0.5f * t);

            PointF n1 = FloatGeometry.scalePoint(n, d);
            PointF n2 = FloatGeometry.scalePoint(n, 2 * d);
            PointF n3 = FloatGeometry.scalePoint(n, 3 * d);

            points.add(FloatGeometry.addPoints(point, n1));
            points.add(FloatGeometry.addPoints(point, n2));
            points.add(FloatGeometry.addPoints(point, n3));
        }
    }

    /**
     * Builds a pair of buffers for one brow: element 0 comes from the live contour blended toward
     * the template by coef, unblended when coef ≤ 0, and element 1 from the live contour as is.
     * The eyebrow hook binds element 0 as vertices and element 1 as texture coordinates, both
     * normalized to image size.
     */
    public final FloatBuffer[] createWarpedBuffers(List<PointF> items, int index, float coef) {
        List<PointF> contour = getBrowContour(index);
        FloatBuffer vertexBuffer = PointBuffers.toNormalizedBuffer(contour, imageSize.getWidth(), imageSize.getHeight(), flipped);

        FloatBuffer texBuffer;
        if (coef > 0) {
            contour = blendContour(contour, items, coef);
            texBuffer = PointBuffers.toNormalizedBuffer(contour, imageSize.getWidth(), imageSize.getHeight(), flipped);
        } else {
            texBuffer = PointBuffers.toNormalizedBuffer(contour, imageSize.getWidth(), imageSize.getHeight(), flipped);
        }
        return new FloatBuffer[]{texBuffer, vertexBuffer};
    }

    /**
     * Built from buildFaceMesh on first use after each reset; shared by the highlight, shading,
     * blush, mole and dimple filters.
     */
    public final FloatBuffer getFaceMeshBuffer() {
        if (faceMeshBuffer == null) {
            List<PointF> faceMeshPoints = buildFaceMesh();
            faceMeshBuffer = PointBuffers.toNormalizedBuffer(faceMeshPoints, imageSize.getWidth(), imageSize.getHeight(), flipped);
        }
        return faceMeshBuffer;
    }

    /**
     * Left eyelash mesh: the eyeliner layout (22 contour points from landmarks 132–153,
     * addBrowPoints output, corners) with one side's rings folded about the axis through contour
     * points 0 and 11. The fold angle u grows as r shrinks, where r is the distance of point 5
     * from the line through points 16 and 17 divided by the 0–11 distance.
     */
    public final FloatBuffer getLeftEyelashBuffer() {
        if (leftEyelashBuffer == null) {
            List<PointF> points = new ArrayList<>();
            // Contour points 0–21 are the landmark objects themselves, not copies.
            for (int i = 132; i <= 153; ++i) {
                points.add(landmarks[i]);
            }

            addBrowPoints(points, 0);
            // Corners land at 101–104, the vertices of the eye table's first two triangles.
            points.addAll(getCornerPoints(imageSize.getWidth(), imageSize.getHeight()));

            // The fold axis starts at contour point 0 (O) and points toward point 11 (P).
            PointF pointO = points.get(0);
            PointF pointP = points.get(11);

            float[] O = FloatGeometry.vector3Of(pointO.x, pointO.y, 0.0f);
            float[] P = FloatGeometry.vector3Of(pointP.x, pointP.y, 0.0f);

            float l0 = FloatGeometry.distanceBetween(pointO, pointP);
            PointF[] a = {points.get(16), points.get(17)};
            PointF pointA = points.get(5);
            float l1 = FloatGeometry.pointToLineDistance(pointA, a[0], a[1]);

            float r = l1 / l0;

            // 旋转角度在 0 到 160 度之间。
            float vmax = 0.35f;
            float vmin = 0.0f;
            float ur = 0.0f;
            float ul = 2.7925267f;

            // r = 0 maps to vr = 1 and u = ul, r = 0.35 to vr = 0 and u = 0; r = 0.175 gives vr =
            // 0.5 and u ≈ 1.396 rad.
            float vr = FloatGeometry.inverseLerp(vmax, vmin, r);
            float u = FloatGeometry.lerpFloat(ur, ul, vr);

            float[] V = FloatGeometry.normalizeVector3(FloatGeometry.subtractVector3(P, O));

            // rot is the 3×3 rotation by u about the unit in-plane axis V = (x, y, 0). Applied to
            // points with z = 0 and read back as x and y only, it keeps each offset's part along V
            // and scales the part across V by cos u, so u = 0 changes nothing and u past a right
            // angle mirrors the points across the axis.
            float[] rot = new float[9];
            float x = V[0];
            float y = V[1];

            double theta = u;

            rot[0] = (float) (Math.pow(x, 2) + (1 - Math.pow(x, 2)) * Math.cos(theta));
            rot[1] = (float) (x * y * (1 - Math.cos(theta)));
            rot[2] = (float) (-y * Math.sin(theta));
            rot[3] = (float) (x * y * (1 - Math.cos(theta)));
            rot[4] = (float) ((1 - Math.pow(y, 2)) * Math.cos(theta) + Math.pow(y, 2));
            rot[5] = (float) (x * Math.sin(theta));
            rot[6] = (float) (y * Math.sin(theta));
            rot[7] = (float) (-x * Math.sin(theta));
            rot[8] = (float) (Math.cos(theta));

            // Only the rings of contour points 1–10 and the stacks at 89–94 are folded; the
            // contour, centroid, other rings and corners stay where they are.
            int[] indices = new int[]{89, 90, 91, 26, 27, 28, 29, 30, 31, 32, 33, 34, 35, 36, 37, 38, 39, 40, 41, 42, 43, 44, 45, 46, 47, 48, 49, 50, 51, 52, 53, 54, 55, 92, 93, 94};
            for (int index : indices) {
                PointF p = points.get(index);
                float[] P1 = FloatGeometry.vector3Of(p.x, p.y, 0.0f);

                P1 = FloatGeometry.subtractVector3(P1, O);
                P1 = FloatGeometry.multiplyMatrixVector3(P1, rot);
                P1 = FloatGeometry.addVector3(P1, O);

                // The folded indices never include 0–21, so the landmark objects placed in the
                // list directly are not moved.
                points.get(index).x = P1[0];
                points.get(index).y = P1[1];
            }
            leftEyelashBuffer = PointBuffers.toNormalizedBuffer(points, imageSize.getWidth(), imageSize.getHeight(), flipped);
        }
        return leftEyelashBuffer;
    }

    /**
     * Left eyeliner mesh: 22 contour points from landmarks 132–153, grown by addBrowPoints with
     * type 0, plus the four corners at 101–104, normalized to image size. Eyeliner, eyeshadow and
     * eyelid filters all share it.
     */
    public final FloatBuffer getLeftEyelinerBuffer() {
        if (leftEyelinerBuffer == null) {
            List<PointF> points = new ArrayList<>();
            for (int i = 132; i <= 153; ++i) {
                points.add(landmarks[i]);
            }
            addBrowPoints(points, 0);
            points.addAll(getCornerPoints(imageSize.getWidth(), imageSize.getHeight()));
            leftEyelinerBuffer = PointBuffers.toNormalizedBuffer(points, imageSize.getWidth(), imageSize.getHeight(), flipped);
        }
        return leftEyelinerBuffer;
    }

    /**
     * Lip mesh of 100 vertices matching getLipIndices: 0–31 outer lip (landmarks 176–207), 32–63
     * inner lip, 64–95 the outer ring moved by a margin, 96–99 corners.
     */
    public final FloatBuffer getLipBuffer() {
        if (lipBuffer == null) {
            List<PointF> points = new ArrayList<>();
            for (int index = 176; index <= 207; ++index) {
                points.add(landmarks[index]);
            }

            // Open mouth: the inner ring is the 32 inner landmarks as they are.
            if (isMouthOpen()) {
                for (int index = 208; index <= 239; ++index) {
                    points.add(landmarks[index]);
                }
            } else {
                // Closed mouth: pairs of upper and lower inner points are averaged into a 17-point
                // midline, the end pairs 208/208 and 224/224 being their own midpoints; the
                // midline is then walked back, so the inner ring keeps 32 points but encloses no
                // area.
                int[] as = {208, 209, 210, 211, 212, 213, 214, 215, 216, 217, 218, 219, 220, 221, 222, 223, 224};
                int[] bs = {208, 239, 238, 237, 236, 235, 234, 233, 232, 231, 230, 229, 228, 227, 226, 225, 224};

                PointF[] cloned = new PointF[as.length];
                for (int i = 0; i < as.length; ++i) {
                    int a = as[i];
                    int b = bs[i];
                    cloned[i] = FloatGeometry.lerpPoint(landmarks[a], landmarks[b], 0.5f);
                }
                points.addAll(Arrays.asList(cloned));

                // 头尾合并。
                for (int index = as.length - 2; index >= 1; --index) {
                    // Walking back over entries 15 to 1 skips both midline ends, giving 17 + 15 =
                    // 32 points.
                    points.add(cloned[index]);
                }
            }

            // 扩充点。
            float eyeLength = FloatGeometry.distanceBetween(landmarks[43], landmarks[49]);
            // Margin is 0.15 of the landmark 43–49 distance: 60 px gives 9 px. Only the first 32
            // points, the outer lip, are expanded.
            float margin = 0.15f * eyeLength;

            List<PointF> expanded = expandContour(points, margin);
            points.addAll(expanded);
            // Corners land at 96–99, after 32 outer, 32 inner and 32 expanded points.
            points.addAll(getCornerPoints(imageSize.getWidth(), imageSize.getHeight()));

            lipBuffer = PointBuffers.toNormalizedBuffer(points, imageSize.getWidth(), imageSize.getHeight(), flipped);
        }
        return lipBuffer;
    }


    /**
     * Right eyelash mesh, built like the left one; the fold axis starts at contour point 11 and
     * points toward point 0.
     */
    public final FloatBuffer getRightEyelashBuffer() {
        if (rightEyelashBuffer == null) {
            List<PointF> points = new ArrayList<>();

            // Reversed order so index k here plays the role of index k on the left: point 0 is
            // landmark 165 and point 11 is landmark 154.
            int[] indices = {165, 164, 163, 162, 161, 160, 159, 158, 157, 156, 155, 154, 175, 174, 173, 172, 171, 170, 169, 168, 167, 166};
            for (int idx = 0; idx <= 21; ++idx) {
                int i = indices[idx];
                points.add(landmarks[i]);
            }

            // type 1 reverses the operand order in computeOrientation for this side.
            addBrowPoints(points, 1);
            points.addAll(getCornerPoints(imageSize.getWidth(), imageSize.getHeight()));

            PointF pointO = points.get(0);
            PointF pointP = points.get(11);

            // O and P are swapped relative to the left side, so the rotation pivots on point 11
            // and its axis runs the opposite way.
            float[] O = FloatGeometry.vector3Of(pointP.x, pointP.y, 0.0f);
            float[] P = FloatGeometry.vector3Of(pointO.x, pointO.y, 0.0f);

            float l0 = FloatGeometry.distanceBetween(pointO, pointP);

            PointF[] a = {points.get(16), points.get(17)};
            PointF pointA = points.get(5);
            float l1 = FloatGeometry.pointToLineDistance(pointA, a[0], a[1]);

            float r = l1 / l0;

            // 旋转角度在 0 到 160 度之间。
            float vmax = 0.35f;
            float vmin = 0.0f;
            float ur = 0.0f;
            float ul = 2.7925267f;

            float vr = FloatGeometry.inverseLerp(vmax, vmin, r);
            float u = FloatGeometry.lerpFloat(ur, ul, vr);

            float[] V = FloatGeometry.normalizeVector3(FloatGeometry.subtractVector3(P, O));

            float[] rot = new float[9];
            float x = V[0];
            float y = V[1];

            double theta = u;

            rot[0] = (float) (Math.pow(x, 2) + (1 - Math.pow(x, 2)) * Math.cos(theta));
            rot[1] = (float) (x * y * (1 - Math.cos(theta)));
            rot[2] = (float) (-y * Math.sin(theta));
            rot[3] = (float) (x * y * (1 - Math.cos(theta)));
            rot[4] = (float) ((1 - Math.pow(y, 2)) * Math.cos(theta) + Math.pow(y, 2));
            rot[5] = (float) (x * Math.sin(theta));
            rot[6] = (float) (y * Math.sin(theta));
            rot[7] = (float) (-x * Math.sin(theta));
            rot[8] = (float) (Math.cos(theta));

            int[] indices1 = new int[]{89, 90, 91, 26, 27, 28, 29, 30, 31, 32, 33, 34, 35, 36, 37, 38, 39, 40, 41, 42, 43, 44, 45, 46, 47, 48, 49, 50, 51, 52, 53, 54, 55, 92, 93, 94};
            for (int index : indices1) {
                PointF p = points.get(index);
                float[] P1 = FloatGeometry.vector3Of(p.x, p.y, 0.0f);

                P1 = FloatGeometry.subtractVector3(P1, O);
                P1 = FloatGeometry.multiplyMatrixVector3(P1, rot);
                P1 = FloatGeometry.addVector3(P1, O);

                points.get(index).x = P1[0];
                points.get(index).y = P1[1];
            }

            rightEyelashBuffer = PointBuffers.toNormalizedBuffer(points, imageSize.getWidth(), imageSize.getHeight(), flipped);
        }
        return rightEyelashBuffer;
    }

    /**
     * Right eyeliner mesh: the reversed right-side landmark order, addBrowPoints with type 1, then
     * the corners.
     */
    public final FloatBuffer getRightEyelinerBuffer() {
        if (rightEyelinerBuffer == null) {
            List<PointF> points = new ArrayList<>();

            int[] indices = {165, 164, 163, 162, 161, 160, 159, 158, 157, 156, 155, 154, 175, 174, 173, 172, 171, 170, 169, 168, 167, 166};
            for (int index = 0; index <= 21; ++index) {
                int i = indices[index];
                points.add(landmarks[i]);
            }
            addBrowPoints(points, 1);
            points.addAll(getCornerPoints(imageSize.getWidth(), imageSize.getHeight()));
            rightEyelinerBuffer = PointBuffers.toNormalizedBuffer(points, imageSize.getWidth(), imageSize.getHeight(), flipped);
        }
        return rightEyelinerBuffer;
    }

    /**
     * Clearing is a load with an empty path: the group's filters are released and its key reset.
     */
    public final void clearEffects(int type) {
        loadEffects(type, "");
    }

    // GPU索引。
    public ShortBuffer mouthIndices;
    /**
     * Index tables are built once and kept across faces, since they depend only on vertex layout.
     */
    public ShortBuffer eyeIndices;
    public ShortBuffer lipIndices;
    public ShortBuffer faceIndices;

    /**
     * Triangles for the 34-point brow layout of getBrowContour and buildBrowPoints (0–3 corners,
     * 4–16 brow points, 17–33 derived points); only the eyebrow filters in this class use it.
     */
    public final ShortBuffer getMouthIndices() {
        if (mouthIndices == null) {
            short[] indices = {
                    0, 1, 2,
                    1, 2, 3,

                    9, 12, 13,
                    12, 9, 10,
                    28, 12, 27,
                    12, 28, 13,

                    32, 33, 4,
                    4, 33, 17,
                    19, 6, 18,
                    6, 19, 7,

                    4, 5, 17,
                    4, 5, 16,
                    5, 18, 6,
                    18, 5, 17,
                    8, 14, 7,
                    14, 8, 13,
                    5, 6, 15,
                    20, 7, 19,
                    7, 20, 21,
                    9, 13, 8,
                    6, 7, 15,
                    7, 21, 8,
                    12, 10, 11,
                    11, 27, 12,
                    27, 11, 26,
                    9, 8, 22,
                    22, 8, 21,
                    10, 24, 11,
                    24, 10, 23,
                    10, 9, 23,
                    14, 29, 30,
                    29, 14, 13,
                    15, 7, 14,
                    29, 13, 28,
                    15, 14, 30,
                    5, 15, 16,
                    16, 15, 31,
                    4, 16, 31,
                    9, 22, 23,
                    11, 24, 25,
                    11, 25, 26,
                    15, 30, 31,
                    4, 31, 32
            };
            // ShortBuffer.wrap keeps the array as its backing store; one buffer serves every
            // filter that uses it.
            mouthIndices = ShortBuffer.wrap(indices);
        }
        return mouthIndices;
    }

    /**
     * Triangles for the 105-vertex layout of addBrowPoints plus corners: first the corner quad at
     * 101–104, then a fan from centroid 22 over the contour, then strips joining contour, rings
     * and extra stacks.
     */
    public final ShortBuffer getEyeIndices() {
        if (eyeIndices == null) {
            short[] indices = {
                    101, 102, 103,
                    102, 103, 104,

                    22, 0, 1,
                    22, 1, 2,
                    22, 2, 3,
                    22, 3, 4,
                    22, 4, 5,
                    22, 5, 6,
                    22, 6, 7,
                    22, 7, 8,
                    22, 8, 9,
                    22, 9, 10,
                    22, 10, 11,
                    22, 11, 12,
                    22, 12, 13,
                    22, 13, 14,
                    22, 14, 15,
                    22, 15, 16,
                    22, 16, 17,
                    22, 17, 18,
                    22, 18, 19,
                    22, 19, 20,
                    22, 20, 21,
                    22, 21, 0,

                    23, 0, 98,
                    0, 98, 21,

                    98, 21, 86,
                    21, 86, 20,

                    86, 20, 83,
                    20, 83, 19,

                    83, 19, 80,
                    19, 80, 18,

                    80, 18, 77,
                    18, 77, 17,

                    77, 17, 74,
                    17, 74, 16,

                    74, 16, 71,
                    16, 71, 15,

                    71, 15, 68,
                    15, 68, 14,

                    68, 14, 65,
                    14, 65, 13,

                    65, 13, 62,
                    13, 62, 12,

                    62, 12, 59,
                    12, 59, 11,

                    59, 11, 95,
                    11, 95, 56,

                    56, 57, 95,
                    57, 95, 96,

                    57, 58, 96,
                    58, 96, 97,

                    95, 96, 63,
                    59, 62, 63,
                    59, 63, 95,
                    63, 96, 64,
                    96, 64, 97,

                    62, 63, 65,
                    63, 65, 66,
                    63, 64, 66,
                    64, 66, 67,

                    65, 66, 68,
                    66, 68, 69,
                    66, 67, 69,
                    67, 69, 70,

                    68, 69, 71,
                    69, 71, 72,
                    69, 70, 72,
                    70, 72, 73,

                    71, 72, 74,
                    72, 74, 75,
                    72, 73, 75,
                    73, 75, 76,

                    74, 75, 77,
                    75, 77, 78,
                    75, 76, 78,
                    76, 78, 79,

                    77, 78, 80,
                    78, 80, 81,
                    78, 79, 81,
                    79, 81, 82,

                    80, 81, 83,
                    81, 83, 84,
                    81, 82, 84,
                    82, 84, 85,

                    83, 84, 86,
                    84, 86, 87,
                    84, 85, 87,
                    85, 87, 88,

                    86, 87, 98,
                    87, 98, 99,
                    87, 88, 99,
                    88, 99, 100,

                    98, 99, 23,
                    99, 23, 24,
                    99, 100, 24,
                    100, 24, 25,

                    23, 0, 89,
                    0, 89, 1,

                    89, 1, 26,
                    1, 26, 2,

                    26, 2, 29,
                    2, 29, 3,

                    29, 3, 32,
                    3, 32, 4,

                    32, 4, 35,
                    4, 35, 5,

                    35, 5, 38,
                    5, 38, 6,

                    38, 6, 41,
                    6, 41, 7,

                    41, 7, 44,
                    7, 44, 8,

                    44, 8, 47,
                    8, 47, 9,

                    47, 9, 50,
                    9, 50, 10,

                    50, 10, 53,
                    10, 53, 11,

                    53, 11, 92,
                    11, 92, 56,

                    23, 24, 89,
                    24, 89, 90,

                    24, 25, 90,
                    25, 90, 91,

                    89, 90, 26,
                    90, 26, 27,

                    90, 91, 27,
                    91, 27, 28,

                    26, 27, 29,
                    27, 29, 30,

                    27, 28, 30,
                    28, 30, 31,

                    29, 30, 32,
                    30, 32, 33,

                    30, 31, 33,
                    31, 33, 34,

                    32, 33, 35,
                    33, 35, 36,

                    33, 34, 36,
                    34, 36, 37,

                    35, 36, 38,
                    36, 38, 39,

                    36, 37, 39,
                    37, 39, 40,

                    38, 39, 41,
                    39, 41, 42,

                    39, 40, 42,
                    40, 42, 43,

                    41, 42, 44,
                    42, 44, 45,

                    42, 43, 45,
                    43, 45, 46,

                    44, 45, 47,
                    45, 47, 48,

                    45, 46, 48,
                    46, 48, 49,

                    47, 48, 50,
                    48, 50, 51,

                    48, 49, 51,
                    49, 51, 52,

                    50, 51, 53,
                    51, 53, 54,

                    51, 52, 54,
                    52, 54, 55,

                    53, 54, 92,
                    54, 92, 93,

                    54, 55, 93,
                    55, 93, 94,

                    92, 93, 56,
                    93, 56, 57,

                    93, 94, 57,
                    94, 57, 58
            };
            eyeIndices = ShortBuffer.wrap(indices);
        }
        return eyeIndices;
    }

    /**
     * Triangles for buildFaceMesh's 169 vertices: 165–168 are the corners and 119–164 the
     * pushed-out copies.
     */
    public final ShortBuffer getFaceIndices() {
        if (faceIndices == null) {
            short[] indices = new short[]{165, 166, 167, 166, 167, 168, 52, 0, 33, 0, 52, 1, 1, 120, 0, 120, 1, 121, 106, 119, 152, 119, 106, 0, 121, 1, 2, 47, 86, 85, 2, 1, 52, 121, 2, 122, 2, 3, 122, 3, 2, 57, 49, 88, 86, 3, 4, 123, 4, 3, 57, 46, 82, 45, 122, 3, 123, 4, 5, 124, 5, 4, 82, 89, 51, 90, 51, 89, 88, 5, 6, 125, 6, 5, 82, 47, 85, 84, 124, 5, 125, 6, 7, 125, 7, 6, 84, 94, 15, 14, 15, 94, 93, 125, 7, 126, 7, 8, 126, 8, 7, 84, 17, 93, 92, 93, 17, 16, 126, 8, 127, 8, 9, 127, 9, 8, 84, 9, 84, 10, 128, 9, 10, 9, 128, 127, 25, 90, 26, 90, 25, 24, 128, 10, 129, 10, 11, 129, 11, 10, 84, 84, 82, 47, 82, 84, 6, 129, 11, 130, 11, 12, 130, 12, 11, 95, 130, 12, 131, 12, 13, 131, 13, 12, 95, 132, 13, 14, 13, 132, 131, 14, 13, 94, 83, 90, 51, 90, 83, 26, 133, 14, 15, 14, 133, 132, 83, 46, 45, 134, 15, 16, 15, 134, 133, 16, 15, 93, 136, 17, 137, 17, 136, 16, 135, 16, 136, 16, 135, 134, 137, 18, 138, 18, 137, 17, 18, 17, 92, 82, 73, 4, 138, 19, 139, 19, 138, 18, 19, 18, 92, 56, 54, 55, 54, 56, 74, 139, 19, 20, 20, 19, 91, 20, 21, 140, 21, 20, 91, 20, 140, 139, 21, 22, 141, 22, 21, 90, 57, 2, 52, 21, 141, 140, 22, 23, 142, 23, 22, 90, 73, 4, 57, 22, 142, 141, 23, 24, 143, 24, 23, 90, 65, 72, 53, 72, 65, 66, 23, 143, 142, 24, 25, 144, 44, 55, 78, 55, 44, 82, 24, 144, 143, 25, 26, 145, 52, 33, 64, 144, 25, 145, 26, 27, 145, 27, 26, 83, 27, 28, 146, 28, 27, 83, 64, 53, 52, 53, 64, 65, 27, 146, 145, 28, 29, 147, 29, 28, 62, 34, 65, 64, 65, 34, 35, 146, 28, 147, 29, 30, 148, 30, 29, 62, 62, 28, 76, 147, 29, 148, 30, 31, 149, 31, 30, 61, 83, 44, 58, 44, 83, 45, 148, 30, 149, 31, 32, 150, 32, 31, 61, 108, 35, 34, 35, 108, 109, 33, 107, 34, 107, 33, 106, 83, 58, 63, 33, 0, 106, 108, 34, 107, 60, 62, 77, 62, 60, 61, 33, 34, 64, 35, 109, 110, 69, 38, 39, 38, 69, 68, 35, 36, 65, 36, 35, 110, 111, 36, 110, 36, 111, 37, 37, 38, 68, 38, 37, 112, 79, 59, 58, 59, 79, 68, 36, 37, 66, 44, 79, 58, 79, 44, 43, 68, 69, 59, 39, 38, 113, 113, 38, 112, 39, 40, 70, 40, 39, 114, 70, 41, 71, 41, 70, 40, 41, 40, 115, 115, 40, 114, 42, 61, 71, 61, 42, 32, 32, 42, 118, 41, 42, 71, 42, 41, 117, 41, 116, 117, 116, 41, 115, 37, 68, 67, 68, 67, 43, 43, 44, 78, 91, 19, 92, 44, 45, 82, 13, 95, 94, 21, 91, 90, 76, 28, 83, 57, 74, 73, 74, 57, 53, 52, 53, 57, 66, 37, 67, 66, 67, 54, 54, 74, 72, 54, 67, 78, 55, 54, 78, 55, 82, 56, 82, 73, 56, 74, 53, 72, 77, 62, 76, 30, 62, 61, 71, 60, 70, 60, 71, 61, 58, 59, 63, 39, 70, 69, 77, 59, 75, 59, 77, 63, 60, 77, 75, 76, 83, 63, 65, 36, 66, 66, 54, 72, 67, 43, 78, 43, 68, 79, 59, 69, 75, 75, 70, 60, 70, 75, 69, 56, 73, 74, 76, 63, 77, 11, 84, 95, 106, 152, 107, 107, 152, 153, 37, 111, 112, 108, 107, 153, 108, 153, 154, 109, 108, 154, 109, 154, 155, 39, 113, 114, 110, 109, 155, 110, 155, 156, 157, 112, 111, 112, 157, 158, 111, 110, 156, 111, 156, 157, 112, 158, 159, 113, 112, 159, 114, 113, 160, 160, 113, 159, 115, 114, 161, 161, 114, 160, 42, 117, 118, 116, 115, 162, 162, 115, 161, 117, 116, 163, 116, 162, 163, 32, 118, 151, 118, 117, 164, 150, 32, 151, 119, 0, 120, 123, 4, 124, 149, 31, 150, 151, 118, 164, 117, 163, 164, 84, 85, 95, 85, 95, 94, 85, 94, 86, 94, 86, 93, 86, 93, 88, 93, 88, 92, 88, 92, 89, 92, 89, 91, 89, 91, 90, 82, 46, 47, 46, 47, 49, 47, 49, 86, 83, 46, 51, 46, 51, 49, 51, 49, 88};
            faceIndices = ShortBuffer.wrap(indices);
        }
        return faceIndices;
    }

    /**
     * Triangles for getLipBuffer's 100 vertices: the corner quad at 96–99, strips between outer
     * lip 0–31 and inner lip 32–63, then strips between the outer lip and the expanded ring 64–95.
     */
    public final ShortBuffer getLipIndices() {
        if (lipIndices == null) {
            short[] indices = {
                    96, 97, 98,
                    97, 98, 99,

                    0, 32, 1,
                    32, 1, 33,
                    1, 33, 2,
                    33, 2, 34,
                    2, 34, 3,
                    34, 3, 35,
                    3, 35, 4,
                    35, 4, 36,
                    4, 36, 5,
                    36, 5, 37,
                    5, 37, 6,
                    37, 6, 38,
                    6, 38, 7,
                    38, 7, 39,
                    7, 39, 8,
                    39, 8, 40,

                    40, 8, 41,
                    8, 41, 9,
                    41, 9, 42,
                    9, 42, 10,
                    42, 10, 43,
                    10, 43, 11,
                    43, 11, 44,
                    11, 44, 12,
                    44, 12, 45,
                    12, 45, 13,
                    45, 13, 46,
                    13, 46, 14,
                    46, 14, 47,
                    14, 47, 15,
                    47, 15, 48,

                    15, 48, 16,
                    16, 48, 17,
                    48, 17, 49,
                    17, 49, 18,
                    49, 18, 50,
                    18, 50, 19,
                    50, 19, 51,
                    19, 51, 20,
                    51, 20, 52,
                    20, 52, 21,
                    52, 21, 53,
                    21, 53, 22,
                    53, 22, 54,
                    22, 54, 23,
                    54, 23, 55,

                    23, 55, 24,
                    55, 24, 56,
                    56, 24, 57,
                    24, 57, 25,
                    57, 25, 58,
                    25, 58, 26,
                    58, 26, 59,
                    26, 59, 27,
                    59, 27, 60,
                    27, 60, 28,
                    60, 28, 61,
                    28, 61, 29,
                    61, 29, 62,
                    29, 62, 30,
                    62, 30, 63,
                    30, 63, 31,
                    63, 31, 32,
                    31, 32, 0,
                    32, 33, 63,
                    33, 63, 34,
                    63, 34, 62,
                    34, 62, 35,
                    62, 35, 61,
                    35, 61, 36,
                    61, 36, 60,
                    36, 60, 37,
                    60, 37, 59,
                    37, 59, 38,
                    59, 38, 58,
                    38, 58, 39,
                    58, 39, 57,

                    39, 57, 40,
                    57, 40, 56,
                    40, 56, 41,
                    56, 41, 55,
                    41, 55, 42,
                    55, 42, 54,
                    42, 54, 43,
                    54, 43, 53,
                    43, 53, 44,
                    53, 44, 52,
                    44, 52, 45,
                    52, 45, 51,
                    45, 51, 46,
                    51, 46, 50,
                    46, 50, 47,
                    50, 47, 49,
                    47, 49, 48,

                    0, 65, 64,
                    0, 65, 1,
                    65, 2, 1,
                    65, 2, 66,
                    2, 67, 66,
                    2, 67, 3,
                    67, 4, 3,
                    67, 4, 68,
                    4, 69, 68,
                    4, 69, 5,
                    69, 6, 5,
                    69, 6, 70,
                    6, 70, 7,
                    70, 7, 72,
                    7, 72, 8,
                    8, 72, 9,

                    9, 72, 74,
                    9, 74, 10,
                    10, 75, 74,
                    10, 75, 11,
                    75, 12, 11,
                    75, 12, 76,
                    12, 77, 76,
                    12, 77, 13,
                    77, 14, 13,
                    77, 14, 78,
                    14, 79, 78,
                    14, 79, 15,
                    79, 16, 15,
                    79, 16, 80,
                    16, 81, 80,
                    16, 81, 17,

                    81, 18, 17,
                    81, 18, 82,
                    18, 83, 82,
                    18, 83, 19,
                    83, 20, 19,
                    83, 20, 84,
                    20, 85, 84,
                    20, 85, 21,
                    85, 22, 21,
                    85, 22, 86,
                    22, 87, 86,
                    22, 87, 23,
                    87, 24, 23,
                    87, 24, 88,
                    24, 89, 88,
                    24, 89, 25,

                    89, 26, 25,
                    89, 26, 90,
                    26, 91, 90,
                    26, 91, 27,
                    91, 28, 27,
                    91, 28, 92,
                    28, 93, 92,
                    28, 93, 29,
                    93, 30, 29,
                    93, 30, 94,
                    30, 95, 94,
                    30, 95, 31,
                    95, 0, 31,
                    95, 0, 64
            };
            lipIndices = ShortBuffer.wrap(indices);
        }
        return lipIndices;
    }

    /**
     * Template counterpart of getBrowContour read from a points file: four zero placeholders at
     * 0–3 where the corners go, the file's points from index 4, then 17 derived points, so 13 file
     * points give the 34-point brow layout. It needs at least 13 points; a shorter list, including
     * the empty list from an unreadable file, makes points.get throw.
     */
    public final List<PointF> buildBrowPoints(String filePath, int type) {
        List<PointF> outList = new ArrayList<>();
        // The placeholders keep the file points at index 4 so template and live layouts line up;
        // blendContour reads only 4–16 of the template.
        outList.addAll(Arrays.asList(new PointF(0, 0), new PointF(0, 0), new PointF(0, 0), new PointF(0, 0)));

        List<PointF> points = readPointsFromFile(filePath);
        outList.addAll(points);

        // lerp with -1 and 2 reflects one point of a pair through the other: for (10,0) and
        // (14,0), -1 gives (6,0) and 2 gives (18,0). Pairs (1,12) through (6,7) are opposite ends,
        // so these points extend the outline past both sides.
        PointF outerLeft2 = FloatGeometry.lerpPoint(points.get(1), points.get(12), -1.0f);
        PointF outerRight2 = FloatGeometry.lerpPoint(points.get(1), points.get(12), 2.0f);
        PointF outerLeft3 = FloatGeometry.lerpPoint(points.get(2), points.get(11), -1.0f);
        PointF outerRight3 = FloatGeometry.lerpPoint(points.get(2), points.get(11), 2.0f);
        PointF outerLeft4 = FloatGeometry.lerpPoint(points.get(3), points.get(10), -1.0f);
        PointF outerRight4 = FloatGeometry.lerpPoint(points.get(3), points.get(10), 2.0f);
        PointF outerLeft5 = FloatGeometry.lerpPoint(points.get(4), points.get(9), -1.0f);
        PointF outerRight5 = FloatGeometry.lerpPoint(points.get(4), points.get(9), 2.0f);
        PointF outerLeft6 = FloatGeometry.lerpPoint(points.get(5), points.get(8), -1.0f);
        PointF outerRight6 = FloatGeometry.lerpPoint(points.get(5), points.get(8), 2.0f);
        PointF outerLeft7 = FloatGeometry.lerpPoint(points.get(6), points.get(7), -1.0f);
        PointF outerRight7 = FloatGeometry.lerpPoint(points.get(6), points.get(7), 2.0f);
        // These continue 5→6 and 8→7 by one more step each.
        PointF outerLeft6Top = FloatGeometry.lerpPoint(points.get(5), points.get(6), 2.0f);
        PointF outerRight6Top = FloatGeometry.lerpPoint(points.get(8), points.get(7), 2.0f);
        // Back corners shift the outermost points by point 0's offsets from points 1 and 12.
        PointF backLeft = FloatGeometry.addPoints(outerLeft2, FloatGeometry.subtractPoints(points.get(0), points.get(1)));
        PointF backRight = FloatGeometry.addPoints(outerRight2, FloatGeometry.subtractPoints(points.get(0), points.get(12)));

        PointF backTop;
        // backTop is point 0 plus a perpendicular of half the back-corner span; the operand order
        // flips with type, so the two sides produce mirrored directions.
        if (type == 0) {
            PointF v = FloatGeometry.scalePoint(FloatGeometry.subtractPoints(backLeft, backRight), 0.5f);
            backTop = FloatGeometry.addPoints(points.get(0), FloatGeometry.perpendicular(v));
        } else {
            PointF v = FloatGeometry.scalePoint(FloatGeometry.subtractPoints(backRight, backLeft), 0.5f);
            backTop = FloatGeometry.addPoints(points.get(0), FloatGeometry.perpendicular(v));
        }

        outList.addAll(Arrays.asList(
                backLeft,
                outerLeft2,
                outerLeft3,
                outerLeft4,
                outerLeft5,
                outerLeft6,
                outerLeft7,
                outerLeft6Top,
                outerRight6Top,
                outerRight7,
                outerRight6,
                outerRight5,
                outerRight4,
                outerRight3,
                outerRight2,
                backRight,
                backTop));

        return outList;
    }

    /**
     * Texture-coordinate buffers read from assets; they depend only on the asset and
     * legacyTextures, so resetCache leaves them alone.
     */
    public FloatBuffer lipTexture;
    public FloatBuffer highlightTexture;
    public FloatBuffer leftEyelashTexture;
    public FloatBuffer rightEyelashTexture;

    /**
     * Lip texture coordinates from a fixed asset, with scale 1 on both axes.
     */
    public final FloatBuffer getLipTexture() {
        if (lipTexture == null) {
            final String file = "43465c765cce5745b0dd76d3134b46c6";
            float scaleW = 1.0f;
            float scaleH = 1.0f;

            List<PointF> points = readPointsFromAsset(file);
            lipTexture = PointBuffers.toBuffer(points, scaleW, scaleH);
        }

        return lipTexture;
    }

    /**
     * Face texture coordinates shared by the highlight, shading, blush and mole filters.
     */
    public final FloatBuffer getHighlightTexture() {
        if (highlightTexture == null) {
            final String file = "826aeba257932b2805577134a69b48e0";
            float scaleW = 1.0f;
            float scaleH = 1.0f;

            List<PointF> points = readPointsFromAsset(file);
            highlightTexture = PointBuffers.toBuffer(points, scaleW, scaleH);
        }

        return highlightTexture;
    }

    /**
     * legacyTextures picks one of two asset files; the result is cached and the flag is final, so
     * one renderer uses one set for its whole life.
     */
    public final FloatBuffer getLeftEyelashTexture() {
        if (leftEyelashTexture == null) {
            final String file;
            if (legacyTextures) {
                file = "b9841f5b3cd1337514ce2eff8ebee532";
            } else {
                file = "9ce9524d8dd5131d7a7b5929767153b0";
            }

            float scaleW = 1.0f;
            float scaleH = 1.0f;

            List<PointF> points = readPointsFromAsset(file);
            leftEyelashTexture = PointBuffers.toBuffer(points, scaleW, scaleH);
        }

        return leftEyelashTexture;
    }

    /**
     * Right counterpart, also shared by the right eyeliner, eyeshadow and eyelid filters.
     */
    public final FloatBuffer getRightEyelashTexture() {
        if (rightEyelashTexture == null) {
            final String file;
            if (legacyTextures) {
                file = "575e1db052d479f56a1604b0563194e4";
            } else {
                file = "dbd4e1461d89d15e25ae0ac002049c90";
            }

            float scaleW = 1.0f;
            float scaleH = 1.0f;

            List<PointF> points = readPointsFromAsset(file);
            rightEyelashTexture = PointBuffers.toBuffer(points, scaleW, scaleH);
        }

        return rightEyelashTexture;
    }

    /**
     * Reads config.json inside the folder, parses it into a MakeupEffectGroup and caches its
     * effects list by path. A missing group or effects list returns an empty, uncached list; any
     * exception is logged and also yields an empty list.
     */
    public final List<MakeupEffectItem> loadEffectItems(String path) {
        try {
            List<MakeupEffectItem> items = effectCache.get(path);
            if (items != null) {
                return items;
            }

            File file = new File(path, "config.json");
            String text = FileUtils.readText(file.getPath());

            MakeupEffectGroup group = JSON.parseObject(text, MakeupEffectGroup.class);

            if (group == null || group.effects == null) {
                return new ArrayList<>();
            }

            // The cached list is the parsed one itself, so every later load of this path sees the
            // same item objects.
            effectCache.put(path, group.effects);
            return group.effects;
        } catch (Exception ex) {
            Assertions.logThrowable(ex);
        }
        return new ArrayList<>();
    }

    // config 为 null 时清除该类型的效果。
    public final void applyEffect(int type, EffectConfig config) {
        if (config == null) {
            clearEffects(type);
            return;
        }
        List<GpuFilter> effects = loadEffects(type, config.path);
        // Strength goes onto the group's live filters, so applying the same path again with a new
        // intensity updates strength without rebuilding any filter.
        for (GpuFilter effect : effects) {
            effect.strength = config.intensity;
        }
    }

    /**
     * Mean over nine fixed indices; the left eyebrow filter uses it for its border fade.
     */
    public final float averageBrowConfidence() {
        int[] indices = {33, 34, 35, 36, 37, 67, 66, 65, 64};

        float sum = 0.0f;
        float count = 0.0f;
        for (int index : indices) {
            sum += faceData.confidences[index];
            ++count;
        }
        return sum / count;
    }

    /**
     * Eyebrow filters need image (the overlay) and tex (a points file inside the folder). Each
     * side's template points are read once at load; the per-frame onPrepare hook then warps the
     * live brow toward them.
     */
    public final List<GpuFilter> loadEyebrowEffects(String path) {
        if (eyebrowGroup.key.equals(path)) {
            return eyebrowGroup.effects;
        }

        eyebrowGroup.release();
        eyebrowGroup.key = path;

        if (TextUtils.isEmpty(path)) {
            return new ArrayList<>();
        }

        List<GpuFilter> effects = new ArrayList<>();
        List<MakeupEffectItem> items = loadEffectItems(path);
        for (MakeupEffectItem item : items) {
            // Both fields are required; a missing one fails an assertion and the item is skipped.
            if (item.image == null || item.tex == null) {
                Assertions.assertTrue(false);
                continue;
            }
            boolean left = "eyebrow_left".equals(item.mode);
            boolean right = "eyebrow_right".equals(item.mode);

            if (left || right) {
                // type 0 is eyebrow_left and 1 is eyebrow_right; it goes to buildBrowPoints,
                // createWarpedBuffers and the hook.
                int type = left ? 0 : 1;

                // The overlay's pixel size is needed now to scale the template points.
                GlTexture overlay = loadEffectTexture(path, item.image);
                int w = overlay.getWidth();
                int h = overlay.getHeight();

                // item.tex names a points file inside the same folder.
                File file = new File(path, item.tex);
                List<PointF> points = buildBrowPoints(file.getPath(), type);

                DualTextureFilter dualFilter = new DualTextureFilter();
                // The template points become a second texture-coordinate buffer, scaled by the
                // overlay's width and height.
                dualFilter.texCoordBuffer2 = PointBuffers.toBuffer(points, w, h);
                dualFilter.indexBuffer = getMouthIndices();
                dualFilter.setOverlay(overlay);
                dualFilter.blendMode = item.blend;
                dualFilter.intensity = item.intensity;
                effects.add(dualFilter);

                // onPrepare reads dualFilter.strength (the user intensity), which applyEffect sets after loading, so
                // the warp follows the current intensity. The warp coefficient is a ramp over the
                // side scale from 0.05 to 0.45, times warpIntensity, times intensity.
                dualFilter.onPrepare = () -> {
                    float dp;
                    if (type == 0) {
                        dp = averageBrowConfidence();
                    } else {
                        dp = averageEyeConfidence();
                    }

                    float intensity = 1.0f;
                    // bx is this side's scale; it fades the warp over 0.05–0.45 and the border
                    // over 0.05–0.25.
                    float bx = type == 0 ? leftScale : rightScale;
                    intensity *= FloatGeometry.smoothstep(0.05f, 0.45f, bx);
                    float x = item.warpIntensity * dualFilter.strength;

                    // Buffers are rebuilt on every onPrepare call, not cached, since coef depends
                    // on the strength at that moment.
                    FloatBuffer[] buffers = createWarpedBuffers(points, type, intensity * x);
                    dualFilter.vertexBuffer = buffers[0];
                    dualFilter.texCoordBuffer = buffers[1];

                    // Border fade is a smoothstep of the side scale over 0.05–0.25 times the
                    // confidence mapped 0.35→0 and 0.65→1; scale 1 with confidence 0.5 gives 0.5.
                    float borderIntensity = 1.0f;
                    borderIntensity *= FloatGeometry.smoothstep(0.05f, 0.25f, bx);
                    borderIntensity *= FloatGeometry.inverseLerp(0.35f, 0.65f, dp);
                    dualFilter.scale = borderIntensity;
                };
            } else {
                Assertions.assertTrueWithMessage(false, "未定义类型 " + item.mode);
            }
        }
        eyebrowGroup.effects.addAll(effects);
        return eyebrowGroup.effects;
    }

    public FloatBuffer dimpleTexture;

    /**
     * Every overlay goes through textureCache, so the same folder and file share one texture until
     * release.
     */
    public final GlTexture loadEffectTexture(String dir, String path) {
        return textureCache.load(dir, path);
    }


    /**
     * Same asset as getHighlightTexture, but mapped through the default crop rect, so dimple
     * filters get different coordinates on the same face mesh.
     */
    public final FloatBuffer getDimpleTexture() {
        if (dimpleTexture == null) {
            final String file = "826aeba257932b2805577134a69b48e0";

            List<PointF> points = readPointsFromAsset(file);
            dimpleTexture = PointBuffers.toRectBuffer(points, DefaultFrames.defaultCropRect());
        }

        return dimpleTexture;
    }

    /**
     * Order is (0,0), (w,0), (0,h), (w,h); the corner quads in the index tables use this order.
     */
    public final List<PointF> getCornerPoints(float w, float h) {
        List<PointF> pointFS = new ArrayList<>();
        pointFS.add(new PointF(0, 0));
        pointFS.add(new PointF(w, 0));
        pointFS.add(new PointF(0, h));
        pointFS.add(new PointF(w, h));
        return pointFS;
    }

    /**
     * Fixed group order used by getAllEffects, getEffectsExceptLookup and release; callers receive
     * filters in this order.
     */
    public List<EffectGroup2> getEffectGroups() {
        return Arrays.asList(
                shadingGroup,
                highlightGroup,
                blushGroup,
                lipsGroup,
                meitongGroup,
                eyeshadowGroup,
                eyelinerGroup,
                eyelashGroup,
                eyebrowGroup,
                lookupGroup,
                reservedGroup,
                moleGroup,
                dimpleGroup);
    }

    /**
     * Dispatches a type code to its loader; a code without a case asserts and returns an empty
     * list without touching any group.
     */
    public final List<GpuFilter> loadEffects(int type, String path) {
        switch (type) {
            case LIPS:
                return loadLipEffects(path);
            case EYESHADOW:
                return loadEyeshadowEffects(path);
            case EYELINER:
                return loadEyelinerEffects(path);
            case EYELASH:
                return loadEyelashEffects(path);
            case HIGHLIGHT:
                return loadHighlightEffects(path);
            case SHADING:
                return loadShadingEffects(path);
            case BLUSH:
                return loadBlushEffects(path);
            case EYEBROW:
                return loadEyebrowEffects(path);
            case MEITONG:
                return loadMeitongEffects(path);
            case LOOKUP:
                return loadLookupEffects(path);
            case EYELID:
                return loadEyelidEffects(path);
            case MOLE:
                return loadMoleEffects(path);
            case DIMPLE:
                return loadDimpleEffects(path);
        }

        Assertions.assertTrueWithMessage(false, "未定义类型");
        return new ArrayList<>();
    }

    /**
     * Builds a new list on each call; the filters in it are shared.
     */
    public List<GpuFilter> getAllEffects() {
        List<GpuFilter> effects = new ArrayList<>();
        for (EffectGroup2 group : getEffectGroups()) {
            effects.addAll(group.effects);
        }
        return effects;
    }

    /**
     * Releases every group's filters, both mask builders and all cached overlays. The config
     * cache, per-face mouth states and cached vertex, index and texture-coordinate buffers are
     * kept.
     */
    public void release() {
        for (EffectGroup2 group : getEffectGroups()) {
            group.release();
        }

        mouthOpenCache = null;

        if (lipRenderer != null) {
            lipRenderer.release();
            lipRenderer = null;
        }
        if (faceRenderer != null) {
            faceRenderer.releaseAll();
            faceRenderer = null;
        }
        // Textures are cleared after the filters that used them have been released.
        textureCache.clear();
    }

    /**
     * Same as getAllEffects without lookupGroup, matched by identity.
     */
    public List<GpuFilter> getEffectsExceptLookup() {
        List<GpuFilter> effects = new ArrayList<>();
        for (EffectGroup2 group : getEffectGroups()) {
            if (group == lookupGroup) {
                continue;
            }
            effects.addAll(group.effects);
        }
        return effects;
    }

    /**
     * Forces everything built from landmarks to be rebuilt: the six vertex buffers, the mouth
     * state and both mask builders. Index tables and asset texture coordinates are kept.
     */
    public final void resetCache() {
        mouthOpenCache = null;

        lipBuffer = null;
        faceMeshBuffer = null;
        leftEyelinerBuffer = null;
        rightEyelinerBuffer = null;
        leftEyelashBuffer = null;
        rightEyelashBuffer = null;

        if (lipRenderer != null) {
            lipRenderer.release();
            lipRenderer = null;
        }
        if (faceRenderer != null) {
            faceRenderer.releaseAll();
            faceRenderer = null;
        }
    }

    /**
     * Live brow outline in the 34-point brow layout: corners at 0–3, 13 brow landmarks at 4–16
     * (106–118 for the left, a reordered 119–131 for the right), then the same 17 derived points
     * as buildBrowPoints.
     */
    public final List<PointF> getBrowContour(int eyebrow) {
        List<PointF> outList = new ArrayList<>();

        // Corners go first here, unlike the eye, lip and face meshes, where they come last.
        outList.addAll(getCornerPoints(imageSize.getWidth(), imageSize.getHeight()));

        int[] indices;
        if (eyebrow == 0) {
            indices = new int[]{
                    106, 107, 108, 109, 110, 111, 112, 113, 114, 115, 116, 117, 118
            };
        } else {
            indices = new int[]{
                    125, 124, 123, 122, 121, 120, 119, 131, 130, 129, 128, 127, 126
            };
        }

        // points holds the 13 brow landmarks in outline order, indexed 0–12 by the derivations
        // below.
        List<PointF> points = new ArrayList<>();
        for (int i : indices) {
            points.add(landmarks[i]);
        }
        outList.addAll(points);

        PointF outerLeft2 = FloatGeometry.lerpPoint(points.get(1), points.get(12), -1.0f);
        PointF outerRight2 = FloatGeometry.lerpPoint(points.get(1), points.get(12), 2.0f);
        PointF outerLeft3 = FloatGeometry.lerpPoint(points.get(2), points.get(11), -1.0f);
        PointF outerRight3 = FloatGeometry.lerpPoint(points.get(2), points.get(11), 2.0f);
        PointF outerLeft4 = FloatGeometry.lerpPoint(points.get(3), points.get(10), -1.0f);
        PointF outerRight4 = FloatGeometry.lerpPoint(points.get(3), points.get(10), 2.0f);
        PointF outerLeft5 = FloatGeometry.lerpPoint(points.get(4), points.get(9), -1.0f);
        PointF outerRight5 = FloatGeometry.lerpPoint(points.get(4), points.get(9), 2.0f);
        PointF outerLeft6 = FloatGeometry.lerpPoint(points.get(5), points.get(8), -1.0f);
        PointF outerRight6 = FloatGeometry.lerpPoint(points.get(5), points.get(8), 2.0f);
        PointF outerLeft7 = FloatGeometry.lerpPoint(points.get(6), points.get(7), -1.0f);
        PointF outerRight7 = FloatGeometry.lerpPoint(points.get(6), points.get(7), 2.0f);
        PointF outerLeft6Top = FloatGeometry.lerpPoint(points.get(5), points.get(6), 2.0f);
        PointF outerRight6Top = FloatGeometry.lerpPoint(points.get(8), points.get(7), 2.0f);

        PointF backLeft = FloatGeometry.addPoints(outerLeft2, FloatGeometry.subtractPoints(points.get(0), points.get(1)));
        PointF backRight = FloatGeometry.addPoints(outerRight2, FloatGeometry.subtractPoints(points.get(0), points.get(12)));

        PointF backTop;
        if (eyebrow == 0) {
            PointF v = FloatGeometry.scalePoint(FloatGeometry.subtractPoints(backLeft, backRight), 0.5f);
            backTop = FloatGeometry.addPoints(points.get(0), FloatGeometry.perpendicular(v));
        } else {
            PointF v = FloatGeometry.scalePoint(FloatGeometry.subtractPoints(backRight, backLeft), 0.5f);
            backTop = FloatGeometry.addPoints(points.get(0), FloatGeometry.perpendicular(v));
        }

        outList.addAll(Arrays.asList(
                backLeft,
                outerLeft2,
                outerLeft3,
                outerLeft4,
                outerLeft5,
                outerLeft6,
                outerLeft7,
                outerLeft6Top,
                outerRight6Top,
                outerRight7,
                outerRight6,
                outerRight5,
                outerRight4,
                outerRight3,
                outerRight2,
                backRight,
                backTop));
        return outList;
    }

    /**
     * Stores the manager that updateFaceData hands to each new face mask builder; it takes effect
     * from the next update.
     */
    public void setLoader(TextureManager textureManager) {
        lutLoader = textureManager;
    }

    public TextureManager lutLoader;

    /**
     * Face mesh of 169 points: landmarks 0–105, 13 points sampled from LandmarkGeometry.toContour
     * at 106–118, landmarks 0–32 and those 13 points pushed out 1.2× from landmark 46 (119–151 and
     * 152–164), then corners at 165–168.
     */
    public final List<PointF> buildFaceMesh() {
        List<PointF> outList = new ArrayList<>();

        float[] contour = new float[212]; // 二维
        for (int i = 0; i < 106; ++i) {
            outList.add(landmarks[i]);
            contour[2 * i] = landmarks[i].x;
            contour[2 * i + 1] = landmarks[i].y;
        }

        // The face index table's fixed corner positions hold only when the stride-6 loop below
        // yields exactly 13 points from this array.
        float[] whole = LandmarkGeometry.toContour(contour);

        // 将数据转换成点。
        for (int i = 0; i < whole.length; i += 6) {
            // Keeps the first two floats of every six as a point.
            outList.add(new PointF(whole[i], whole[i + 1]));
        }

        // 以第46点为中心向外放大 1.2 倍。
        PointF facePoint = landmarks[46];
        // lerp with 1.2 moves a point 20% farther from landmark 46: center (100,100) and point
        // (150,100) give (160,100).
        for (int index = 0; index <= 32; ++index) {
            PointF p = landmarks[index];
            p = FloatGeometry.lerpPoint(facePoint, p, 1.2f);
            outList.add(p);
        }
        // Indices 106–118 here are the sampled contour points just added, not landmarks.
        for (int index = 106; index <= 118; ++index) {
            PointF p = outList.get(index);
            p = FloatGeometry.lerpPoint(facePoint, p, 1.2f);
            outList.add(p);
        }
        outList.addAll(getCornerPoints(imageSize.getWidth(), imageSize.getHeight()));
        return outList;
    }

    /**
     * Dimple filters, built like highlight filters but with getDimpleTexture coordinates.
     */
    public final List<GpuFilter> loadDimpleEffects(String path) {
        if (dimpleGroup.key.equals(path)) {
            return dimpleGroup.effects;
        }

        dimpleGroup.release();
        dimpleGroup.key = path;

        if (TextUtils.isEmpty(path)) {
            return new ArrayList<>();
        }

        List<GpuFilter> effects = new ArrayList<>();
        List<MakeupEffectItem> items = loadEffectItems(path);
        for (MakeupEffectItem item : items) {
            if (item.image == null) {
                Assertions.assertTrue(false);
                continue;
            }

            if ("dimple".equals(item.mode)) {
                BlendFaceFilter filter = new BlendFaceFilter();
                filter.texCoordBuffer = getDimpleTexture();
                filter.indexBuffer = getFaceIndices();
                filter.setOverlay(loadEffectTexture(path, item.image));
                filter.blendMode = item.blend;
                filter.scale = item.intensity;
                effects.add(filter);

                filter.onStart = () -> {
                    filter.vertexBuffer = getFaceMeshBuffer();
                    filter.setFaceMask(faceRenderer.getMaskTexture(), faceRenderer.getFaceRect());
                };
            } else {
                Assertions.assertTrueWithMessage(false, "未定义类型 " + item.mode);
            }
        }
        dimpleGroup.effects.addAll(effects);
        return dimpleGroup.effects;
    }

    /**
     * Mean over eight fixed indices; fades the left-side eye filters.
     */
    public final float averageCheekConfidence() {
        int[] indices = {52, 53, 54, 55, 56, 57, 72, 73};

        float sum = 0.0f;
        float count = 0.0f;
        for (int index : indices) {
            sum += faceData.confidences[index];
            ++count;
        }
        return sum / count;
    }

    /**
     * A category's loaded filters plus the folder path they came from; an empty key means nothing
     * is loaded.
     */
    public static class EffectGroup2 {
        public String key = "";
        public List<GpuFilter> effects = new ArrayList<>();

        /**
         * Releases each filter's GPU resources, then empties the list in place, so callers holding
         * this list see it empty too.
         */
        public void release() {
            for (GpuFilter effect : effects) {
                effect.release();
            }
            effects.clear();
            key = "";
        }
    }

    /**
     * Per-type request: the makeup folder and the user strength that applyEffect copies onto each
     * filter.
     */
    public static class EffectConfig {
        public String path;
        public float intensity;
    }
}
