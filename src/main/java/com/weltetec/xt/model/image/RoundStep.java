/*
 * Represents one edit step that ties a step mode, passed to EditStep, to the round it changed and
 * to the image it applies to, given as path, width and height. The hasTemplate flag is false
 * unless the four-argument constructor sets it. The static and instance helpers recast steps and
 * rounds to a chosen info type without any runtime check of the type argument.
 */
package com.weltetec.xt.model.image;

import com.weltetec.xt.model.EditStep;

public class RoundStep<T extends RoundBaseInfo> extends EditStep {

    public EditRound<T> round;
    public RoundImage roundImage;
    public boolean hasTemplate;

    @Deprecated
    public RoundStep() {
    }

    public RoundStep(int stepMode, EditRound<T> round, RoundImage roundImage) {
        super(stepMode);
        this.round = round;
        this.roundImage = roundImage;
    }

    public RoundStep(int stepMode, EditRound<T> round, RoundImage roundImage, boolean hasTemplate) {
        super(stepMode);
        this.round = round;
        this.roundImage = roundImage;
        this.hasTemplate = hasTemplate;
    }

    /**
     * The method's own T hides the class's T. Because of erasure the cast is not checked, so a
     * wrong type only fails when an element is later used as that type.
     */
    @SuppressWarnings("unchecked")
    public <T extends RoundBaseInfo> EditRound<T> castEditRound() {
        return (EditRound<T>) round;
    }

    @SuppressWarnings("unchecked")
    public static <T extends RoundBaseInfo> RoundStep<T> convertFrom(EditStep other) {
        return (RoundStep<T>) other;
    }

    public static class RoundImage {
        public String path;
        public int width;
        public int height;

        @Deprecated
        public RoundImage() {
        }

        public RoundImage(String path, int width, int height) {
            this.path = path;
            this.width = width;
            this.height = height;
        }

        /**
         * Copies the three fields, so the new object does not share the other's values; the
         * argument must not be null.
         */
        public RoundImage(RoundImage other) {
            this.path = other.path;
            this.width = other.width;
            this.height = other.height;
        }
    }
}
