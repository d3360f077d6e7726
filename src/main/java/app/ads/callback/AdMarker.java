package app.ads.callback;

/**
 * Marker interface with no methods. Implementing it only tags a type.
 */
public interface AdMarker {
}
