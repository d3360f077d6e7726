/*
 * Keeps per-video detection results (face, body and human-segment data keyed by frame time) in a
 * database, plus image files under the app files directory. It also decides on load whether the
 * stored cache still belongs to the requested video. MMKV holds the cache version and source path.
 * load compares them, clears everything on a mismatch, and hands the results to a callback on the
 * main thread. Writes and reads all run through DBExecutor, so the save methods return before the
 * data is stored.
 */
package app.detect.cache;

import com.weltetec.xt.detect.room.DBExecutor;
import com.weltetec.xt.detect.room.entities.BodyEntity;
import com.weltetec.xt.detect.room.entities.FaceEntity;
import com.weltetec.xt.detect.room.entities.HumanSegmentEntity;
import com.tencent.mmkv.MMKV;

import app.pose.BodyKeypoints;
import app.pose.FaceResult;
import app.pose.TrackInfo;
import app.util.Assertions;
import app.util.ThreadUtils;
import androidx.core.util.Consumer;
import app.util.FileUtils;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import com.weltetec.xt.App;

public class DetectCache {
    /**
     * Holds only the cache version and the source path of the last load; load reads and rewrites
     * both.
     */
    public static final MMKV mmkv = MMKV.mmkvWithID("detect_cache");
    // 持久数据
    public static final String baseDir = App.appContext.getFilesDir() + File.separator + "detect_cache";
    // 视频持久数据
    public static final String videoDataDir = baseDir + File.separator + "video_data";
    // 常规数据
    public static final String normalDataDir = videoDataDir + File.separator + "normal";
    // 图片数据
    public static final String imageDataDir = baseDir + File.separator + "image_data";
    /**
     * Path passed to the most recent load, set before the reuse check so it reflects the request
     * even when the cache is discarded.
     */
    public static String currentCachePath;
    /**
     * Flag passed to the most recent load; it is only stored here, since load's reuse decision
     * does not read it.
     */
    public static boolean reuseAllowed;


    /**
     * Per-frame images live under normal/ with names built from the frame time, e.g.
     * acneImagePath(1000, 2) gives .../acne_imgs/1000_2.png; whole-image files sit directly under
     * image_data.
     */
    public static String acneImageDir() {
        return normalDataDir + File.separator + "acne_imgs";
    }

    public static String acneImageFile(int textureSize) {
        return imageDataDir + File.separator + "acne" + textureSize + ".jpg";
    }

    public static String acneImagePath(long time, int idx) {
        return acneImageDir() + File.separator + time + "_" + idx + ".png";
    }

    public static String antiAliasSegmentPath() {
        return imageDataDir + File.separator + "anti_alias_segment.jpg";
    }

    public static String faceSegmentImageDir() {
        return normalDataDir + File.separator + "facesegment_imgs";
    }

    public static String faceSegmentImagePath(long time, int idx) {
        return faceSegmentImageDir() + File.separator + time + "_" + idx + ".png";
    }

    public static String humanSegmentImageDir() {
        return normalDataDir + File.separator + "humansegment_imgs";
    }

    public static String humanSegmentImagePath(long time) {
        return humanSegmentImageDir() + File.separator + time + ".png";
    }

    public static String mixedSegmentPath() {
        return imageDataDir + File.separator + "mixed_segment.jpg";
    }

    public static String segmentPath() {
        return imageDataDir + File.separator + "segment.jpg";
    }

    public static String skinPath() {
        return imageDataDir + File.separator + "skin.jpg";
    }

    public static String skinSegmentImageDir() {
        return normalDataDir + File.separator + "skinsegment_imgs";
    }

    public static String skinSegmentImagePath(long time) {
        return skinSegmentImageDir() + File.separator + time + ".png";
    }

    /**
     * Deletes the whole acne directory, so every frame's acne images go at once.
     */
    public static void deleteAcneImages() {
        FileUtils.delete(acneImageDir());
    }

    public static void deleteFaceSegmentImages() {
        FileUtils.delete(faceSegmentImageDir());
    }

    public static void clearCache() {
        clearDatabase();
    }

    /**
     * Runs on the database executor, so it returns before anything is removed. Tables are emptied
     * first, then baseDir, which contains both video_data and image_data, is deleted.
     */
    public static void clearDatabase() {
        DBExecutor.execute(database -> {
            database.clearAllTables();
            FileUtils.delete(baseDir);
        });
    }

