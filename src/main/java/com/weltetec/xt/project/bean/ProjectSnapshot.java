package com.weltetec.xt.project.bean;

import com.weltetec.xt.bean.BaseEditMedia;
import com.weltetec.xt.bean.EditLog;

/**
 * The project saved while editing (project.json), offered again from the home screen.
 */
public class ProjectSnapshot {
    public int version;
    public int appVersion;
    public StepStackerSnapshot stepStacker;
    public BaseEditMedia editMedia;
    public EditLog editLog;
    public DetectInfoSnapshot detectInfo;

    /**
     * A snapshot without its steps or its media cannot be reopened.
     */
    public boolean invalid() {
        return stepStacker == null || stepStacker.stepList == null || editMedia == null;
    }
}
