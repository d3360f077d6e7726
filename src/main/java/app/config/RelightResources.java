/*
 * Fixed locations of relight resources under the app files directory, plus one shared,
 * process-wide preset frame cache.
 */
package app.config;

import com.weltetec.xt.model.relight.RelightPresetFrameModel;

import java.io.File;
import java.util.HashMap;

import com.weltetec.xt.App;

public class RelightResources {
    public final static File filesDir = App.appContext.getFilesDir();
    public final static File resourceDir = new File(filesDir, "relight/resource");
    public final static HashMap<String, RelightPresetFrameModel> presetFrameCache = new HashMap<>();

    /**
     * Joins the name onto the resource folder, e.g. a.png gives relight/resource/a.png under
     * filesDir.
     */
    public static String getResourcePath(String file) {
        return RelightResources.resourceDir.getPath() + File.separator + file;
    }
}
