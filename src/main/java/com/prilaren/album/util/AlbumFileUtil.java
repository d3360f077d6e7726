package com.prilaren.album.util;

import android.content.Context;
import android.media.MediaScannerConnection;

public class AlbumFileUtil {

    /**
     * Has the media scanner add the file to the media store; onScanned runs on the scanner's thread
     * once it is done.
     */
    public static void scanPath(Context context, String path, Runnable onScanned) {
        MediaScannerConnection.scanFile(context, new String[]{path}, null, (p, uri) -> {
            if (onScanned != null) onScanned.run();
        });
    }
}
