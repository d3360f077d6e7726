/*
 * Declares a public class with no fields, methods or explicit constructor.
 */
package app.texture.cache;

public class EmptyMarker {
}
