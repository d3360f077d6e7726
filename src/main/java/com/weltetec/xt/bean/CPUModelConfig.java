/*
 * Holds two lists of model strings from JSON, one under highList and one under mediumList.
 */
package com.weltetec.xt.bean;

import java.util.List;

/**
 * "highList":[]
 * "mediumList":[]
 */
public class CPUModelConfig {
    public List<String> highList;
    public List<String> mediumList;
}
