/*
 * Abstract base storing the round id and requiring subclasses to provide a copy.
 */
package com.weltetec.xt.model.image;

public abstract class RoundBaseInfo {
    public int roundId;

    public RoundBaseInfo(int roundId) {
        this.roundId = roundId;
    }

    @Deprecated
    public RoundBaseInfo() { }

    public abstract <T> T instanceCopy();
}
