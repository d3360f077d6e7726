/*
 * A face-editing menu entry that adds three things to ThemeMenuBean: a half-face support flag, a
 * one-dir flag and a per-person half-face choice. Each constructor with arguments forwards to a
 * ThemeMenuBean constructor and then sets the flags. All of them pass -1 as the menu type except
 * the two that take menuType. The per-person map is reached only through getHalfFace, putHalfFace
 * and resetHalfFace.
 */
package com.weltetec.xt.bean;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FaceMenuBean extends ThemeMenuBean {

    public boolean isOneDir = false;
    //半脸
    public boolean supportHalfFace;

    /**
     * Maps a person index to that person's half-face value; an index not yet present reads as 1.
     */
    private final Map<Integer, Integer> personIndexToHalfFace = new HashMap<>();

    /**
     * Reading also writes: getHalfFace(3) on an empty map stores 3→1 and returns 1. After
     * resetHalfFace, every person reads back as 1 again.
     */
    public int getHalfFace(int personIndex) {
        if (!personIndexToHalfFace.containsKey(personIndex)) {
            personIndexToHalfFace.put(personIndex, 1);
        }
        return personIndexToHalfFace.get(personIndex);
    }

    public void putHalfFace(int personIndex, int halfFace){
        personIndexToHalfFace.put(personIndex, halfFace);
    }

    public void resetHalfFace() {
        personIndexToHalfFace.clear();
    }

    /**
     * Leaves both flags false and relies on ThemeMenuBean's no-argument constructor.
     */
    public FaceMenuBean() {
    }

    public FaceMenuBean(int type, String name, int layerInfo, boolean supportHalfFace) {
        super(type, name, layerInfo, -1);
        this.supportHalfFace = supportHalfFace;
    }

    public FaceMenuBean(int type, String name, int layerInfo, String assetsIconName, boolean supportHalfFace) {
        super(type, name, layerInfo, -1, assetsIconName);
        this.supportHalfFace = supportHalfFace;
    }

    public FaceMenuBean(int type, String name, int layerInfo, String assetsIconName, boolean supportHalfFace, boolean isOneDir) {
        super(type, name, layerInfo, -1, assetsIconName);
        this.supportHalfFace = supportHalfFace;
        this.isOneDir = isOneDir;
    }

    public FaceMenuBean(int type, String name, int layerInfo, boolean pro, String assetsIconName, boolean supportHalfFace, boolean isOneDir) {
        super(type, name, layerInfo, -1, pro, assetsIconName);
        this.supportHalfFace = supportHalfFace;
        this.isOneDir = isOneDir;
    }

    public FaceMenuBean(int type, String name, int layerInfo, boolean pro, String assetsIconName, boolean supportHalfFace) {
        super(type, name, layerInfo, -1, pro, assetsIconName);
        this.supportHalfFace = supportHalfFace;
    }

    public FaceMenuBean(int type, String name, int layerInfo, boolean pro, boolean newLabel, String assetsIconName, boolean supportHalfFace) {
        super(type, name, layerInfo, -1, pro, newLabel, assetsIconName);
        this.supportHalfFace = supportHalfFace;
    }

    public FaceMenuBean(int type, String name, int layerInfo, List<FaceMenuBean> subList, String assetsIconName, boolean supportHalfFace) {
        super(type, name, layerInfo, -1, subList, assetsIconName);
        this.supportHalfFace = supportHalfFace;
    }

    public FaceMenuBean(int type, String name, int layerInfo, List<FaceMenuBean> subList, boolean newLabel, String assetsIconName,
                        boolean supportHalfFace) {
        super(type, name, layerInfo, -1, subList, newLabel, assetsIconName);
        this.supportHalfFace = supportHalfFace;
    }

    public FaceMenuBean(int type, String name, int layerInfo, int menuType, boolean showProMark, String assetsIconName, boolean supportHalfFace) {
        super(type, name, layerInfo, menuType, showProMark, assetsIconName);
        this.supportHalfFace = supportHalfFace;
    }

    /**
     * Passes pro into the showProMark position of the seven-argument constructor, then sets
     * isOneDir.
     */
    public FaceMenuBean(int type, String name, int layerInfo, int menuType, boolean pro, String assetsIconName, boolean supportHalfFace, boolean isOneDir) {
        this(type, name, layerInfo, menuType, pro, assetsIconName, supportHalfFace);
        this.isOneDir = isOneDir;
    }

}
