/*
 * Carries no fields, so an instance conveys information only through its type.
 */
package com.weltetec.xt.event;

public class VipChangeEvent {
}
