package com.weltetec.xt.model.image;

/**
 * Base info of an individual effect in the same round.
 * 单次操作同一特效的基本信息。
 */
public abstract class BaseManualInfo {

    // Returns a deep copy object of this object. 返回当前类型的一个实例的深拷贝对象
    public abstract <T> T instanceCopy();
}
