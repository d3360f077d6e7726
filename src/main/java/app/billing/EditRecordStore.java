/*
 * Keeps five in-memory lists of edit records (face, beauty, stereo, adjust, makeup), each backed
 * by its own JSON file in editRecordDir. A getter must run first: it reads the file once, upgrades
 * old face, beauty and stereo data, and caches the list in a public static field. Save, remove,
 * count and the first-record helpers treat a null field as not loaded. Saving moves a record to
 * the front and hands a copy of the list to a background write, so index 0 is always the most
 * recent save.
 */
package app.billing;

import android.text.TextUtils;
import android.util.Log;

import androidx.core.util.Consumer;

import com.fasterxml.jackson.core.type.TypeReference;
import com.weltetec.xt.model.record.AdjustEditRecord;
import com.weltetec.xt.model.record.BaseEditRecord;
import com.weltetec.xt.model.record.BeautyEditRecord;
import com.weltetec.xt.model.record.CompatBeautyEditRecord;
import com.weltetec.xt.model.record.CompatFaceEditRecord;
import com.weltetec.xt.model.record.CompatStereoEditRecord;
import com.weltetec.xt.model.record.FaceEditRecord;
import com.weltetec.xt.model.record.MakeupEditRecord;
import com.weltetec.xt.model.record.StereoEditRecord;

import app.config.ConfigManager;
import app.util.ThreadUtils;

import app.util.FileUtils;
import app.util.JsonUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

public class EditRecordStore {

    /**
     * Both folders are fixed when the class loads. The five JSON files sit directly in
     * editRecordDir, and cover files go in coverDir.
     */
    public static final File editRecordDir = new File(ConfigManager.filesDir, "edit record");
    public static final File coverDir = new File(editRecordDir, "covers");

    /**
     * Each list is null until its getter runs. The getters hand out this same instance, so a
     * caller's changes to the returned list are changes here.
     */
    public static List<FaceEditRecord> faceRecords;
    public static List<BeautyEditRecord> beautyRecords;
    public static List<StereoEditRecord> stereoRecords;
    public static List<AdjustEditRecord> adjustRecords;
    public static List<MakeupEditRecord> makeupRecords;

    /**
     * Only the first entry for which record.same(r) holds is dropped; then the record goes to
     * index 0 and the list is written in the background. Example: [A, B, C] with record.same(B)
     * gives [record, A, C], and with no match gives [record, A, B, C]. Nothing happens until
     * getFaceRecords has loaded the list.
     */
    public static void saveFaceRecord(FaceEditRecord record) {
        if (faceRecords == null || record == null) return;
        for (ListIterator<FaceEditRecord> itr = faceRecords.listIterator(); itr.hasNext(); ) {
            FaceEditRecord r = itr.next();
            if (record.same(r)) {
                itr.remove();
                break;
            }
        }
        faceRecords.add(0, record);
        flushFaceRecords();
    }

    /**
     * Matches by identity, not same(), so only the exact instance held in the list is removed and
     * an equal copy is ignored. The file is not rewritten here; the removal reaches disk with the
     * next save or flush of this list.
     */
    public static void removeFaceRecord(FaceEditRecord record) {
        if (faceRecords == null || record == null) return;
        for (ListIterator<FaceEditRecord> itr = faceRecords.listIterator(); itr.hasNext(); ) {
            FaceEditRecord r = itr.next();
            if (record == r) {
                itr.remove();
                break;
            }
        }
    }

    /**
     * Same rule as saveFaceRecord: the first same() match is replaced, the record goes first, and
     * the list is flushed.
     */
    public static void saveBeautyRecord(BeautyEditRecord record) {
        if (beautyRecords == null || record == null) return;
        for (ListIterator<BeautyEditRecord> itr = beautyRecords.listIterator(); itr.hasNext(); ) {
            BeautyEditRecord r = itr.next();
            if (record.same(r)) {
                itr.remove();
                break;
            }
        }
        beautyRecords.add(0, record);
        flushBeautyRecords();
    }

    /**
     * Identity match with no file write, as in removeFaceRecord.
     */
    public static void removeBeautyRecord(BeautyEditRecord record) {
        if (beautyRecords == null || record == null) return;
        for (ListIterator<BeautyEditRecord> itr = beautyRecords.listIterator(); itr.hasNext(); ) {
            BeautyEditRecord r = itr.next();
            if (record == r) {
                itr.remove();
                break;
            }
        }
    }

