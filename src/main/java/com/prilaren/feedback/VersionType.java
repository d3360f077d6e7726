package com.prilaren.feedback;

/**
 * 版本类型
 */
public enum VersionType {
    /**
     * 国际版
     */
    VERSION_GP,
    /**
     * 中国版
     */
    VERSION_CN
}
