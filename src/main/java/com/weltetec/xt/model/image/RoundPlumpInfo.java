/*
 * Records per-person plumping strengths for one round. Each entry holds seven facial intensities,
 * an auto flag and a target index. Entries are added, found by target index, replaced from a list
 * or copied field by field. updatePersonPlumpList and instanceCopy store new entries, but
 * addPersonPlump keeps the object it is given.
 */
package com.weltetec.xt.model.image;

import app.util.GeometryUtil;

import java.util.ArrayList;
import java.util.List;

public class RoundPlumpInfo extends RoundBaseInfo {

    /**
     * Final, so it is cleared and refilled rather than replaced; starts with room for three.
     */
    public final List<PersonPlump> personPlumpList = new ArrayList<>(3);

    public RoundPlumpInfo() {
    }

    /**
     * Null entries are dropped, which lets the lookup and copy loops read every element without a
     * null check.
     */
    public void addPersonPlump(PersonPlump plump) {
        if (plump != null) {
            personPlumpList.add(plump);
        }
    }

    /**
     * Returns the first entry with a matching targetIndex, or null when none matches.
     */
    public PersonPlump findPersonPlump(int targetIndex) {
        for (PersonPlump plump : personPlumpList) {
            if (plump.targetIndex == targetIndex) {
                return plump;
            }
        }
        return null;
    }

    /**
     * A new list of the same entry objects, so changing its size does not affect this round.
     */
    public List<PersonPlump> getPersonPlumpList() {
        return new ArrayList<>(personPlumpList);
    }

    public boolean isEmpty() {
        return personPlumpList.isEmpty();
    }

    /**
     * A null list keeps the current entries, while an empty list clears them. Each entry is
     * copied.
     */
    public void updatePersonPlumpList(List<PersonPlump> aPersonPlumpList) {
        if (aPersonPlumpList == null) {
            return;
        }
        personPlumpList.clear();
        for (PersonPlump p : aPersonPlumpList) {
            personPlumpList.add(p.instanceCopy());
        }
    }

    @Override
    public RoundPlumpInfo instanceCopy() {
        RoundPlumpInfo copy = new RoundPlumpInfo(roundId);
        for (PersonPlump plump : this.personPlumpList) {
            copy.personPlumpList.add(plump.instanceCopy());
        }
        return copy;
    }

    public RoundPlumpInfo(int roundId) {
        super(roundId);
    }

    public static class PersonPlump extends BaseAutoInfo {
        public float cheekIntensity;
        public float eyebagsIntensity;
        public float nasolabialIntensity;
        public float foreheadIntensity;
        public float cornerIntensity;   //嘴角
        public float chinIntensity;   //下巴
        public float noseIntensity;   //鼻子
        public boolean useAuto;

        public PersonPlump() {
        }

        /**
         * True when any of the seven intensities differs from zero according to
         * GeometryUtil.isNotEqual. useAuto and targetIndex are not considered.
         */
        public boolean isAdjust() {
            return GeometryUtil.isNotEqual(cheekIntensity, 0f) || GeometryUtil.isNotEqual(eyebagsIntensity, 0f)
                    || GeometryUtil.isNotEqual(nasolabialIntensity, 0f)
                    || GeometryUtil.isNotEqual(foreheadIntensity, 0f)
                    || GeometryUtil.isNotEqual(cornerIntensity, 0f)
                    || GeometryUtil.isNotEqual(chinIntensity, 0f)
                    || GeometryUtil.isNotEqual(noseIntensity, 0f);

        }

        /**
         * Zeroes each intensity that exactly equals the matching one in plump and leaves the rest;
         * plump must not be null. For example, with cheek 0.4 and chin 0.2 here, and cheek 0.4 and
         * chin 0.5 in plump, cheek becomes 0 and chin stays 0.2. Float.compare treats 0.0 and -0.0
         * as different.
         */
        public void setIntensitiesIfEquals(PersonPlump plump){
            if(Float.compare(nasolabialIntensity,plump.nasolabialIntensity) == 0){
                nasolabialIntensity = 0f;
            }
            if(Float.compare(eyebagsIntensity,plump.eyebagsIntensity) == 0){
                eyebagsIntensity = 0f;
            }
            if(Float.compare(cheekIntensity,plump.cheekIntensity) == 0){
                cheekIntensity = 0f;
            }
            if(Float.compare(foreheadIntensity,plump.foreheadIntensity) == 0){
                foreheadIntensity = 0f;
            }
            if(Float.compare(chinIntensity,plump.chinIntensity) == 0){
                chinIntensity = 0f;
            }
            if(Float.compare(cornerIntensity,plump.cornerIntensity) == 0){
                cornerIntensity = 0f;
            }
            if(Float.compare(noseIntensity, plump.noseIntensity) == 0){
                noseIntensity = 0f;
            }
        }

        /**
         * Copies the seven intensities and useAuto but not targetIndex, so this entry stays tied
         * to its own target. A null argument changes nothing.
         */
        public void updatePersonPlump(PersonPlump plump){
            if (plump == null){
                return;
            }
            cheekIntensity = plump.cheekIntensity;
            eyebagsIntensity = plump.eyebagsIntensity;
            nasolabialIntensity = plump.nasolabialIntensity;
            foreheadIntensity = plump.foreheadIntensity;
            cornerIntensity = plump.cornerIntensity;
            chinIntensity = plump.chinIntensity;
            noseIntensity = plump.noseIntensity;
            useAuto = plump.useAuto;
        }

        @Override
        public PersonPlump instanceCopy() {
            PersonPlump copy = new PersonPlump();
            // Unlike updatePersonPlump, the copy also takes over targetIndex.
            copy.targetIndex = targetIndex;
            copy.cheekIntensity = cheekIntensity;
            copy.eyebagsIntensity = eyebagsIntensity;
            copy.nasolabialIntensity = nasolabialIntensity;
            copy.foreheadIntensity = foreheadIntensity;
            copy.cornerIntensity = cornerIntensity;
            copy.chinIntensity = chinIntensity;
            copy.noseIntensity = noseIntensity;
            copy.useAuto = useAuto;
            return copy;
        }
    }
}
