/*
 * Wraps a bitmap with the set of ids that own it. When the last owner leaves, the bitmap is
 * recycled and the wrapper goes into a static pool, which obtain draws from before allocating a
 * new wrapper.
 */
package app.texture.cache;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class CachedBitmap {

    public Bitmap bitmap;

    public String path;

    public Set<Integer> owners = new HashSet<>();

    public static List<CachedBitmap> pool = new ArrayList<>();

    public CachedBitmap(){
    }

    public static CachedBitmap obtain(Bitmap bitmap){
        CachedBitmap cb = null;

        if (pool.size() > 0){
            cb = pool.get(pool.size() - 1);
            pool.remove(pool.size() - 1);
        }

        if (cb == null){
            cb = new CachedBitmap();
        }

        cb.bitmap = bitmap;
        return cb;
    }

    public Bitmap getBitmap(){
        return bitmap;
    }

    public void addOwner(Integer owner){
        owners.add(owner);
    }

    /**
     * The empty check also runs when the id was not present. The contains check keeps a wrapper
     * from entering the pool twice.
     */
    public void removeOwner(Integer owner){
        owners.remove(owner);

        if (owners.size() == 0){
            if (bitmap != null && !bitmap.isRecycled()){
                bitmap.recycle();
            }
            bitmap = null;

            if (!pool.contains(this)){
                pool.add(this);
            }
        }
    }
}
