/*
 * Groups a named, numbered list of split-tone presets; the two-argument constructor leaves id at
 * 0.
 */
package com.weltetec.xt.bean.splitTone;

import java.util.List;

public class SplitToneGroup {
    public int id;
    public String name;
    public List<SplitToneBean> splitToneBeans;

    public SplitToneGroup(){}

    public SplitToneGroup(String name,List<SplitToneBean> splitToneBeans){
        this.name = name;
        this.splitToneBeans = splitToneBeans;
    }
}
