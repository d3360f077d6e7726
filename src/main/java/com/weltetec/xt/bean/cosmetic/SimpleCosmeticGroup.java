/*
 * Cosmetic group holding makeup groups and bare makeup bean ids instead of a direct bean list.
 */
package com.weltetec.xt.bean.cosmetic;

import java.util.List;

public class SimpleCosmeticGroup {
    public int id;
    public String name;
    public String color;
    public int pro;
    public List<MakeupGroup> makeupGroups;
    public List<Integer> makeupBeanIds;
}
