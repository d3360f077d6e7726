/*
 * Data holder for a cosmetic group, holding its makeup beans and nested subgroups of the same
 * type.
 */
package com.weltetec.xt.bean.cosmetic;

import java.util.List;

public class CosmeticGroup {
    public int id;
    public String name;
    public String color;
    public int pro;
    public List<MakeupBean> makeupBeans;
    public List<CosmeticGroup> subGroups;
}
