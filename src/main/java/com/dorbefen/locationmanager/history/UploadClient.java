package com.dorbefen.locationmanager.history;

import android.webkit.URLUtil;

/**
 * Decides whether recorded locations may be handed to PersistEvent subscribers: there must be no
 * remote target, or a well-formed http(s) one. {@link #url} mirrors {@code http.url} (set by TSConfig).
 */
public class UploadClient {
    public static volatile String url;

    public static final UploadClient INSTANCE = new UploadClient();

    public static UploadClient getInstance() {
        return INSTANCE;
    }

    public boolean send(String url) {
        return url == null || url.isEmpty() || URLUtil.isNetworkUrl(url);
    }
}
