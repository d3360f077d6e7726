/*
 * Per-round sharpening state made of an intensity that defaults to DEFAULT_DETAIL and an optional
 * list of hand-painted mask strokes. The list stays null until addManualDrawInfo or
 * getLastManualDrawInfo creates it. instanceCopy and updateDetailInfo keep null distinct from
 * empty while copying each stroke.
 */
package com.weltetec.xt.model.image;

import com.weltetec.xt.model.mask.MaskDrawInfo;

import java.util.ArrayList;
import java.util.List;

public class RoundDetailInfo extends RoundBaseInfo {
    /**
     * 锐化度 强度默认值
     */
    public static final float DEFAULT_DETAIL = 0.8f;
    /**
     * 锐化度涂抹 强度默认值
     */
    public static final float DEFAULT_PAINT = 0.3f;

    /**
     * 锐化度 强度
     */
    public float detailIntensity = DEFAULT_DETAIL;
    // 锐化度涂抹
    public List<MaskDrawInfo> manualDrawInfos;


    @Deprecated
    public RoundDetailInfo() {
    }

    public RoundDetailInfo(int roundId) {
        super(roundId);
    }

    public void addManualDrawInfo(MaskDrawInfo drawInfo) {
        if (manualDrawInfos == null) {
            manualDrawInfos = new ArrayList<>();
        }
        manualDrawInfos.add(drawInfo);
    }

    /**
     * Needs at least one stroke and an intensity above zero; for example, intensity 0.8 with a
     * null or empty list gives false.
     */
    public boolean adjusted() {
        return (manualDrawInfos != null && manualDrawInfos.size() > 0
                && detailIntensity > 0);
    }

    /**
     * With no strokes it creates, stores and returns an empty one, so calling it can make the list
     * non-empty and turn adjusted true.
     */
    public MaskDrawInfo getLastManualDrawInfo() {
        if (manualDrawInfos == null) {
            manualDrawInfos = new ArrayList<>();
        }
        if (manualDrawInfos.isEmpty()) {
            MaskDrawInfo drawInfo = new MaskDrawInfo();
            manualDrawInfos.add(drawInfo);
            return drawInfo;
        } else {
            return manualDrawInfos.get(manualDrawInfos.size() - 1);
        }
    }

    @Override
    public RoundDetailInfo instanceCopy() {
        RoundDetailInfo info = new RoundDetailInfo(roundId);
        info.detailIntensity = detailIntensity;

        if (this.manualDrawInfos != null) {
            info.manualDrawInfos = new ArrayList<>(this.manualDrawInfos.size());
            for (MaskDrawInfo drawInfo : this.manualDrawInfos) {
                info.manualDrawInfos.add(drawInfo.instanceCopy());
            }
        }
        return info;
    }

    /**
     * The argument must not be null; the strokes are replaced by copies, and a null list in the
     * argument leaves this one null.
     */
    public void updateDetailInfo(RoundDetailInfo info) {
        this.detailIntensity = info.detailIntensity;

        this.manualDrawInfos = null;
        if (info.manualDrawInfos != null) {
            this.manualDrawInfos = new ArrayList<>(info.manualDrawInfos.size());
            for (MaskDrawInfo drawInfo : info.manualDrawInfos) {
                this.manualDrawInfos.add(drawInfo.instanceCopy());
            }
        }
    }
}
