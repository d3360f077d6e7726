/*
 * Edit-history step that carries one relight round's info and passes 39 to the EditStep
 * constructor.
 */
package com.weltetec.xt.model.image.relight;

import com.weltetec.xt.model.EditStep;

public class RelightStep extends EditStep {
    public final RoundRelightInfo relightInfo;

    public RelightStep(RoundRelightInfo relightInfo) {
        super(39);
        this.relightInfo = relightInfo;
    }
}
