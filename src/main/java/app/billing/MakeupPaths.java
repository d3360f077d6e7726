package app.billing;

import com.weltetec.xt.effect.bean.makeup.MakeupConst;
import com.weltetec.xt.effect.bean.makeup.MakeupPartBean;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The parts a makeup look is made of: a LOOKS part's folder (fileDir/file) holds one sub-folder
 * for each part it sets, named as in MakeupConst.TYPE_NAMES.
 */
public class MakeupPaths {

    public static List<MakeupPartBean> listChildParts(MakeupPartBean looks) {
        return listChildPartsIn(looks, looks.id);
    }

    /**
     * The children carry the given id and the look's pro flag, in part-type order. Null when the
     * look's folder is missing, so the caller tries again later.
     */
    public static List<MakeupPartBean> listChildPartsIn(MakeupPartBean looks, String id) {
        File dir = new File(looks.fileDir, looks.file);
        String[] names = dir.list();
        if (names == null) {
            return null;
        }
        List<String> folders = Arrays.asList(names);
        List<MakeupPartBean> children = new ArrayList<>();
        for (int type = 1; type < MakeupConst.TYPE_NAMES.length; type++) {
            if (folders.contains(MakeupConst.TYPE_NAMES[type])) {
                MakeupPartBean child = new MakeupPartBean(id);
                child.type = type;
                child.looksChildPart = true;
                child.pro = looks.pro;
                child.fileDir = dir.getPath();
                child.file = MakeupConst.TYPE_NAMES[type];
                children.add(child);
            }
        }
        return children;
    }
}
