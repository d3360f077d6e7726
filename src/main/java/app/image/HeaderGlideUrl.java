/*
 * Glide model for a URL plus request headers whose equality checks the cache key and the header
 * values, ignoring the User-Agent entry. hashCode combines the cache key's hash with every
 * non-null header value and keeps the result.
 */
package app.image;

import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.Headers;

import java.util.Map;

/**
 * equals、hashCode同时比较cacheKey与请求头，比较请求头时忽略User-Agent。
 */

public class HeaderGlideUrl extends GlideUrl {
    /**
     * Zero means not computed yet; a hash that really comes out as 0 is recomputed on each call.
     */
    private int hashCache;

    public HeaderGlideUrl(String url, Headers headers) {
        super(url, headers);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof GlideUrl) {
            GlideUrl other = (GlideUrl) obj;
            return getCacheKey().equals(other.getCacheKey()) && !headersDiffer(getHeaders(), other.getHeaders());
        }
        return false;
    }

    /**
     * Returns true when the maps differ; a null value counts as an empty string, so it matches a
     * missing or empty value on the other side.
     */
    private boolean headersDiffer(Map<String, String> header1, Map<String, String> header2) {
        if (header1 == null && header2 == null) {
            return false;
        }
        if (header1 == null || header2 == null) {
            return true;
        }
        if (header1.size() != header2.size()) {
            return false;
        }
        String compareValue1;
        String compareValue2;
        for (Map.Entry<String, String> entry : header1.entrySet()) {
            // Skipped so a different User-Agent string alone does not make two URLs unequal.
            if (entry.getKey().equals("User-Agent")) {
                continue;
            }
            compareValue1 = entry.getValue() == null ? "" : entry.getValue();
            compareValue2 = header2.get(entry.getKey()) == null ? "" : header2.get(entry.getKey());
            if (!compareValue1.equals(compareValue2)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public int hashCode() {
        if (hashCache == 0) {
            // E.g. a cache key hash h and one header value hash v give 31*h + v; the order follows
            // the map's key iteration.
            hashCache = getCacheKey().hashCode();
            if (getHeaders() != null) {
                for (String key : getHeaders().keySet()) {
                    if (getHeaders().get(key) != null) {
                        hashCache = 31 * hashCache + getHeaders().get(key).hashCode();
                    }
                }
            }
        }
        return hashCache;
    }
}
