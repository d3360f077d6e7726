package app.billing;

import com.fasterxml.jackson.core.type.TypeReference;
import com.weltetec.xt.effect.bean.makeup.MakeupPartBean;

import java.io.File;
import java.util.List;

import app.config.CosmeticResources;
import app.util.FileUtils;
import app.util.JsonUtils;

/**
 * Where a makeup look's child parts are listed: its file, in its folder under the makeup
 * materials (or in the sub-folder of one id). Each child read is marked as part of a look.
 */
public class MakeupPaths {

    public static List<MakeupPartBean> listChildParts(MakeupPartBean looks) {
        return readParts(new File(new File(CosmeticResources.MATERIALS_DIR, looks.fileDir), looks.file));
    }

    public static List<MakeupPartBean> listChildPartsIn(MakeupPartBean looks, String id) {
        File dir = new File(new File(CosmeticResources.MATERIALS_DIR, looks.fileDir), id);
        return readParts(new File(dir, looks.file));
    }

    /** Null when the list cannot be read, so the look tries again next time. */
    private static List<MakeupPartBean> readParts(File file) {
        String json = FileUtils.readText(file.getPath());
        if (json == null) {
            return null;
        }
        try {
            List<MakeupPartBean> parts = JsonUtils.fromJson(json, new TypeReference<List<MakeupPartBean>>() {
            });
            for (MakeupPartBean part : parts) {
                part.looksChildPart = true;
            }
            return parts;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