    /**
     * The entity is built on the caller's thread, so the data is converted now; only the write is
     * queued through insertOrUpdate on the database executor.
     */
    public static void saveBody(long time, BodyKeypoints data) {
        BodyEntity entity = BodyEntity.by(time, data);
        DBExecutor.execute(database -> database.bodyDao().insertOrUpdate(entity));
    }

    public static void saveFace(long time, FaceResult data) {
        FaceEntity entity = FaceEntity.by(time, data);
        DBExecutor.execute(database -> database.faceDao().insertOrUpdate(entity));
    }

    public static void saveHumanSegment(long time, TrackInfo data) {
        HumanSegmentEntity entity = HumanSegmentEntity.by(time, data);
        DBExecutor.execute(database -> database.humanSegmentDao().insertOrUpdate(entity));
    }

    /**
     * Precondition: mmkv must exist; otherwise the assertion fires and the callback is never
     * called.
     */
    public static void load(String path, boolean reuseAllowed, LoadCallback callback) {
        if (mmkv == null) {
            Assertions.assertTrue(false);
            return;
        }
        currentCachePath = path;
        DetectCache.reuseAllowed = reuseAllowed;

        int cacheVersion = mmkv.decodeInt("detect_cache_version");
        String cachePath = mmkv.decodeString("detect_cache_path", "");

        boolean reuseCache;
        // Reuse needs both the stored version 2 and the same path; any other version, or a
        // different video, discards the cache.
        if (cacheVersion == 2 && Objects.equals(cachePath, path)) {
            reuseCache = true;
        } else {
            clearDatabase();
            reuseCache = false;
        }
        // Written after the check whatever its result, so the next load of the same path reuses
        // whatever is saved from now on.
        mmkv.encode("detect_cache_version", 2);
        mmkv.encode("detect_cache_path", path);

        // Failure path: the callback gets false and three null maps, posted to the main thread.
        if (!reuseCache) {
            ThreadUtils.runOnMainThread(() -> callback.onLoaded(false, null, null, null));
            return;
        }

        DBExecutor.execute(database -> {
            List<FaceEntity> faceEntities = database.faceDao().findAll();
            List<BodyEntity> bodyEntities = database.bodyDao().findAll();
            List<HumanSegmentEntity> humanSegmentEntities = database.humanSegmentDao().findAll();
            Map<Long, FaceResult> faceMap = new HashMap<>();
            Map<Long, BodyKeypoints> bodyMap = new HashMap<>();
            Map<Long, TrackInfo> humanSegmentMap = new HashMap<>();
            // Entities whose conversion returns null are skipped, and a later entity with the same
            // time overwrites an earlier one in the map.
            for (FaceEntity entity : faceEntities) {
                FaceResult data = entity.toPTFaceArr();
                if (data != null) {
                    faceMap.put(entity.time, data);
                }
            }
            for (BodyEntity entity : bodyEntities) {
                BodyKeypoints data = entity.toPTBody();
                if (data != null) {
                    bodyMap.put(entity.time, data);
                }
            }
            for (HumanSegmentEntity entity : humanSegmentEntities) {
                TrackInfo data = entity.toPTHumanSegment();
                if (data != null) {
                    humanSegmentMap.put(entity.time, data);
                }
            }
            // The maps are built on the database thread and handed over only after all three are
            // complete.
            ThreadUtils.runOnMainThread(() -> callback.onLoaded(true, faceMap, bodyMap, humanSegmentMap));
        });
    }

    /**
     * Unlike load, the callback runs on the database executor thread, not the main thread. It gets
     * true when any of the three tables has a row; a null callback does nothing.
     */
    public static void hasCachedData(Consumer<Boolean> callback) {
        if (callback == null) {
            return;
        }
        DBExecutor.execute(database -> {
            List<FaceEntity> faceEntities = database.faceDao().findOne();
            List<BodyEntity> bodyEntities = database.bodyDao().findOne();
            List<HumanSegmentEntity> humanSegmentEntities = database.humanSegmentDao().findOne();
            callback.accept(!(faceEntities.isEmpty() && bodyEntities.isEmpty() && humanSegmentEntities.isEmpty()));
        });
    }

    public interface LoadCallback {
        void onLoaded(boolean success, Map<Long, FaceResult> faceMap, Map<Long, BodyKeypoints> bodyMap, Map<Long, TrackInfo> humanSegmentMap);
    }
}
