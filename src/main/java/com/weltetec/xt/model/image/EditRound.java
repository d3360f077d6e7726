/*
 * Couples a round id with that round's edit data. instanceCopy keeps the id and deep-copies
 * editInfo through its own instanceCopy, so editInfo must be set first.
 */
package com.weltetec.xt.model.image;

/**
 * Basic information of each round editing.
 * 在编辑界面时, 每一轮次编辑的基本数据结构。
 */
public class EditRound<T extends RoundBaseInfo> {
    public T editInfo;
    public int id;

    @Deprecated
    public EditRound() {
    }

    public EditRound(int id) {
        this.id = id;
    }

    /**
     * 返回当前类型的一个实例的深拷贝对象
     */
    public EditRound<T> instanceCopy() {
        EditRound<T> editRound = new EditRound<>(id);
        editRound.editInfo = editInfo.instanceCopy();
        return editRound;
    }

}
