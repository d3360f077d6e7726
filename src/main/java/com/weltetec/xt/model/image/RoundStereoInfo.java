/*
 * Holds, for one edit round, per-person intensity settings for six face parts, each PersonStereo
 * keyed by its targetIndex. Callers add entries, look them up by index, or swap the whole list
 * through updatePersonInfos, which stores copies instead of the passed objects. Each PersonStereo
 * keeps an overall oneKeyIntensity next to its six part intensities. setAllIntensity and
 * recoverToOneKey pull the parts back to that value, and isAdjustedOneKey reports whether any part
 * has drifted from it. instanceCopy at both levels builds fresh objects, so a copied round can be
 * edited without touching the original.
 */
package com.weltetec.xt.model.image;

import com.weltetec.xt.model.record.StereoEditRecord;

import app.util.GeometryUtil;

import java.util.ArrayList;
import java.util.List;

public class RoundStereoInfo extends RoundBaseInfo {

    public final List<PersonStereo> personInfos = new ArrayList<>(3);

    @Deprecated
    public RoundStereoInfo() {}

    public RoundStereoInfo(int roundId) {
        super(roundId);
    }

    public void addPersonInfo(PersonStereo personInfo) {
        personInfos.add(personInfo);
    }

    /**
     * Scans in list order and returns the first entry whose targetIndex matches, or null when none
     * does. If two entries share an index, the later one is never returned.
     */
    public PersonStereo findPersonInfos(int targetIndex) {
        for (PersonStereo personStereo : personInfos) {
            if (personStereo.targetIndex == targetIndex) {
                return personStereo;
            }
        }
        return null;
    }

    public List<PersonStereo> getPersonInfos() {
        // Returns a new list, so callers can add or remove entries without changing this round,
        // but the PersonStereo elements are the same objects.
        return new ArrayList<>(personInfos);
    }

    public boolean isEmpty() {
        return personInfos.isEmpty();
    }

    /**
     * A null argument leaves the current list untouched, while an empty list clears it. Each
     * element is stored through instanceCopy, so later changes to the caller's objects do not
     * reach this round.
     */
    public void updatePersonInfos(List<PersonStereo> personInfos) {
        if (personInfos == null) {
            return;
        }
        this.personInfos.clear();
        for (PersonStereo personInfo : personInfos) {
            this.personInfos.add(personInfo.instanceCopy());
        }
    }

    @Override
    public RoundStereoInfo instanceCopy() {
        RoundStereoInfo roundStereoInfo = new RoundStereoInfo(roundId);
        for (PersonStereo personStereo : personInfos) {
            roundStereoInfo.personInfos.add(personStereo.instanceCopy());
        }
        return roundStereoInfo;
    }

    public static class PersonStereo extends BaseAutoInfo {
        public StereoEditRecord record;

        public float oneKeyIntensity;
        // 眉毛
        public float browIntensity;
        // 脸颊
        public float cheekIntensity;
        // 额头
        public float foreheadIntensity;
        // 下颚
        public float jawIntensity;
        // 唇部
        public float mouthIntensity;
        // 鼻子
        public float noseIntensity;

        public boolean isAdjusted() {
            // True only when the six part values sum above zero, and oneKeyIntensity is not
            // counted. Opposite signs cancel: brow 0.3 with cheek -0.3 and the rest 0 sums to 0,
            // so the result is false.
            return browIntensity + cheekIntensity + foreheadIntensity + jawIntensity + mouthIntensity + noseIntensity > 0;
        }

        public boolean isAdjustedOneKey() {
            // Returns true as soon as any one part is not equal to oneKeyIntensity by
            // GeometryUtil.isEqual. When all six equal it, the result is false.
            float[] intensities = new float[]{browIntensity, cheekIntensity, foreheadIntensity, jawIntensity, mouthIntensity, noseIntensity};
            for (float intensity : intensities) {
                if (!GeometryUtil.isEqual(intensity, oneKeyIntensity)) {
                    return true;
                }
            }
            return false;
        }

        public void multi(float ratio) {
            // Scales the overall value along with every part, keeping their proportions: a ratio
            // of 0.5 turns oneKey 0.8 and brow 0.6 into 0.4 and 0.3.
            oneKeyIntensity *= ratio;
            browIntensity *= ratio;
            cheekIntensity *= ratio;
            foreheadIntensity *= ratio;
            jawIntensity *= ratio;
            mouthIntensity *= ratio;
            noseIntensity *= ratio;
        }

        public void recoverToOneKey() {
            // Writes oneKeyIntensity into every part; oneKeyIntensity itself is reassigned its own
            // value.
            setAllIntensity(oneKeyIntensity);
        }

        public void setAllIntensity(float intensity) {
            oneKeyIntensity = intensity;
            browIntensity = intensity;
            cheekIntensity = intensity;
            foreheadIntensity = intensity;
            jawIntensity = intensity;
            mouthIntensity = intensity;
            noseIntensity = intensity;
        }

        @Override
        public String toString() {
            return "PersonStereo{" +
                    "oneKeyIntensity=" + oneKeyIntensity +
                    ", browIntensity=" + browIntensity +
                    ", cheekIntensity=" + cheekIntensity +
                    ", foreheadIntensity=" + foreheadIntensity +
                    ", jawIntensity=" + jawIntensity +
                    ", mouthIntensity=" + mouthIntensity +
                    ", noseIntensity=" + noseIntensity +
                    '}';
        }

        @Override
        public PersonStereo instanceCopy() {
            PersonStereo personStereo = new PersonStereo();

            personStereo.targetIndex = targetIndex;
            personStereo.browIntensity = browIntensity;
            personStereo.cheekIntensity = cheekIntensity;
            personStereo.foreheadIntensity = foreheadIntensity;
            personStereo.jawIntensity = jawIntensity;
            personStereo.mouthIntensity = mouthIntensity;
            personStereo.noseIntensity = noseIntensity;
            personStereo.oneKeyIntensity = oneKeyIntensity;
            // record is assigned by reference, so the copy and the original point to the same
            // StereoEditRecord object.
            personStereo.record = record;

            return personStereo;
        }
    }
}
