/*
 * Wraps a list of per-person stereo entries and hands out copies of that list.
 */
package com.weltetec.xt.bean.cosmetic;

import com.weltetec.xt.model.image.RoundStereoInfo;

import java.util.ArrayList;
import java.util.List;

public class MakeupStereoBean {

    public List<RoundStereoInfo.PersonStereo> personStereos;

    /**
     * Returns a new list on each call, empty when the field is null; the entries are shared, so
     * changes to them reach this bean.
     */
    public List<RoundStereoInfo.PersonStereo> getPersonStereos() {
        return personStereos == null ? new ArrayList<>() : new ArrayList<>(personStereos);
    }

    /**
     * Deep copy that drops null entries and turns a null list into an empty one.
     */
    public MakeupStereoBean instanceCopy(){
        MakeupStereoBean stereo = new MakeupStereoBean();
        List<RoundStereoInfo.PersonStereo> stereos = new ArrayList<>();
        if (personStereos != null) {
            for (RoundStereoInfo.PersonStereo personStereo : personStereos) {
                if (personStereo == null) {
                    continue;
                }
                stereos.add(personStereo.instanceCopy());
            }
        }
        stereo.personStereos = stereos;
        return stereo;
    }

}
