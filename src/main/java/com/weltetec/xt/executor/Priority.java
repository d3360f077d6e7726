/*
 * Four levels declared lowest to highest, so ordinal order rises with priority.
 */
package com.weltetec.xt.executor;

public enum Priority {
    LOW,
    MEDIUM,
    HIGH,
    IMMEDIATE
}
