/*
 * Plain holder for two string lists, classes and keywords, with no behavior.
 */
package com.weltetec.xt.bean;

import java.util.List;

public class IgnoreBug {
    public List<String> classes;
    public List<String> keywords;
}