    /**
     * Same rule as saveFaceRecord, applied to the stereo list and file.
     */
    public static void saveStereoRecord(StereoEditRecord record) {
        if (stereoRecords == null || record == null) return;
        for (ListIterator<StereoEditRecord> itr = stereoRecords.listIterator(); itr.hasNext(); ) {
            StereoEditRecord r = itr.next();
            if (record.same(r)) {
                itr.remove();
                break;
            }
        }
        stereoRecords.add(0, record);
        flushStereoRecords();
    }

    /**
     * Identity match with no file write, as in removeFaceRecord.
     */
    public static void removeStereoRecord(StereoEditRecord record) {
        if (stereoRecords == null || record == null) return;
        for (ListIterator<StereoEditRecord> itr = stereoRecords.listIterator(); itr.hasNext(); ) {
            StereoEditRecord r = itr.next();
            if (record == r) {
                itr.remove();
                break;
            }
        }
    }

    /**
     * Same rule as saveFaceRecord, applied to the adjust list and file.
     */
    public static void saveAdjustRecord(AdjustEditRecord record) {
        if (adjustRecords == null || record == null) return;
        for (ListIterator<AdjustEditRecord> itr = adjustRecords.listIterator(); itr.hasNext(); ) {
            AdjustEditRecord r = itr.next();
            if (record.same(r)) {
                itr.remove();
                break;
            }
        }
        adjustRecords.add(0, record);
        flushAdjustRecords();
    }

    /**
     * Identity match with no file write, as in removeFaceRecord.
     */
    public static void removeAdjustRecord(AdjustEditRecord record) {
        if (adjustRecords == null || record == null) return;
        for (ListIterator<AdjustEditRecord> itr = adjustRecords.listIterator(); itr.hasNext(); ) {
            AdjustEditRecord r = itr.next();
            if (record == r) {
                itr.remove();
                break;
            }
        }
    }

    /**
     * Same rule as saveFaceRecord, applied to the makeup list and file.
     */
    public static void saveMakeupRecord(MakeupEditRecord record) {
        if (makeupRecords == null || record == null) return;
        for (ListIterator<MakeupEditRecord> itr = makeupRecords.listIterator(); itr.hasNext(); ) {
            MakeupEditRecord r = itr.next();
            if (record.same(r)) {
                itr.remove();
                break;
            }
        }
        makeupRecords.add(0, record);
        flushMakeupRecords();
    }

    /**
     * Identity match with no file write, as in removeFaceRecord.
     */
    public static void removeMakeupRecord(MakeupEditRecord record) {
        if (makeupRecords == null || record == null) return;
        for (ListIterator<MakeupEditRecord> itr = makeupRecords.listIterator(); itr.hasNext(); ) {
            MakeupEditRecord r = itr.next();
            if (record == r) {
                itr.remove();
                break;
            }
        }
    }

    /**
     * Adds the extension to cid as given; for example, "abc" gives "abc.jpg".
     */
    public static String toJpgName(String cid) {
        return cid + ".jpg";
    }

    /**
     * Joins coverDir and cid unchanged, with no extension added. A null or empty cid returns ""
     * rather than the folder path.
     */
    public static String getCoverPath(String cid) {
        if (TextUtils.isEmpty(cid)) return "";
        File cover = new File(EditRecordStore.coverDir, cid);
        return cover.getPath();
    }

    /**
     * The list is copied before the background write, so later adds and removes on the live list
     * don't change what gets serialized; the records themselves are shared, not copied. If the
     * list is not loaded, an empty list is written and replaces the file's contents.
     */
    public static void flushFaceRecords() {
        List<FaceEditRecord> list = faceRecords == null ? new ArrayList<>(0) : new ArrayList<>(faceRecords);
        String path = new File(editRecordDir, "face_records.json").getPath();
        writeRecordsAsync(path, list);
    }

    /**
     * Same copy-then-write as flushFaceRecords, into beauty_records.json.
     */
    public static void flushBeautyRecords() {
        List<BeautyEditRecord> list = beautyRecords == null ? new ArrayList<>(0) : new ArrayList<>(beautyRecords);
        String path = new File(editRecordDir, "beauty_records.json").getPath();
        writeRecordsAsync(path, list);
    }

    /**
     * Same copy-then-write as flushFaceRecords, into stereo_records.json.
     */
    public static void flushStereoRecords() {
        List<StereoEditRecord> list = stereoRecords == null ? new ArrayList<>(0) : new ArrayList<>(stereoRecords);
        String path = new File(editRecordDir, "stereo_records.json").getPath();
        writeRecordsAsync(path, list);
    }

