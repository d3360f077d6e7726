package com.weltetec.xt.project.bean;

import com.weltetec.xt.model.EditStep;

import java.util.List;

/**
 * The undo list of a StepStacker and its pointer.
 */
public class StepStackerSnapshot {
    public List<EditStep> stepList;
    public int listPointer;
}
