package com.weltetec.xt.model.image;

/**
 * Base info of an individual effect that can be detect.
 * 可以使用人工智能检测的每个特效的信息基本数据结构。
 */
public abstract class BaseAutoInfo {
    // person index.
    public int targetIndex;

    // Returns a deep copy object of this object. 返回当前类型的一个实例的深拷贝对象
    public abstract <T> T instanceCopy();
}
