/*
 * Keeps decoded bitmaps for lists of image paths around a current position, loading and freeing
 * them on one background thread. Callers enqueue a LoadRequest holding an id, a path list and a
 * center index. The worker takes requests in order, decodes the paths inside a small circular
 * window around the index, and drops the caller's ownership of every other path. Bitmaps are
 * shared through a path-keyed map of CachedBitmap entries that record which ids hold them, and
 * callers read them with getEntry; the map and the queue each have their own lock.
 */
package app.texture.cache;

import android.graphics.Bitmap;

import com.prilaren.utils.EncryptShaderUtil;

import app.util.ThreadUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BitmapLoader implements Runnable{

    /**
     * Created and started by getInstance on first use.
     */
    public static BitmapLoader instance;

    public boolean running;

    public final Map<String, CachedBitmap> bitmapsByPath;

    public final List<LoadRequest> pending;

    public BitmapLoader(){
        running = false;
        bitmapsByPath = new HashMap<>();
        pending = new ArrayList<>();
    }

    public static BitmapLoader getInstance(){
        if (null == instance) {
            synchronized (BitmapLoader.class) {
                if (null == instance) {
                    instance = new BitmapLoader();
                    instance.start();
                }
            }
        }
        return instance;
    }

    public CachedBitmap getEntry(String path){
        if (path == null) {
            return null;
        }
        synchronized (bitmapsByPath) {
            return bitmapsByPath.get(path);
        }
    }

    public void loadBitmap(int id, String path, int width, int height){
        CachedBitmap bitmap;

        synchronized (bitmapsByPath) {
            bitmap = bitmapsByPath.get(path);

            if (bitmap != null){
                synchronized (bitmap){
                    bitmap.addOwner(id);
                }
                return;
            }
        }

        // A positive width times height selects a decode sampled to that size. A zero dimension,
        // the default from the three-argument LoadRequest constructor, loads the full image.
        final boolean needSample = width * height > 0;

        Bitmap b = null;
        try {
            // Decoding runs outside the map lock, so getEntry is not blocked during file reads;
            // out of memory leaves b null and nothing is cached.
            b = needSample
                    ? EncryptShaderUtil.instance.getSampleImageFromFullPath(path, width, height)
                    : EncryptShaderUtil.instance.getImageFromFullPath(path);
        } catch (OutOfMemoryError er) {
            er.printStackTrace();
            System.gc();
        }

        if (b != null){
            bitmap = CachedBitmap.obtain(b);
            bitmap.addOwner(id);
            bitmap.path = path;

            synchronized (bitmapsByPath){
                bitmapsByPath.put(path, bitmap);
            }
        }
    }

    /**
     * Drops one id's ownership. If that was the last owner, CachedBitmap has recycled and nulled
     * the bitmap, so the entry leaves the map.
     */
    public void unloadBitmap(int id, String path){
        CachedBitmap bitmap;
        synchronized (bitmapsByPath) {
            bitmap = bitmapsByPath.get(path);

            if (bitmap == null){
                return;
            }

            synchronized (bitmap){
                bitmap.removeOwner(id);

                if (bitmap.getBitmap() == null){
                    bitmapsByPath.remove(path);
                }
            }
        }
    }

    /**
     * Unlike unloadBitmap, this removes each found entry from the map even when other ids still
     * own it.
     */
    public void releaseBitmaps(Integer id, List<String> paths){
        if (paths == null || paths.size() == 0){
            return;
        }
        CachedBitmap bitmap;
        synchronized (bitmapsByPath) {
            for (String path : paths) {
                bitmap = bitmapsByPath.get(path);
                if (bitmap != null){
                    bitmapsByPath.remove(path);
                    bitmap.removeOwner(id);
                }
            }
        }
    }

    /**
     * A request whose id is already pending is updated in place instead of being queued again, so
     * a caller that moves quickly leaves only its latest index. A new id is appended and wakes the
     * worker.
     */
    public void enqueue(LoadRequest request){
        synchronized (pending){
            for (LoadRequest item : pending){
                if (item.id == request.id){
                    synchronized (item) {
                        item.copyFrom(request);
                    }
                    return;
                }
            }
            pending.add(request);
            pending.notify();
        }
    }

    public final void start(){
        if (running){
            return;
        }
        running = true;
        ThreadUtils.execute(this);
    }

    @Override
    public void run() {
        LoadRequest request;
        while(running){
            synchronized (pending){
                // Waits only while the queue is empty; an interrupt is printed and the loop goes
                // on.
                if (pending.size() == 0){
                    try {
                        pending.wait();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
            // Drains the queue until it is empty, then returns to the wait above.
            while (running){
                request = null;
                synchronized (pending){
                    request = pending.size() > 0 ? pending.get(0) : null;

                    if (request != null){
                        pending.remove(0);
                    }
                }
                if (request == null){
                    break;
                }
                List<String> items = request.paths;
                if (items == null || items.isEmpty()){
                    continue;
                }

                int c;
                int s;
                int e;

                synchronized (request){
                    c = request.index;
                }
                int size = items.size();
                // keep the circular range from one before to two after the center loaded
                s = (c - 1 + size) % size;
                e = (c + 2) % size;
                int i = 0;
                for (String path : items){
                    // Example: with 10 paths, index 0 gives s 9 and e 2, a wrapped window that
                    // loads 9, 0, 1 and 2. Index 5 gives s 4 and e 7, which loads 4 through 7.
                    // Lists of four or fewer paths load every path.
                    if ((s < e && i >= s && i <= e) || (s >= e && (i >= s || i <= e))) {
                        loadBitmap(request.id, path, request.width, request.height);
                    } else {
                        unloadBitmap(request.id, path);
                    }
                    i++;
                }
            }
        }
    }
}
