/*
 * Loads image and video entries from the MediaStore files table in one blocking pass and groups
 * them into folders. loadSyn hands the MediaType to doLoad, which picks a SQL selection, runs the
 * query and passes the cursor to doLoadMedias. doLoadMedias turns each row into an AlbumMedia,
 * files it under a folder via getImageFolder, and sorts it into the video or image list and the
 * all list. It sorts the folders by size at the end. The folder id counter is instance state, so
 * ids keep rising across loads on the same loader. loadMediaByUri is a separate single-row lookup
 * that applies no filtering.
 */
package com.prilaren.album.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.prilaren.album.bean.AlbumMedia;
import com.prilaren.album.bean.MediaFolder;
import com.prilaren.album.bean.MediaType;
import com.prilaren.album.bean.MediasBundle;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AlbumMediaLoader {
    /**
     * These fragments are appended directly after the MIME_TYPE column name to build the
     * selections below.
     */
    private static final String NOT_GIF = "!='image/gif'";
    private static final String GIF = "='image/gif'";

    /**
     * Newest modification first; the row id breaks ties so the order is stable for files with
     * equal timestamps.
     */
    public static final String ORDER_BY = MediaStore.Files.FileColumns.DATE_MODIFIED + " DESC, " + MediaStore.Files.FileColumns._ID + " DESC";
    /**
     * The external files table holds both images and videos. It is also the base for each row's
     * content URI.
     */
    private static final Uri QUERY_URI = MediaStore.Files.getContentUri("external");
    /**
     * Columns are read by position (0 id, 1 path, 2 MIME type, 3 width, 4 height, 5 duration, 6
     * orientation), so reordering this array changes what every read returns.
     */
    private static final String[] PROJECTION = new String[]{
            MediaStore.MediaColumns._ID,
            MediaStore.MediaColumns.DATA,
            MediaStore.MediaColumns.MIME_TYPE,
            MediaStore.MediaColumns.WIDTH,
            MediaStore.MediaColumns.HEIGHT,
            MediaStore.MediaColumns.DURATION,
            MediaStore.MediaColumns.ORIENTATION,
            MediaStore.MediaColumns.DATE_MODIFIED,
    };
    /**
     * Non-GIF images or any video. SIZE>0 drops zero-byte entries.
     */
    private static final String SELECT_IMAGE_VIDEO = "((" + MediaStore.Files.FileColumns.MEDIA_TYPE + "=" + MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE + " AND " + MediaStore.MediaColumns.MIME_TYPE + "!='image/gif') OR " + MediaStore.Files.FileColumns.MEDIA_TYPE + "=" + MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO + ") AND " + MediaStore.MediaColumns.SIZE + ">0";
    /**
     * Images only, with GIFs excluded.
     */
    private static final String SELECTION_IMAGE = MediaStore.Files.FileColumns.MEDIA_TYPE + "=" + MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE + " AND " + MediaStore.MediaColumns.MIME_TYPE + NOT_GIF + " AND " + MediaStore.MediaColumns.SIZE + ">0";
    /**
     * Matches mp4 videos together with GIF images, so GIFs are loaded under the video type.
     */
    private static final String SELECT_VIDEO = "((" + MediaStore.Files.FileColumns.MEDIA_TYPE + "=" + MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO + " AND " + MediaStore.MediaColumns.MIME_TYPE + "='video/mp4')" + " OR " + "(" + MediaStore.Files.FileColumns.MEDIA_TYPE + "=" + MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE + " AND " + MediaStore.MediaColumns.MIME_TYPE + GIF + ")) AND " + MediaStore.MediaColumns.SIZE + ">0";
    /**
     * Holds the last id handed out. It is never reset, so ids continue from the previous load on
     * this instance.
     */
    private int folderId = 0;
    private String allFolderName = "All";
    private String allVideoFolderName = "All Videos";
    private String allImageFolderName = "All Videos";

    /**
     * An unknown MediaType returns an empty bundle without querying. Any exception from the query
     * or the load also yields an empty bundle.
     */
    private MediasBundle doLoad(Context context, MediaType mediaType) {
        Cursor cursor = null;
        String selection;
        if (mediaType == MediaType.ALL) {
            selection = SELECT_IMAGE_VIDEO;
        } else if (mediaType == MediaType.IMAGE) {
            selection = SELECTION_IMAGE;
        } else if (mediaType == MediaType.VIDEO) {
            selection = SELECT_VIDEO;
        } else {
            return new MediasBundle();
        }
        try {
            ContentResolver contentResolver = context.getContentResolver();
            // The query may return null; doLoadMedias turns that into an empty bundle.
            cursor = contentResolver.query(QUERY_URI, PROJECTION, selection, null, ORDER_BY);
            return doLoadMedias(context, cursor);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The finally block runs after doLoadMedias has returned, so the cursor stays open for
            // the whole walk and is then closed on both the success and failure paths.
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return new MediasBundle();
    }

    /**
     * Walks the cursor to its end. Rows that fail or are filtered out are dropped one by one. If
     * moveToNext itself throws, the bundle collected so far is returned without its folder list.
     */
    private MediasBundle doLoadMedias(Context context, Cursor cursor) {
        if (cursor == null) {
            return new MediasBundle();
        }
        final MediasBundle mediasBundle = new MediasBundle();
        final List<MediaFolder> mediaFolders = new ArrayList<>();
        // The loop exits only through one of the returns.
        while (true) {
            try {
                if (!cursor.moveToNext()) {
                    // Folders are copied into the bundle and sorted only once every row has been
                    // read.
                    mediasBundle.allMediaFolders.addAll(mediaFolders);
                    sortFolder(mediasBundle.allMediaFolders);
                    return mediasBundle;
                }
            } catch (Exception e) {
                e.printStackTrace();
                return mediasBundle;
            }
            // A failing row is skipped, the rest is still loaded
            try {
                String path = cursor.getString(cursor.getColumnIndexOrThrow(PROJECTION[1]));
                int id = cursor.getInt(cursor.getColumnIndexOrThrow(PROJECTION[0]));
                // Builds the row's content URI from the files URI plus its id; id 42 gives that
                // URI with "/42" appended.
                String uri = Uri.withAppendedPath(QUERY_URI, "" + id).toString();
                String mimeType = cursor.getString(cursor.getColumnIndexOrThrow(PROJECTION[2]));
                int width = cursor.getInt(cursor.getColumnIndexOrThrow(PROJECTION[3]));
                int height = cursor.getInt(cursor.getColumnIndexOrThrow(PROJECTION[4]));
                int duration = cursor.getInt(cursor.getColumnIndexOrThrow(PROJECTION[5]));

                // Rows without a file path cannot be placed in a folder, so they are skipped.
                if (TextUtils.isEmpty(path)) {
                    continue;
                }

                // Takes the text after the last dot, so "/DCIM/clip.MP4" gives "MP4". A path with
                // no dot gives lastIndexOf -1, and the whole path is used.
                String fileExtension = path.substring(path.lastIndexOf(".") + 1);

                // Rows with no MIME type are skipped, and so are videos that mediaSupport rejects.
                if (null == mimeType || !mediaSupport(mimeType, fileExtension)) {
                    continue;
                }

                // Orientation is read only for rows that passed the filters above.
                int orientation = cursor.getInt(cursor.getColumnIndexOrThrow(PROJECTION[6]));

                AlbumMedia albumMedia = new AlbumMedia(path, uri, duration, mimeType, width, height, orientation, id, fileExtension);

                // Returns null only when the path has no parent directory.
                MediaFolder imageFolder = getImageFolder(albumMedia.getPath(), uri, mediaFolders);
                if (imageFolder == null) {
                    continue;
                }
                imageFolder.addImage(albumMedia);

                // Videos and GIFs, as AlbumMedia's isVideo and isGif report them, share the video
                // list. Everything else goes to the image list.
                if (albumMedia.isVideo() || albumMedia.isGif()) {
                    if (albumMedia.isVideo() && albumMedia.duration <= 0) {
                        // The stored duration is probed only when the store reports none. A failed
                        // probe leaves 0.
                        albumMedia.duration = parseVideoTime(context, albumMedia.path);
                    }
                    mediasBundle.videoMedias.add(albumMedia);
                } else {
                    mediasBundle.imageMedias.add(albumMedia);
                }
                // Every accepted media also lands here in cursor order, newest first.
                mediasBundle.allMedias.add(albumMedia);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Pre-increment makes the first folder id 1.
     */
    private int genFolderId() {
        return ++folderId;
    }

    /**
     * Folders are matched by directory name alone, so "/a/Camera" and "/b/Camera" share one
     * folder. Because rows arrive newest first, a new folder takes the newest media as its cover
     * path and URI. For "/storage/DCIM/Camera/x.jpg" the folder name is "Camera".
     */
    private MediaFolder getImageFolder(String path, String firstImageUri, List<MediaFolder> mediaFolders) {
        File folderFile = new File(path).getParentFile();
        if (folderFile == null) {
            return null;
        }

        for (MediaFolder folder : mediaFolders) {
            if (folder == null) {
                continue;
            }
            if (folder.getName().equals(folderFile.getName())) {
                return folder;
            }
        }
        MediaFolder newFolder = new MediaFolder();
        newFolder.setId(genFolderId());
        newFolder.setName(folderFile.getName());
        newFolder.setPath(folderFile.getAbsolutePath());
        newFolder.setFirstImagePath(path);
        newFolder.setFirstImageUri(firstImageUri);
        mediaFolders.add(newFolder);
        return newFolder;
    }

    /**
     * Treats a value as a URI only when it starts with the content: or file: scheme. An empty or
     * null value is a plain path.
     */
    private static boolean isUri(String value) {
        if (TextUtils.isEmpty(value)) {
            return false;
        }
        return value.startsWith("content:") || value.startsWith("file:");
    }

    /**
     * Non-video MIME types are always accepted. Videos pass only with an mp4 or mov extension,
     * ignoring case, so "MOV" passes and "mkv" does not.
     */
    private boolean mediaSupport(String mimeType, String fileExtension) {
        if (mimeType.startsWith("video/")) {
            if (fileExtension.equalsIgnoreCase("mp4") || fileExtension.equalsIgnoreCase("mov")) {
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * Reads the container's duration in milliseconds, opening the value as a URI or as a file
     * path. Any failure, including missing metadata that makes parseInt throw, returns 0. The
     * retriever is released in every case.
     */
    private long parseVideoTime(Context context, String path) {
        MediaMetadataRetriever retriever = null;
        try {
            retriever = new MediaMetadataRetriever();
            if (isUri(path)) {
                retriever.setDataSource(context, Uri.parse(path));
            } else {
                retriever.setDataSource(path);
            }

            return Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (retriever != null) {
                try {
                    retriever.release();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return 0;
    }

    /**
     * Orders folders by media count, largest first: counts 3 and 10 put the 10-item folder ahead.
     * A folder with a null image list compares equal to any other.
     */
    private void sortFolder(List<MediaFolder> mediaFolders) {
        Collections.sort(mediaFolders, (o1, o2) -> {
            if (o1.getImages() != null && o2.getImages() != null) {
                return o2.getImages().size() - o1.getImages().size();
            } else {
                return 0;
            }
        });
    }

    /**
     * Reads only the first row for the given URI, with none of doLoadMedias' filters. The returned
     * URI is rebuilt from the files table and the row id, not taken from the argument. It returns
     * null when there is no row or any read fails, such as a null path.
     */
    public AlbumMedia loadMediaByUri(Context context, Uri uri) {
        Cursor cursor = null;
        try {
            ContentResolver contentResolver = context.getContentResolver();
            cursor = contentResolver.query(uri, PROJECTION, null, null, null);
            AlbumMedia albumMedia;
            if (cursor != null && cursor.moveToFirst()) {

                String path = cursor.getString(cursor.getColumnIndexOrThrow(PROJECTION[1]));
                int id = cursor.getInt(cursor.getColumnIndexOrThrow(PROJECTION[0]));
                String thumbUri = Uri.withAppendedPath(QUERY_URI, "" + id).toString();
                String mimeType = cursor.getString(cursor.getColumnIndexOrThrow(PROJECTION[2]));
                int width = cursor.getInt(cursor.getColumnIndexOrThrow(PROJECTION[3]));
                int height = cursor.getInt(cursor.getColumnIndexOrThrow(PROJECTION[4]));
                int duration = cursor.getInt(cursor.getColumnIndexOrThrow(PROJECTION[5]));
                int orientation = cursor.getInt(cursor.getColumnIndexOrThrow(PROJECTION[6]));
                String extension = path.substring(path.lastIndexOf(".") + 1);

                albumMedia = new AlbumMedia(path, thumbUri, duration, mimeType, width, height, orientation, id, extension);
                return albumMedia;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * Runs on the caller's thread and may probe each video file for its duration, so it should be
     * kept off the main thread.
     */
    public MediasBundle loadSyn(Context context, MediaType mediaType) {
        return doLoad(context, mediaType);
    }

    public void setAllFolderName(String allFolderName) {
        this.allFolderName = allFolderName;
    }

    public void setAllImageFolderName(String allImageFolderName) {
        this.allImageFolderName = allImageFolderName;
    }

    public void setAllVideoFolderName(String allVideoFolderName) {
        this.allVideoFolderName = allVideoFolderName;
    }

    public interface MediaLoadListener {
        void onLoaded(List<MediaFolder> folders);
    }
}
