/*
 * Describes one caller's window request to BitmapLoader: its id, its path list and center index,
 * and an optional sample size whose width and height stay 0 unless set directly.
 */
package app.texture.cache;

import java.util.List;

public class LoadRequest {

    // the unique id for caller
    public int id;

    // file paths
    public List<String> paths;

    // the center position
    public int index;

    public int width;

    public int height;

    public boolean active = true;

    public LoadRequest(){
    }

    public void copyFrom(LoadRequest request){
        this.id = request.id;
        this.paths = request.paths;
        this.index = request.index;
        this.active = request.active;
    }

    public LoadRequest(int id, List<String> paths, int index){
        this.id = id;
        this.paths = paths;
        this.index = index;
    }
}
