/*
 * Builds the split-tone presets as two groups: shadows with id 1 and highlights with id 2, each
 * holding six beans. Group names come from the app's string resources through App.appContext, so
 * that context has to be available before getSplitToneGroups runs. Each call creates new lists and
 * new beans, so a caller can change them without affecting later calls.
 */
package com.weltetec.xt.bean.splitTone;

import com.cherisher.face.beauty.editor.R;
import com.weltetec.xt.App;

import java.util.ArrayList;
import java.util.List;

public class SplitToneConfig {
    /**
     * Matches the two groups that getSplitToneGroups adds.
     */
    public static final int SPLIT_TONE_GROUP_COUNT = 2;
    public static final int GROUP_SHADER_ID = 1;
    public static final int GROUP_HIGHLIGHT_ID = 2;

    /**
     * Highlight presets use ids 1 to 6, and each starts at the bean's default intensity of 0.50.
     */
    private static List<SplitToneBean> getHighlightSplitToneBeans(){
        List<SplitToneBean> highlightSplitToneBeans = new ArrayList<>();
        highlightSplitToneBeans.add(new SplitToneBean(1, 0xFFFFB177, "Red",0.810000002384185F, 0XFFFFFFFF, 0XFFEB0A17, 0XFFEB0A17));
        highlightSplitToneBeans.add(new SplitToneBean(2, 0XFFFFCB82, "Orange",1F, 0XFFFFFFFF, 0XFFFF8400, 0XFFEB830A));
        highlightSplitToneBeans.add(new SplitToneBean(3, 0XFFFFC000, "Yellow",0.400000005960464F, 0XFFFFFFFF, 0XFFFFD800, 0XFFF3EB1A));
        highlightSplitToneBeans.add(new SplitToneBean(4, 0X007FFF7F, "Green",1F, 0XFFFFFFFF, 0XFF82D92D, 0XFF41FF22));
        highlightSplitToneBeans.add(new SplitToneBean(5, 0XFF00C4FF, "Blue",0.25F, 0XFFFFFFFF, 0XFF4561EC, 0XFF3998F0));
        highlightSplitToneBeans.add(new SplitToneBean(6, 0XFFCC32E8, "Purple",0.41F, 0XFFFFFFFF, 0XFF9F32E5, 0XFFAB39F0));
        return highlightSplitToneBeans;
    }

    /**
     * Shadow presets use ids 7 to 12, so ids stay distinct across both groups. Their gradient end
     * and display colors repeat those of the highlight preset with the same name, and every start
     * color is white.
     */
    private static List<SplitToneBean> getShadowSplitToneBeans(){
        List<SplitToneBean> shadowSplitToneBeans = new ArrayList<>();
        shadowSplitToneBeans.add(new SplitToneBean(7, 0XFFFF4D51, "Red",0.25F, 0XFFFFFFFF, 0XFFEB0A17, 0XFFEB0A17));
        shadowSplitToneBeans.add(new SplitToneBean(8, 0XFFFFB177, "Orange", 0.21F,0XFFFFFFFF,0xFFFF8400,0XFFEB830A));
        shadowSplitToneBeans.add(new SplitToneBean(9, 0XFFFFC000, "Yellow", 0.25F,0XFFFFFFFF,0XFFFFD800,0XFFF3EB1A));
        shadowSplitToneBeans.add(new SplitToneBean(10, 0XFF7FFF7F, "Green", 0.26F,0XFFFFFFFF,0XFF82D92D,0XFF41FF22));
        shadowSplitToneBeans.add(new SplitToneBean(11, 0xFF001EFF, "Blue", 0.400000005960464F,0XFFFFFFFF,0XFF4561EC,0XFF3998F0));
        shadowSplitToneBeans.add(new SplitToneBean(12, 0XFF973F8B, "Purple", 0.400000005960464F,0XFFFFFFFF,0XFF9F32E5,0XFFAB39F0));
        return shadowSplitToneBeans;
    }

    /**
     * The list order is fixed, with shadow at index 0 and highlight at index 1.
     */
    public static List<SplitToneGroup> getSplitToneGroups(){
        List<SplitToneGroup> groups = new ArrayList<>();

        SplitToneGroup shaderGroup = new SplitToneGroup();
        shaderGroup.id = GROUP_SHADER_ID;
        shaderGroup.name = App.appContext.getString(R.string.menu_split_tone_shadow);
        shaderGroup.splitToneBeans = getShadowSplitToneBeans();
        groups.add(shaderGroup);

        SplitToneGroup highlightGroup = new SplitToneGroup();
        highlightGroup.id = GROUP_HIGHLIGHT_ID;
        highlightGroup.name = App.appContext.getString(R.string.menu_split_tone_highlight);
        highlightGroup.splitToneBeans = getHighlightSplitToneBeans();
        groups.add(highlightGroup);

        return groups;
    }
}
