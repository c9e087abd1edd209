package com.dorbefen.locationmanager.event;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Payload of "authorization": the outcome of an access-token refresh.
 */
public class AuthorizationEvent {
    private final int statusCode;
    private final JSONObject response;
    private final String error;

    /**
     * @param response the parsed response body, or null
     * @param error    null on success, else what went wrong
     */
    public AuthorizationEvent(int statusCode, JSONObject response, String error) {
        this.statusCode = statusCode;
        this.response = response;
        this.error = error;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public JSONObject getResponse() {
        return response;
    }

    public String getError() {
        return error;
    }

    public boolean isSuccessful() {
        return error == null && statusCode >= 200 && statusCode < 300;
    }

    public Map<String, Object> toMap() {
        Map<String, Object> map = new HashMap<>();
        map.put("success", isSuccessful());
        map.put("status", statusCode);
        if (error != null) map.put("error", error);
        if (response != null) map.put("response", response);
        return map;
    }

    public JSONObject toJson() {
        return new JSONObject(toMap());
    }
}
