/*
 * Holds an integer rectangle used as a filter's drawing bounds; the ratio constructor scales all
 * four fields and truncates toward zero, so 101 at ratio 0.5 becomes 50.
 */
package app.gl.effect2;

public class Bounds {

    public int x;
    public int y;
    public int width;
    public int height;

    public Bounds(){

    }

    public Bounds(int w, int h){
        this(w, h, w, h);
    }

    public Bounds(int x, int y, int width, int height){
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public Bounds(Bounds bounds, float ratio){
        x = (int)(bounds.x * ratio);
        y = (int)(bounds.y * ratio);
        width = (int)(bounds.width * ratio);
        height = (int)(bounds.height * ratio);
    }
}
