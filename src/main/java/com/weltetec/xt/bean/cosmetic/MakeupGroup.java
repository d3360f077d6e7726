/*
 * Named group of makeup beans with localized display text.
 */
package com.weltetec.xt.bean.cosmetic;

import com.weltetec.xt.bean.LocalizedText;

import java.util.List;

public class MakeupGroup {
    public String name;
    public LocalizedText displayName;
    public List<MakeupBean> simpleMakeupBeans;
}