    /**
     * Same copy-then-write as flushFaceRecords, into adjust_records.json.
     */
    public static void flushAdjustRecords() {
        List<AdjustEditRecord> list = adjustRecords == null ? new ArrayList<>(0) : new ArrayList<>(adjustRecords);
        String path = new File(editRecordDir, "adjust_records.json").getPath();
        writeRecordsAsync(path, list);
    }

    /**
     * Same copy-then-write as flushFaceRecords, into makeup_records.json.
     */
    public static void flushMakeupRecords() {
        List<MakeupEditRecord> list = makeupRecords == null ? new ArrayList<>(0) : new ArrayList<>(makeupRecords);
        String path = new File(editRecordDir, "makeup_records.json").getPath();
        writeRecordsAsync(path, list);
    }

    /**
     * Returns at once and does the serializing and writing on a ThreadUtils background task. A
     * null JSON string or a false result from FileUtils.writeText is only logged, so callers get
     * no signal that a write failed.
     */
    public static void writeRecordsAsync(String path, List<? extends BaseEditRecord> list) {
        ThreadUtils.runBackground(() -> {
            String json = JsonUtils.toJson(list);
            if (json == null || !FileUtils.writeText(json, path)) {
                Log.e("", "records flush failed");
            }
        });
    }

    /**
     * Returns the cached list when it is loaded. Otherwise it reads face_records.json, migrates
     * old data, then runs makeCompatible on each record. Being synchronized stops two first
     * callers from both reading the file. An IOException is printed, and any null result,
     * including a missing file, becomes a new empty ArrayList, so the method never returns null.
     */
    public static synchronized List<FaceEditRecord> getFaceRecords() {
        if (faceRecords != null) return faceRecords;
        File file = new File(editRecordDir, "face_records.json");
        try {
            if (file.exists()) {
                faceRecords = JsonUtils.fromJson(FileUtils.readText(file.getPath()), new TypeReference<LinkedList<FaceEditRecord>>() {
                });
                faceRecords = migrateFaceRecords(faceRecords);
            }
            // Runs whether or not the file existed; it passes null straight through, so the
            // empty-list fallback below still applies.
            faceRecords = makeFaceRecordsCompatible(faceRecords);
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (faceRecords == null) faceRecords = new ArrayList<>();
        return faceRecords;
    }

    /**
     * Same load as getFaceRecords, with migration but without the makeCompatible pass.
     */
    public static synchronized List<BeautyEditRecord> getBeautyRecords() {
        if (beautyRecords != null) return beautyRecords;
        File file = new File(editRecordDir, "beauty_records.json");
        try {
            if (file.exists()) {
                beautyRecords = JsonUtils.fromJson(FileUtils.readText(file.getPath()), new TypeReference<LinkedList<BeautyEditRecord>>() {
                });
                beautyRecords = migrateBeautyRecords(beautyRecords);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (beautyRecords == null) beautyRecords = new ArrayList<>();
        return beautyRecords;
    }

    /**
     * Same load as getBeautyRecords, for the stereo file.
     */
    public static synchronized List<StereoEditRecord> getStereoRecords() {
        if (stereoRecords != null) return stereoRecords;
        File file = new File(editRecordDir, "stereo_records.json");
        try {
            if (file.exists()) {
                stereoRecords = JsonUtils.fromJson(FileUtils.readText(file.getPath()), new TypeReference<LinkedList<StereoEditRecord>>() {
                });
                stereoRecords = migrateStereoRecords(stereoRecords);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (stereoRecords == null) stereoRecords = new ArrayList<>();
        return stereoRecords;
    }

    /**
     * Reads the file with no migration or compatibility step. A missing or unreadable file gives
     * an empty list.
     */
    public static synchronized List<AdjustEditRecord> getAdjustRecords() {
        if (adjustRecords != null) return adjustRecords;
        File file = new File(editRecordDir, "adjust_records.json");
        try {
            if (file.exists()) {
                adjustRecords = JsonUtils.fromJson(FileUtils.readText(file.getPath()), new TypeReference<LinkedList<AdjustEditRecord>>() {
                });
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (adjustRecords == null) adjustRecords = new ArrayList<>();
        return adjustRecords;
    }

    /**
     * Same plain load as getAdjustRecords, for the makeup file.
     */
    public static synchronized List<MakeupEditRecord> getMakeupRecords() {
        if (makeupRecords != null) return makeupRecords;
        File file = new File(editRecordDir, "makeup_records.json");
        try {
            if (file.exists()) {
                makeupRecords = JsonUtils.fromJson(FileUtils.readText(file.getPath()), new TypeReference<LinkedList<MakeupEditRecord>>() {
                });
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (makeupRecords == null) makeupRecords = new ArrayList<>();
        return makeupRecords;
    }

    /**
     * Returns 0 while the list is not loaded rather than loading it, so 0 can mean either empty or
     * not yet read.
     */
    public static int faceRecordCount() {
        return faceRecords == null ? 0 : faceRecords.size();
    }

    public static int beautyRecordCount() {
        return beautyRecords == null ? 0 : beautyRecords.size();
    }

    public static int stereoRecordCount() {
        return stereoRecords == null ? 0 : stereoRecords.size();
    }

    public static int adjustRecordCount() {
        return adjustRecords == null ? 0 : adjustRecords.size();
    }

    public static int makeupRecordCount() {
        return makeupRecords == null ? 0 : makeupRecords.size();
    }

    /**
     * Changes each record in place and returns the same list object. A null list comes back as
     * null.
     */
    public static List<FaceEditRecord> makeFaceRecordsCompatible(List<FaceEditRecord> records) {
        if (records == null) return null;
        for (FaceEditRecord r : records) {
            r.makeCompatible();
        }
        return records;
    }

    // Records older than version 1 are re-read in the old format, converted and written back.
    public static List<FaceEditRecord> migrateFaceRecords(List<FaceEditRecord> srcRecords) {
        // Only the first record's version is checked, so the whole file is treated as old or new
        // together. A null or empty list comes back unchanged.
        if (srcRecords == null || srcRecords.isEmpty() || srcRecords.get(0).version >= 1) return srcRecords;
        File srcFile = new File(editRecordDir, "face_records.json");
        try {
            // The file is read again because the old layout must be parsed as
            // CompatFaceEditRecord. Each entry is converted with getFaceEditRecord, keeping file
            // order.
            List<CompatFaceEditRecord> records = JsonUtils.fromJson(FileUtils.readText(srcFile.getPath()), new TypeReference<LinkedList<CompatFaceEditRecord>>() {
            });
            List<FaceEditRecord> newRecords = new ArrayList<>(srcRecords.size());
            for (CompatFaceEditRecord record : records) {
                newRecords.add(record.getFaceEditRecord());
            }
            // The write-back runs synchronously on the caller's thread, inside the synchronized
            // getter. If it fails, only the trace is printed and the converted list is still
            // returned, so the next load migrates again.
            try {
                FileUtils.writeText(JsonUtils.toJson(newRecords), srcFile.getPath());
            } catch (Exception e) {
                e.printStackTrace();
            }
            return newRecords;
        } catch (IOException e) {
            e.printStackTrace();
        }
        // If the old-format read throws IOException, an empty list replaces the records that were
        // loaded.
        return new ArrayList<>();
    }

    /**
     * Same version check, re-read, conversion and write-back as migrateFaceRecords, using
     * CompatBeautyEditRecord.
     */
    public static List<BeautyEditRecord> migrateBeautyRecords(List<BeautyEditRecord> srcRecords) {
        if (srcRecords == null || srcRecords.isEmpty() || srcRecords.get(0).version >= 1) return srcRecords;
        File srcFile = new File(editRecordDir, "beauty_records.json");
        try {
            List<CompatBeautyEditRecord> records = JsonUtils.fromJson(FileUtils.readText(srcFile.getPath()), new TypeReference<LinkedList<CompatBeautyEditRecord>>() {
            });
            List<BeautyEditRecord> newRecords = new ArrayList<>(srcRecords.size());
            for (CompatBeautyEditRecord record : records) {
                newRecords.add(record.getBeautyEditRecord());
            }
            try {
                FileUtils.writeText(JsonUtils.toJson(newRecords), srcFile.getPath());
            } catch (Exception e) {
                e.printStackTrace();
            }
            return newRecords;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return new ArrayList<>();
    }

    /**
     * Same version check, re-read, conversion and write-back as migrateFaceRecords, using
     * CompatStereoEditRecord.
     */
    public static List<StereoEditRecord> migrateStereoRecords(List<StereoEditRecord> srcRecords) {
        if (srcRecords == null || srcRecords.isEmpty() || srcRecords.get(0).version >= 1) return srcRecords;
        File srcFile = new File(editRecordDir, "stereo_records.json");
        try {
            List<CompatStereoEditRecord> records = JsonUtils.fromJson(FileUtils.readText(srcFile.getPath()), new TypeReference<LinkedList<CompatStereoEditRecord>>() {
            });
            List<StereoEditRecord> newRecords = new ArrayList<>(srcRecords.size());
            for (CompatStereoEditRecord record : records) {
                newRecords.add(record.getStereoEditRecord());
            }
            try {
                FileUtils.writeText(JsonUtils.toJson(newRecords), srcFile.getPath());
            } catch (Exception e) {
                e.printStackTrace();
            }
            return newRecords;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return new ArrayList<>();
    }

    /**
     * When the list is loaded, the consumer runs at once on the caller's thread. Otherwise it runs
     * on a background thread after getFaceRecords, so a caller that touches views must switch
     * threads itself. The value passed is index 0, or null for an empty list.
     */
    public static void getFirstFaceRecord(Consumer<FaceEditRecord> consumer) {
        if (faceRecords != null) {
            consumer.accept(faceRecords.isEmpty() ? null : faceRecords.get(0));
        } else {
            ThreadUtils.runBackground(() -> {
                getFaceRecords();
                consumer.accept(faceRecords.isEmpty() ? null : faceRecords.get(0));
            });
        }
    }

    /**
     * Same two-path delivery as getFirstFaceRecord, for beauty records.
     */
    public static void getFirstBeautyRecord(Consumer<BeautyEditRecord> consumer) {
        if (beautyRecords != null) {
            consumer.accept(beautyRecords.isEmpty() ? null : beautyRecords.get(0));
        } else {
            ThreadUtils.runBackground(() -> {
                getBeautyRecords();
                consumer.accept(beautyRecords.isEmpty() ? null : beautyRecords.get(0));
            });
        }
    }

    /**
     * Same two-path delivery as getFirstFaceRecord, for stereo records.
     */
    public static void getFirstStereoRecord(Consumer<StereoEditRecord> consumer) {
        if (stereoRecords != null) {
            consumer.accept(stereoRecords.isEmpty() ? null : stereoRecords.get(0));
        } else {
            ThreadUtils.runBackground(() -> {
                getStereoRecords();
                consumer.accept(stereoRecords.isEmpty() ? null : stereoRecords.get(0));
            });
        }
    }

    /**
     * Same two-path delivery as getFirstFaceRecord, for adjust records.
     */
    public static void getFirstAdjustRecord(Consumer<AdjustEditRecord> consumer) {
        if (adjustRecords != null) {
            consumer.accept(adjustRecords.isEmpty() ? null : adjustRecords.get(0));
        } else {
            ThreadUtils.runBackground(() -> {
                getAdjustRecords();
                consumer.accept(adjustRecords.isEmpty() ? null : adjustRecords.get(0));
            });
        }
    }

    /**
     * Same two-path delivery as getFirstFaceRecord, for makeup records.
     */
    public static void getFirstMakeupRecord(Consumer<MakeupEditRecord> consumer) {
        if (makeupRecords != null) {
            consumer.accept(makeupRecords.isEmpty() ? null : makeupRecords.get(0));
        } else {
            ThreadUtils.runBackground(() -> {
                getMakeupRecords();
                consumer.accept(makeupRecords.isEmpty() ? null : makeupRecords.get(0));
            });
        }
    }

    // The names the makeup and face panels call, for the members above. The first record is the
    // last one saved.
    public static String createMakeupRecordName(String cid) { return toJpgName(cid); }
    public static String getMakeupRecordCoverPath(String cid) { return getCoverPath(cid); }
    /**
     * Removes by identity and does not rewrite the file, as removeMakeupRecord does.
     */
    public static void deleteMakeupRecord(MakeupEditRecord record) { removeMakeupRecord(record); }
    public static int getMakeupRecordCount() { return makeupRecordCount(); }
    /**
     * Only writes the makeup list out; the list stays loaded in memory.
     */
    public static void releaseMakeupRecords() { flushMakeupRecords(); }
    public static void loadLastFaceRecord(Consumer<FaceEditRecord> consumer) { getFirstFaceRecord(consumer); }
    public static void loadLastMakeupRecord(Consumer<MakeupEditRecord> consumer) { getFirstMakeupRecord(consumer); }
}
