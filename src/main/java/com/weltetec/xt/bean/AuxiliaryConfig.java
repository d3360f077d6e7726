/*
 * Holds an auxiliary-menu config from JSON: a resource path, the version range it applies to, and
 * its menu entries.
 */
package com.weltetec.xt.bean;

import java.util.List;

public class AuxiliaryConfig {
    public String resourcePath;

    public int minEffectApkVersion;
    public int maxEffectApkVersion;

    public List<AuxiliaryMenuBean> auxiliaryBeans;
}
