/*
 * A lazily created, process-wide cache that maps material paths to typefaces, so each font file is
 * loaded once and then reused.
 */
package app.watermark.text;

import android.graphics.Typeface;

import app.config.EffectConfigUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class TypefaceCache {
    public static volatile TypefaceCache instance;

    public static TypefaceCache getInstance() {
        // Double-checked locking; volatile makes the fully built instance visible to other threads
        // before they skip the lock.
        if (instance == null) {
            synchronized (TypefaceCache.class) {
                if (instance == null) {
                    instance = new TypefaceCache();
                }
            }
        }
        return instance;
    }

    public final Map<String, Typeface> typefaces = new HashMap<>();

    public Typeface getTypeface(String path) {
        // Whatever createFromFile returns for a path is stored, so later calls for that path never
        // reload it.
        if (!typefaces.containsKey(path)) {
            typefaces.put(path, Typeface.createFromFile(getFile(path)));
        }
        return typefaces.get(path);
    }

    public File getFile(String path) {
        return EffectConfigUtils.getMaterialFile(path);
    }

    public TypefaceCache() {
    }
}
