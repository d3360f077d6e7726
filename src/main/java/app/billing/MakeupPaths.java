package app.billing;

import com.weltetec.xt.effect.bean.makeup.MakeupConst;
import com.weltetec.xt.effect.bean.makeup.MakeupPartBean;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The parts of a makeup look: the look's folder (fileDir/file) holds one entry per part, named by
 * its type (MakeupConst.TYPE_NAMES, e.g. "lips" or "eyeshadow.png"). Null when the folder is missing.
 */
public class MakeupPaths {

    public static List<MakeupPartBean> listChildParts(MakeupPartBean look) {
        return listParts(look, lookDir(look));
    }

    /** The parts of the look's variant folder id. */
    public static List<MakeupPartBean> listChildPartsIn(MakeupPartBean look, String id) {
        return listParts(look, new File(lookDir(look), id));
    }

    public static File lookDir(MakeupPartBean look) {
        return look.fileDir == null ? new File(look.file) : new File(look.fileDir, look.file);
    }

    private static List<MakeupPartBean> listParts(MakeupPartBean look, File dir) {
        File[] entries = dir.listFiles();
        if (entries == null) {
            return null;
        }
        Arrays.sort(entries);
        List<MakeupPartBean> parts = new ArrayList<>();
        for (File entry : entries) {
            String name = entry.getName();
            int dot = name.lastIndexOf('.');
            int type = Arrays.asList(MakeupConst.TYPE_NAMES).indexOf(dot > 0 ? name.substring(0, dot) : name);
            // a look holds parts, not other looks
            if (type <= 0) {
                continue;
            }
            MakeupPartBean part = new MakeupPartBean(look.id);
            part.type = type;
            part.looksChildPart = true;
            part.pro = look.pro;
            part.name = look.name;
            part.fileDir = dir.getPath();
            part.file = name;
            parts.add(part);
        }
        return parts;
    }
}
