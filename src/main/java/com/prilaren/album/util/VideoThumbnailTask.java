/*
 * Fetches a MediaStore video thumbnail by row id off the main thread, then shows it in an
 * ImageView through Glide. The view is held only weakly, and both stages stop early when the view
 * is gone or its Activity is destroyed. topCrop is read in onPostExecute, so setting it any time
 * before that takes effect.
 */
package com.prilaren.album.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

import java.lang.ref.WeakReference;

import jp.wasabeef.glide.transformations.CropTransformation;

public class VideoThumbnailTask extends AsyncTask<Void, Void, Bitmap> {
    /**
     * A weak reference lets a pending task avoid keeping the view and its Activity alive.
     */
    private WeakReference<ImageView> weakImageView;
    private final int id;
    private boolean topCrop = false;

    public VideoThumbnailTask(ImageView imageView, int id) {
        this.weakImageView = new WeakReference<>(imageView);
        this.id = id;
    }

    public void setTopCrop(boolean topCrop) {
        this.topCrop = topCrop;
    }

    @Override
    public Bitmap doInBackground(Void... voids) {
        if (isCancelled()) {
            return null;
        }
        ImageView imageView = weakImageView.get();
        if (imageView == null) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        Context context = imageView.getContext();
        if (context instanceof Activity && ((Activity) context).isDestroyed()) {
            return null;
        }
        try {
            // Asks for the mini-size thumbnail, which may block while it is generated. Failures
            // are logged and yield null.
            return MediaStore.Video.Thumbnails.getThumbnail(imageView.getContext().getContentResolver(), id, MediaStore.Images.Thumbnails.MINI_KIND, options);
        } catch (Exception e) {
            Log.e(VideoThumbnailTask.class.getSimpleName(), "doInBackground: " + e.getMessage());
        }
        return null;
    }

    @Override
    public void onPostExecute(Bitmap bitmap) {
        // Nothing is shown for a null result. A bitmap that arrives after cancellation is recycled
        // instead of displayed.
        if (isCancelled() || bitmap == null) {
            if (bitmap != null && !bitmap.isRecycled()) {
                bitmap.recycle();
            }
            return;
        }

        final ImageView imageView = weakImageView.get();
        if (imageView != null) {
            Context context = imageView.getContext();
            // The bitmap is shown only when the view's context is a live Activity. A view with any
            // other context never receives it.
            if (context instanceof Activity && !((Activity) context).isDestroyed()) {
                if (topCrop) {
                    // Crops to 600x600 and keeps the top edge of the frame.
                    CropTransformation cropTransformation = new CropTransformation(600, 600, CropTransformation.CropType.TOP);
                    Glide.with(imageView).load(bitmap).transform(cropTransformation).into(imageView);
                } else {
                    Glide.with(imageView).load(bitmap).into(imageView);
                }
            }
        }
    }
}
