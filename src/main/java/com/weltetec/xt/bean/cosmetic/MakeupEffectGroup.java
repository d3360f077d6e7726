/*
 * Wrapper holding only a list of makeup effect items.
 */
package com.weltetec.xt.bean.cosmetic;

import java.util.List;

public class MakeupEffectGroup {
    public List<MakeupEffectItem> effects;
}
