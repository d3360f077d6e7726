/*
 * Prepares a private model folder under the app files directory. It creates the folder, copies the
 * bundled "model" assets into it and writes two demo images decoded from drawables, using integers
 * stored in UserDataStore to decide what each start repeats. initModels is the entry point.
 * buildDemoModels only builds paths and never checks that the files exist.
 */
package app.billing;

import android.graphics.Bitmap;

import com.cherisher.face.beauty.editor.R;
import com.weltetec.xt.App;
import com.weltetec.xt.bean.FakeVideoModel;
import com.weltetec.xt.bean.ModelBean;
import com.weltetec.xt.util.BitmapUtil;

import app.prefs.UserDataStore;
import app.util.AssetUtil;
import app.util.LanguageUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DemoModels {
    public static final File filesDir = App.appContext.getFilesDir();
    public static final File modelDir = new File(filesDir, "model");

    public static void copyDemoImages() {
        // The images are rewritten whenever the stored language id differs from the current one;
        // the default -1 makes the first run always write them.
        String key = "LC_CODE";
        if (UserDataStore.getInt(key, -1) == LanguageUtils.getLanguageId()) {
            return;
        }

        saveDemoImage("demo_face.jpg", R.drawable.demo_face, 750, 750);
        saveDemoImage("demo_body.jpg", R.drawable.demo_body, 750, 1333);

        UserDataStore.putInt(key, LanguageUtils.getLanguageId());
    }

    public static void ensureModelDir() {
        if (!modelDir.exists()) {
            modelDir.mkdirs();
        }
    }

    /**
     * Decodes the resource scaled to w by h, writes it as filename inside modelDir and then frees
     * the bitmap; modelDir must already exist, which ensureModelDir provides.
     */
    public static void saveDemoImage(String filename, int resId, int w, int h) {
        Bitmap demoBmp = BitmapUtil.decodeResourceScaled(App.appContext.getResources(),
                resId, w, h);
        BitmapUtil.saveBitmap(demoBmp, modelDir.getPath() + File.separator + filename);
        BitmapUtil.recycleBitmap(demoBmp);
    }

    public static List<ModelBean> buildDemoModels() {
        ArrayList<ModelBean> models = new ArrayList<>(3);

        models.add(new ModelBean("demo_face.jpg", getModelFile("demo_face.jpg").getPath(),
                750, 750, false, 0L));

        models.add(new ModelBean("demo_body.jpg", getModelFile("demo_body.jpg").getPath(),
                750, 1333, false, 0L));

        // Unlike the two image entries, the video path is the relative string
        // "model/demo_video.mp4" rather than a file under modelDir, and the last argument is a
        // thumbnail file inside modelDir.
        models.add(new FakeVideoModel("demo_video.mp4", "model/demo_video.mp4",
                1080, 1920, true, 2000L, getModelFile("demovideo1_1.jpg").getPath()));

        return models;
    }

    public static File getModelFile(String filename) {
        return new File(DemoModels.modelDir, filename);
    }

    public static void initModels() {
        ensureModelDir();
        syncModels();
    }

    public static void syncModels() {
        String key = "VERSION_CODE";
        // Any stored value other than 103, including the default 0 on first run, triggers the
        // recursive copy and then records 103, so later starts take the plain copyAssets branch.
        if (UserDataStore.getInt(key, 0) != 103) {
            AssetUtil.copyAssetsRecursive("model", modelDir.getPath(), true);
            UserDataStore.putInt(key, 103);
        } else {
            AssetUtil.copyAssets("model", modelDir.getPath());
        }
        copyDemoImages();
    }
}
