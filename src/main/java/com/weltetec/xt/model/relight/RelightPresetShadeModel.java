/*
 * Data holder with a single path field for a relight preset shade.
 */
package com.weltetec.xt.model.relight;

public class RelightPresetShadeModel {
    public String path;
}
