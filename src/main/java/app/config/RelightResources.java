package app.config;

import app.util.AppContextHolder;
import com.weltetec.xt.model.relight.RelightPresetFrameModel;

import java.io.File;
import java.util.HashMap;

public class RelightResources {
    public final static File filesDir = AppContextHolder.context.getFilesDir();
    public final static File resourceDir = new File(filesDir, "relight/resource");
    public final static HashMap<String, RelightPresetFrameModel> presetFrameCache = new HashMap<>();

    /**
     * Joins the name onto resourceDir with the platform separator. The name is used as given and
     * is not checked.
     */
    public static String getResourcePath(String file) {
        return RelightResources.resourceDir.getPath() + File.separator + file;
    }
}
