/*
 * Abstract edit-history step holding only its FuncType feature code.
 */
package com.weltetec.xt.model;

/**
 * 编辑历史中的一步操作
 */
abstract public class EditStep {
    public int editType;

    @Deprecated
    public EditStep() {
    }

    public EditStep(@FuncType.FuncEnum int editType) {
        this.editType = editType;
    }
}
