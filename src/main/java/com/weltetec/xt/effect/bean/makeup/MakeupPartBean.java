/*
 * Models one makeup item for Jackson, identified by its type and id together. Items of type LOOKS
 * load their child parts on demand through MakeupPaths and cache them. An item with a non-empty
 * collectionBeans list acts as a collection that is searched and indexed by equality.
 */
package com.weltetec.xt.effect.bean.makeup;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import app.util.FileUtils;
import app.billing.MakeupPaths;

import java.util.List;
import java.util.Objects;

/**
 * Jackson writes these properties first, in this order; the helper getters below carry JsonIgnore
 * so they do not appear as properties.
 */
@JsonPropertyOrder(value = {"pro", "condition", "id", "name", "file", "thumb", "version", "defParams", "collectionBeans"})
public class MakeupPartBean {

    public static final String NONE_ID = "None";

    public int pro;
    public int type; //详情可参考MakeupPartType, 0 代表 looks,在必要时会解析looks中的子Bean
    public boolean looksChildPart;
    public String id; //唯一id,类型+id组成唯一标识
    public String name;
    public String fileDir;
    public String file;
    public int version;
    public String condition;

    private List<MakeupPartBean> childBeans;//looks类别下的子类

    public List<MakeupPartBean> collectionBeans;

    public MakeupPartBean() {
    }

    public MakeupPartBean(String id) {
        this.id = id;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        MakeupPartBean that = (MakeupPartBean) o;
        // Only type and id count, so beans with different names or files but the same type and id
        // are equal; hashCode uses the same pair.
        return type == that.type && Objects.equals(id, that.id);
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, id);
    }

    @JsonIgnore
    public String getFileName() {
        return this.file;
    }

    @JsonIgnore
    public String getFileNameNoEx() {
        if (file != null) {
            return FileUtils.getNameWithoutExtension(file);
        }

        return "";
    }

    @JsonIgnore
    public boolean isNone() {
        // The constant is on the left, so a null id gives false.
        return MakeupPartBean.NONE_ID.equals(this.id);
    }

    @JsonIgnore
    public boolean isLooks() {
        return this.type == MakeupPartType.LOOKS;
    }

    @JsonIgnore
    public boolean isProPro() {
        return this.pro == 1;
    }

    @JsonIgnore
    public boolean isCollection() {
        return this.collectionBeans != null && !this.collectionBeans.isEmpty();
    }

    //以下是加载子妆效的一些方法
    public List<MakeupPartBean> parseChildBeans() {
        // The result is cached after the first non-null load, and only LOOKS items load children;
        // other types get null. Both overloads share this cache, so whichever runs first decides
        // the list and a later id argument is ignored.
        if (this.childBeans == null && this.type == MakeupPartType.LOOKS) {
            this.childBeans = MakeupPaths.listChildParts(this);
        }
        return this.childBeans;
    }

    @JsonIgnore
    public List<MakeupPartBean> parseChildBeans(String id) {
        if (this.childBeans == null && this.type == MakeupPartType.LOOKS) {
            this.childBeans = MakeupPaths.listChildPartsIn(this, id);
        }
        return this.childBeans;
    }

    public int findCollectionBean(MakeupPartBean bean) {
        // Returns -1 when there is no collection or no equal bean; matching is by type and id.
        if (!isCollection()) return -1;
        for (int i = 0; i < collectionBeans.size(); i++) {
            if (Objects.equals(collectionBeans.get(i), bean)) return i;
        }
        return -1;
    }

    public MakeupPartBean getCollectionBean(int position) {
        if (position >= 0 && position < collectionBeans.size())
            return collectionBeans.get(position);
        else return null;
    }
}
