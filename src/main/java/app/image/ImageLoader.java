/*
 * Fluent wrapper around Glide: a static factory picks the source (URL string, file path or
 * resource id), optional settings are chained, and into starts the load on an ImageView. HTTP URLs
 * are wrapped in a HeaderGlideUrl carrying the app's User-Agent. On a failed load the IO root
 * causes are reported to AppHelper, and on success the caller's listener is called. A static
 * helper clears Glide's memory cache when the device is short of memory.
 */
package app.image;

import android.annotation.SuppressLint;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.HttpException;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.weltetec.xt.App;

import app.util.DeviceInfo;
import app.core.AppHelper;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class ImageLoader {
    private String url;
    /**
     * -1 means no resource id; into relies on it to tell a resource load from nothing to load.
     */
    private int resourceId = -1;
    private RequestOptions options;
    private RequestListener<Drawable> listener;
    private boolean skipMemoryCache = false;

    /**
     * Clears when available RAM is under 2 GB or free Java heap is under 300 MB; exceptions from
     * Glide are caught and printed.
     */
    public static void clearMemoryIfLowEnd() {
        // 当前机器剩余内存小于2G，直接清理glide内存缓存
        if (DeviceInfo.getAvailableRamGb() < 2 || DeviceInfo.getFreeJavaHeapMb() < 300) {
            try {
                Glide.get(App.appContext).clearMemory();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private ImageLoader() {

    }

    public static ImageLoader ofUrl(String url) {
        ImageLoader imageLoader = new ImageLoader();
        imageLoader.url = url;
        return imageLoader;
    }

    public static ImageLoader ofResource(int resourceId) {
        ImageLoader imageLoader = new ImageLoader();
        imageLoader.resourceId = resourceId;
        return imageLoader;
    }

    /**
     * A file is loaded by its path string, so into takes the non-http branch for it.
     */
    public static ImageLoader ofFile(File file) {
        ImageLoader imageLoader = new ImageLoader();
        imageLoader.url = file.getPath();
        return imageLoader;
    }

    /**
     * Returns null for any other type, so chaining on that result throws NullPointerException.
     */
    public static ImageLoader of(Object resource) {
        if(resource instanceof String) {
            return ofUrl((String) resource);
        }
        if(resource instanceof Integer) {
            return  ofResource((Integer) resource);
        }
        if(resource instanceof File) {
            return ofFile((File) resource);
        }
        return null;
    }


    /**
     * Options set here take precedence over the skip-memory-cache flag: into applies only one of
     * the two.
     */
    public ImageLoader options(RequestOptions options) {
        this.options = options;
        return this;
    }

    public ImageLoader listener(RequestListener<Drawable> listener) {
        this.listener = listener;
        return this;
    }

    public ImageLoader setSkipMemoryCache(boolean skip) {
        skipMemoryCache = skip;
        return this;
    }

    /**
     * 为http地址构建带User-Agent请求头的GlideUrl
     **/
    private HeaderGlideUrl buildHeaderUrl(String url) {
        // The lambda implements Headers, so the map with the current User-Agent is built when
        // Glide requests the headers.
        HeaderGlideUrl request = new HeaderGlideUrl(url, () -> {
            Map<String, String> headers = new HashMap<>(1);
            headers.put("User-Agent", AppHelper.getInstance().getUserAgent());
            return headers;
        });
        return request;
    }

    @SuppressLint("CheckResult")
    public void into(ImageView iv) {
        if(null == iv) {
            return;
        }
        // Nothing to load: neither a URL or path nor a resource id was set.
        if(TextUtils.isEmpty(url) && resourceId == -1) {
            return;
        }
        RequestManager mRequestManager = Glide.with(iv.getContext());
        RequestBuilder<Drawable> builder;
        if(!TextUtils.isEmpty(url)) {
            // Only strings starting with "http" (which includes https) get the header wrapper;
            // file paths go to Glide as plain strings.
            builder = mRequestManager.load(url.startsWith("http") ? buildHeaderUrl(url) : url);
        } else if(resourceId != -1){
            builder = mRequestManager.load(resourceId);
        } else {
            return;
        }
        if (options != null) {
            builder.apply(options);
        } else if (skipMemoryCache) {
            builder.apply(new RequestOptions().skipMemoryCache(skipMemoryCache));
        }
        // Wraps the caller's listener: failures are reported here and not forwarded, and only
        // success reaches the caller.
        builder.listener(new RequestListener<Drawable>() {
            @Override
            public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                if(e == null) {
                    return false;
                }
                // A GlideException can hold several root causes; each IOException among them is
                // reported, with the status code for an HttpException and with the exception and
                // -1 otherwise.
                for (Throwable rootCause : e.getRootCauses()) {
                    if(rootCause instanceof IOException) {
                        IOException ex = (IOException) rootCause;
                        if (ex instanceof HttpException) {
                            AppHelper.getInstance().reportLoadError(null, ((HttpException) ex).getStatusCode(), url);
                        } else {
                            AppHelper.getInstance().reportLoadError(ex, -1, url);
                        }
                    }
                }
                // Returning false lets Glide go on with its own failure handling, such as showing
                // an error drawable from the options.
                return false;
            }

            @Override
            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                if (listener != null) {
                    listener.onResourceReady(resource, model, target, dataSource, isFirstResource);
                }
                // The caller's return value is ignored; returning false lets Glide set the
                // drawable on the target.
                return false;
            }
        });
        builder.into(iv);
    }
}
