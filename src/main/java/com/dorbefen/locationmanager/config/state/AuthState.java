/*
 * Holds the immutable token-authorization settings. The no-argument constructor delegates its
 * defaults to the full constructor by position.
 */
package com.dorbefen.locationmanager.config.state;

import java.util.Collections;
import java.util.Map;

/** The "authorization" group. Constructor parameters follow the field names in alphabetical order. */
public final class AuthState {
    public final String accessToken;
    public final long expires;
    public final Map<String, Object> refreshHeaders;
    public final Map<String, Object> refreshPayload;
    public final String refreshToken;
    public final String refreshUrl;
    public final String strategy;

    public AuthState() {
        // Defaults are empty strings and empty immutable maps, expires 0 and strategy "JWT". The
        // two maps share one type, so their order in this call matters.
        this("", 0L, Collections.emptyMap(), Collections.emptyMap(), "", "", "JWT");
    }

    public AuthState(String accessToken, long expires, Map<String, Object> refreshHeaders, Map<String, Object> refreshPayload, String refreshToken, String refreshUrl, String strategy) {
        this.accessToken = accessToken;
        this.expires = expires;
        this.refreshHeaders = refreshHeaders;
        this.refreshPayload = refreshPayload;
        this.refreshToken = refreshToken;
        this.refreshUrl = refreshUrl;
        this.strategy = strategy;
    }
}
