/*
 * Plain data holder for a group: a type and name, one display name per language field, a minimum
 * RAM value and a flag marking a new pack, with no logic of its own.
 */
package com.weltetec.xt.bean;

public class BaseGroup {

    public String type;
    public String name;
    public String displayName;
    public String displayNameRu;
    public String displayNameBn;
    public String displayNameFr;
    public String displayNameIn;
    public String displayNameEs;
    public String displayNameDe;
    public String displayNamePt;
    public String displayNameJp;
    public String displayNameCn;
    public String displayNameUr;
    public String displayNameHi;
    public String displayNameAr;
    public String displayNameKo;
    public String displayNameTc;
    public String displayNameIt;
    public int minRam;
    public boolean newPack;

}
