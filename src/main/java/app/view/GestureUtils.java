/*
 * Static hooks taking a TouchGestureListener with either a step type or coordinates; both method
 * bodies are empty.
 */
package app.view;

public final class GestureUtils {
    public static void applyStep(TouchGestureDetector.TouchGestureListener callback, int type){
    }
    public static void applyTransform(TouchGestureDetector.TouchGestureListener callback,float x, float y){
    }
}
