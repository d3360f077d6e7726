/*
 * Groups the relight mode constants, preset and manual, used to tag int fields.
 */
package com.weltetec.xt.model.video.relight;

public class Relight {

    public @interface Type {
        //预设
        int PRESET = 0;
        //手动调节
        int MANUAL = 1;
    }

}
