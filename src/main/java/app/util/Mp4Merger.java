/*
 * Joins several MP4 files end to end and writes the result to a plain path or to a content or file
 * Uri, with helpers for opening a Uri for reading and finding a video track. mergeMovies parses
 * every input and gathers the audio and video tracks in input order. It then concatenates each
 * kind into a single track, builds a new MP4 container and streams it to the output channel. On
 * any failure it prints the exception and returns false instead of throwing.
 */
package app.util;

import android.content.ContentResolver;
import android.content.Context;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.coremedia.iso.boxes.Container;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.googlecode.mp4parser.authoring.tracks.AppendTrack;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.util.LinkedList;
import java.util.List;

public class Mp4Merger {

    /**
     * Opens the Uri read-only, and turns a null descriptor from the resolver into an
     * IllegalArgumentException, so callers get either a usable descriptor or an exception.
     */
    public static ParcelFileDescriptor openUriDescriptor(Context context, Uri uri) throws Exception {
        ContentResolver resolver = context.getContentResolver();
        ParcelFileDescriptor descriptor = resolver.openFileDescriptor(uri, "r");
        if (descriptor == null) {
            throw new IllegalArgumentException("Uri is invalid");
        }
        return descriptor;
    }

    /**
     * Returns the index of the first track whose MIME type starts with "video/", or -1 when the
     * extractor has none, as with an audio-only file.
     */
    public static int findVideoTrack(MediaExtractor mediaExtractor) {
        int tracks = mediaExtractor.getTrackCount();

        for(int i = 0; i < tracks; ++i) {
            MediaFormat format = mediaExtractor.getTrackFormat(i);
            String mime = format.getString("mime");
            if (mime.startsWith("video/")) {
                return i;
            }
        }

        return -1;
    }

    public static boolean mergeMovies(Context context, String savePath, List<String> moviesPath) {
        ParcelFileDescriptor fileDescriptor = null;
        FileOutputStream fileOutputStream = null;
        FileChannel fileChannel = null;
        try {
            Movie[] movies = new Movie[moviesPath.size()];
            int mn = 0;
            for (String path : moviesPath) {
                movies[mn] = MovieCreator.build(path);
                mn++;
            }

            List<Track> videoTracks = new LinkedList<>();
            List<Track> audioTracks = new LinkedList<>();
            // Only tracks whose handler is "soun" or "vide" are collected; tracks with any other
            // handler are dropped from the output.
            for (int i = 0; i < movies.length; i++) {
                for (Track t : movies[i].getTracks()) {
                    if (t.getHandler().equals("soun")) {
                        audioTracks.add(t);
                    }
                    if (t.getHandler().equals("vide")) {
                        videoTracks.add(t);
                    }
                }
            }

            Movie result = new Movie();

            // Audio is added before video, and a kind with no tracks is left out, so merging two
            // video-only inputs gives a video-only result.
            if (audioTracks.size() > 0) {
                result.addTrack(new AppendTrack(audioTracks
                        .toArray(new Track[audioTracks.size()])));
            }
            if (videoTracks.size() > 0) {
                result.addTrack(new AppendTrack(videoTracks
                        .toArray(new Track[videoTracks.size()])));
            }
            Container out = new DefaultMp4Builder().build(result);

            // Uri-like paths go through the content resolver in write mode; anything else is
            // treated as a plain file path and opened read-write.
            if (savePath.startsWith("content:") || savePath.startsWith("file:")) {
                fileDescriptor = context.getContentResolver().openFileDescriptor(Uri.parse(savePath), "w");
                fileOutputStream = new FileOutputStream(fileDescriptor.getFileDescriptor());
                fileChannel = fileOutputStream.getChannel();
            } else {
                fileChannel = new RandomAccessFile(String.format(savePath), "rw").getChannel();
            }

            out.writeContainer(fileChannel);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Resources close in reverse order of opening, each in its own try, so a failure on
            // one does not skip the others.
            if (fileChannel != null) {
                try {
                    fileChannel.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            if (fileOutputStream != null) {
                try {
                    fileOutputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            if (fileDescriptor != null) {
                try {
                    fileDescriptor.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return false;
    }
}
