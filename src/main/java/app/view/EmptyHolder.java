/*
 * Declares no fields or methods, so its instances carry no state.
 */
package app.view;

public class EmptyHolder {
}
