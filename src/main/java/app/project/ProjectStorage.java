/*
 * Persists the current project and a camera edit snapshot as JSON files in an app-private
 * "project" folder, using fastjson in both directions. Saves write class names into the JSON, and
 * loads turn on fastjson's global autoType support before parsing, so typed fields can be rebuilt
 * from those names. Camera info is saved to one of two files picked from CameraStatusStore's
 * preset flag, while each load names its file explicitly. Read and write errors are printed and
 * swallowed, so callers get null from a load and nothing from a save.
 */
package app.project;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.ParserConfig;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.weltetec.xt.App;
import com.weltetec.xt.project.bean.CameraEditInfoSnapshot;
import com.weltetec.xt.project.bean.ProjectSnapshot;

import app.prefs.CameraStatusStore;
import app.util.FileUtils;

import java.io.File;

public class ProjectStorage {
    /**
     * Evaluated when the class is first loaded, so App.appContext must already be set by then.
     */
    public static final String filesDirPath = App.appContext.getFilesDir().getPath();
    // 存储在app内部文件夹。
    public static final String projectDir = filesDirPath + "/project";

    public static void deleteProjectFile() {
        File saveFile = new File(projectDir, "project.json");
        if (saveFile.exists()) {
            saveFile.delete();
        }
    }

    public static CameraEditInfoSnapshot loadNaturalCameraInfo() {
        return loadCameraInfo("project_camera_natural.json");
    }

    public static CameraEditInfoSnapshot loadCameraInfo() {
        return loadCameraInfo("project_camera.json");
    }

    /**
     * Returns null both when the named file is absent and when reading or parsing throws; callers
     * cannot tell the two apart.
     */
    public static CameraEditInfoSnapshot loadCameraInfo(String path) {
        CameraEditInfoSnapshot snapshot = null;

        File saveFile = new File(projectDir, path);
        if (!saveFile.exists()) {
            return null;
        }

        try {
            // 解析前开启全局解析配置项
            ParserConfig.getGlobalInstance().setAutoTypeSupport(true);
            // The autoType setting above is process-wide and stays on after this method returns.
            String json = FileUtils.readString(saveFile.getPath());

            snapshot = JSON.parseObject(json, CameraEditInfoSnapshot.class);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return snapshot;
    }

    /**
     * Picks the file the save uses: project_camera.json unless the pro preset is active, then
     * project_camera_natural.json; loadCameraInfo() and loadNaturalCameraInfo() read these two
     * names.
     */
    public static String chooseCameraInfoFileName() {
        return !CameraStatusStore.isProPreset()
                ? "project_camera.json"
                : "project_camera_natural.json";
    }


    public static ProjectSnapshot loadProjectSnapshot() {
        ProjectSnapshot snapshot = null;

        File saveFile = new File(projectDir, "project.json");
        if (!saveFile.exists()) {
            return null;
        }

        try {
            // 解析前开启全局解析配置项
            ParserConfig.getGlobalInstance().setAutoTypeSupport(true);
            String json = FileUtils.readString(saveFile.getPath());

            snapshot = JSON.parseObject(json, ProjectSnapshot.class);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return snapshot;
    }

    public static void saveCameraInfo(CameraEditInfoSnapshot infoSnapshot) {
        // A null snapshot leaves any existing file untouched.
        if (infoSnapshot == null) {
            return;
        }

        try {
            // WriteClassName stores the type names the loaders read back;
            // DisableCircularReferenceDetect writes repeated objects in full instead of as
            // reference markers; IgnoreNonFieldGetter skips getters with no backing field.
            String json = JSON.toJSONString(infoSnapshot, new SerializerFeature[]{
                    SerializerFeature.WriteClassName,
                    SerializerFeature.DisableCircularReferenceDetect,
                    SerializerFeature.IgnoreNonFieldGetter,
            });
            FileUtils.writeString(json, new File(projectDir, chooseCameraInfoFileName()).getPath());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public static void saveProjectSnapshot(ProjectSnapshot snapshot) {
        if (snapshot == null) {
            return;
        }

        try {
            String json = JSON.toJSONString(snapshot, new SerializerFeature[]{
                    SerializerFeature.WriteClassName,
                    SerializerFeature.DisableCircularReferenceDetect,
                    SerializerFeature.IgnoreNonFieldGetter,
            });
            FileUtils.writeString(json, new File(projectDir, "project.json").getPath());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
