/*
 * An EditStep of a given type that carries the edit round it applies to and a person index.
 */
package com.weltetec.xt.model.image;

import com.weltetec.xt.model.EditStep;

public class FuncStep<T extends RoundBaseInfo> extends EditStep {
    public EditRound<T> round;
    public int person;

    public FuncStep(int type, EditRound<T> round, int person) {
        super(type);
        this.round = round;
        this.person = person;
    }
}
