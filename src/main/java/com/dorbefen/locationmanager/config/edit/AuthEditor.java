/*
 * Edits the "authorization" config group. setAuthorization copies recognised entries from a
 * loosely typed map into overrides and accepts only values of the expected types. reset overwrites
 * the tokens, expiry and refresh maps with empty values. During build, coerceValue turns
 * refreshPayload and refreshHeaders into maps, whatever form they were supplied in.
 */
package com.dorbefen.locationmanager.config.edit;

import com.dorbefen.locationmanager.config.meta.FieldIndex;
import com.dorbefen.locationmanager.config.state.AuthState;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.util.Util;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class AuthEditor extends AbstractGroupEditor<AuthState> {

    public AuthEditor(AuthState base) {
        this(base,true);
    }
    public AuthEditor(AuthState base, boolean trackExplicitChanges) {
        super("authorization", base, trackExplicitChanges);
    }

    public AuthEditor setAccessToken(String accessToken) {
        put("accessToken", accessToken);
        return this;
    }

    /**
     * Convenience method to set from incoming authorization config
     * */
    @SuppressWarnings("unchecked")
    public AuthEditor setAuthorization(Map<String, Object> config) {
        // A null config is ignored; keys that are missing or of the wrong type leave their current
        // override untouched.
        if (config == null) return this;

        final Object accessToken = config.get("accessToken");
        if (accessToken instanceof String) {
            setAccessToken((String) accessToken);
        }

        final Object refreshToken = config.get("refreshToken");
        if (refreshToken instanceof String) {
            setRefreshToken((String) refreshToken);
        }

        final Object refreshUrl = config.get("refreshUrl");
        if (refreshUrl instanceof String) {
            setRefreshUrl((String) refreshUrl);
        }

        final Object refreshHeaders = config.get("refreshHeaders");
        if (refreshHeaders instanceof Map<?, ?>) {
            try {
                // A map is converted to a JSONObject here and turned back into a map by
                // coerceValue at build time.
                JSONObject jo = new JSONObject((Map<String, Object>)refreshHeaders);
                setRefreshHeaders(jo);
            } catch (Exception e) {
                // A conversion failure is logged and skips only this field.
                TSLog.logger.warn(TSLog.warn("AuthEditor.setAuthorization: failed to parse refreshHeaders: " + e));
            }
        }

        final Object refreshPayload = config.get("refreshPayload");
        if (refreshPayload instanceof Map<?, ?>) {
            try {
                JSONObject jo = new JSONObject((Map<String, Object>)refreshPayload);
                setRefreshPayload(jo);
            } catch (Exception e) {
                TSLog.logger.warn(TSLog.warn("AuthEditor.setAuthorization: failed to parse refreshPayload: " + e));
            }
        }

        final Object expires = config.get("expires");
        // Numbers are truncated by longValue, e.g. 3600.9 becomes 3600; numeric strings such as
        // "3600" are parsed, and unparseable strings are ignored.
        if (expires instanceof Number) {
            setExpires(((Number) expires).longValue());
        } else {
            if (expires instanceof String) {
                try {
                    setExpires(Long.parseLong((String) expires));
                } catch (NumberFormatException ignored) {

                }
            }
        }

        final Object strategy = config.get("strategy");
        if (strategy instanceof String) {
            setStrategy((String) strategy);
        }

        return this;
    }

    public AuthEditor setExpires(long expires) {
        // Stored as a long, the type setAuthorization reads it as.
        put("expires", expires);
        return this;
    }

    public AuthEditor setRefreshHeaders(Map<String, Object> refreshHeaders) {
        put("refreshHeaders", refreshHeaders);
        return this;
    }

    /**
     * Convenience method to set refreshHeaders from JSONObject
     * */
    public AuthEditor setRefreshHeaders(JSONObject refreshHeaders) {
        put("refreshHeaders", refreshHeaders);
        return this;
    }

    public AuthEditor setRefreshPayload(Map<String, Object> refreshPayload) {
        put("refreshPayload", refreshPayload);
        return this;
    }

    /**
     * Convenience method to set refreshPayload from JSONObject
     * */
    public AuthEditor setRefreshPayload(JSONObject refreshPayload) {
        put("refreshPayload", refreshPayload);
        return this;
    }

    public AuthEditor setRefreshToken(String refreshToken) {
        put("refreshToken", refreshToken);
        return this;
    }

    public AuthEditor setRefreshUrl(String refreshUrl) {
        put("refreshUrl", refreshUrl);
        return this;
    }

    public AuthEditor setStrategy(String strategy) {
        put("strategy", strategy);
        return this;
    }

    /**
     * refreshUrl and strategy keep their values; the empty values go through put, so they count as
     * explicitly set when tracking is on.
     */
    public AuthEditor reset() {
        setAccessToken("");
        setRefreshToken("");
        setExpires(0);
        setRefreshPayload(Collections.emptyMap());
        setRefreshHeaders(Collections.emptyMap());
        return this;
    }

    // Normalizes refreshPayload / refreshHeaders into maps
    @Override
    public Object coerceValue(FieldIndex.Meta meta, Object value) {
        // Other keys pass through unchanged and are left to SpecIndex.coerce in build.
        if (("refreshPayload".equals(meta.key) || "refreshHeaders".equals(meta.key))) {
            if (value == null) {
                // A missing value becomes an immutable empty map rather than null.
                return Collections.emptyMap();
            }
            if (value instanceof  Map<?, ?>) {
                // Maps pass through as they are, without checks on their entry types.
                return value;
            }
            if (value instanceof JSONObject) {
                try {
                    Map<String, Object> map = Util.toMap((JSONObject) value);
                    HashMap<String, Object> output = new HashMap<>();
                    for (Map.Entry<String, Object> entry : map.entrySet()) {
                        Object v = entry.getValue();
                        // Values other than null, strings, numbers and booleans are replaced by
                        // their String.valueOf text, so only flat scalar values remain.
                        if ((v == null) || (v instanceof String) || (v instanceof Number) || (v instanceof Boolean)) {
                            output.put(entry.getKey(), v);
                        } else {
                            output.put(entry.getKey(), String.valueOf(v));
                        }
                    }
                    return output;
                } catch (JSONException e) {
                    // A parse error is logged and gives an empty map instead of failing the build.
                    TSLog.logger.error(TSLog.error("JSON error parsing authorization." + meta.key + ": " + e.getMessage()), e);
                    return Collections.emptyMap();
                }
            }
            // Any other type is wrapped as a single entry; e.g. the string "abc" becomes {value:
            // "abc"}.
            return Collections.singletonMap("value", String.valueOf(value));
        }
        // leave it to AbstractGroupEditor for the rest
        return value;
    }
}
