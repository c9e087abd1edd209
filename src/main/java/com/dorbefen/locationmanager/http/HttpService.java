package com.dorbefen.locationmanager.http;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.adapter.callback.TSSyncCallback;
import com.dorbefen.locationmanager.config.TSConfig;
import com.dorbefen.locationmanager.config.edit.Editor;
import com.dorbefen.locationmanager.config.state.AuthState;
import com.dorbefen.locationmanager.config.state.HttpState;
import com.dorbefen.locationmanager.data.LocationModel;
import com.dorbefen.locationmanager.event.AuthorizationEvent;
import com.dorbefen.locationmanager.event.EventManager;
import com.dorbefen.locationmanager.history.LocationDatabase;
import com.dorbefen.locationmanager.logger.TSLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Uploads the stored location records with the http config (url, method, headers, params,
 * rootProperty, batchSync, maxBatchSize, timeout). One upload at a time; records are deleted only
 * after a 2xx answer; each request is reported as the "http" event. A 401 refreshes the JWT access
 * token ("authorization" event) and retries once.
 */
public class HttpService {
    public static final String DEFAULT_ROOT_PROPERTY = "location";
    /** Stands for the stored refresh token in {@code authorization.refreshPayload}. */
    public static final String REFRESH_TOKEN_PLACEHOLDER = "{refreshToken}";

    public static volatile HttpService instance;

    public final Context context;
    public final ReentrantLock lock = new ReentrantLock();

    public HttpService(Context context) {
        this.context = context.getApplicationContext();
    }

    public static HttpService getInstance(Context context) {
        if (instance == null) {
            synchronized (HttpService.class) {
                if (instance == null) instance = new HttpService(context);
            }
        }
        return instance;
    }

    /**
     * Auto-sync on the SDK's pool; skipped while an upload runs (it takes the new records too).
     * {@code overrideThreshold} was already applied by DataStore; auto-sync keeps to {@code disableAutoSyncOnCellular}.
     */
    public void flush(boolean overrideThreshold) {
        BackgroundGeolocation.getThreadPool().execute(() -> {
            if (!lock.tryLock()) return;
            try {
                List<LocationModel> synced = upload(false);
                TSLog.logger.debug(TSLog.info("HttpService flush: " + synced.size() + " records synced"));
            } catch (Exception e) {
                TSLog.logger.warn(TSLog.warn("HttpService flush: " + e.getMessage()));
            } finally {
                lock.unlock();
            }
        });
    }

    /** Uploads every stored record on the SDK's pool (after a running upload), then reports the records synced. */
    public void sync(TSSyncCallback callback) {
        BackgroundGeolocation.getThreadPool().execute(() -> {
            List<LocationModel> synced;
            try {
                synced = upload(true);
            } catch (Exception e) {
                callback.onFailure(e.getMessage());
                return;
            }
            callback.onSuccess(synced);
        });
    }

    /**
     * Posts the oldest records (a batch or one at a time) until none are left or a request fails.
     * @return the records synced (and deleted).
     * @throws IllegalStateException when no url is set; IOException on a failed request.
     */
    public List<LocationModel> upload(boolean overrideCellular) throws IOException, JSONException {
        lock.lock();
        try {
            HttpState http = TSConfig.getInstance(context).http();
            if (http.url == null || http.url.isEmpty()) {
                throw new IllegalStateException("http.url is empty");
            }
            List<LocationModel> synced = new ArrayList<>();
            if (!overrideCellular && http.disableAutoSyncOnCellular && isCellular()) {
                TSLog.logger.info(TSLog.info("HttpService: auto-sync disabled on cellular"));
                return synced;
            }
            LocationDatabase db = LocationDatabase.getInstance(context);
            int batchSize = http.batchSync ? http.maxBatchSize : 1;
            while (true) {
                List<LocationModel> records = db.first(batchSize);
                if (records.isEmpty()) break;
                String body = buildBody(http, records).toString();
                HttpResponse res = post(http, body);
                if (res.status == HttpURLConnection.HTTP_UNAUTHORIZED && refreshAccessToken()) res = post(http, body);
                if (!res.isSuccess()) {
                    throw new IOException("HTTP " + res.status + ": " + res.responseText);
                }
                db.destroy(records);
                synced.addAll(records);
            }
            return synced;
        } finally {
            lock.unlock();
        }
    }

    /** One request with the http config, reported as the "http" event (status 0 when it could not be sent). */
    public HttpResponse post(HttpState http, String body) throws IOException, JSONException {
        HttpResponse res;
        try {
            res = send(http.url, http.method, headers(http), "application/json", body, http.timeout);
        } catch (IOException e) {
            EventManager.getInstance(context).emit("http", new HttpResponse(0, e.getMessage()));
            throw e;
        }
        EventManager.getInstance(context).emit("http", res);
        return res;
    }

    /**
     * Refreshes the JWT access token: POSTs {@code refreshPayload} (with the stored refresh token in
     * place of {@value #REFRESH_TOKEN_PLACEHOLDER}) to {@code refreshUrl}, stores the new tokens and
     * emits "authorization". @return true when a new access token was stored.
     */
    public boolean refreshAccessToken() {
        AuthState auth = TSConfig.getInstance(context).auth();
        if (auth.refreshUrl == null || auth.refreshUrl.isEmpty() || auth.refreshToken == null || auth.refreshToken.isEmpty()) {
            return false;
        }
        AuthorizationEvent event;
        try {
            JSONObject payload = new JSONObject();
            for (Map.Entry<String, Object> e : auth.refreshPayload.entrySet()) {
                Object v = e.getValue();
                payload.put(e.getKey(), (v instanceof String) ? ((String) v).replace(REFRESH_TOKEN_PLACEHOLDER, auth.refreshToken) : v);
            }
            HttpResponse res = send(auth.refreshUrl, "POST", new JSONObject(auth.refreshHeaders), "application/json",
                    payload.toString(), TSConfig.getInstance(context).http().timeout);
            JSONObject json = res.responseText.trim().startsWith("{") ? new JSONObject(res.responseText) : null;
            String token = (json == null) ? "" : json.optString("access_token", json.optString("accessToken", ""));
            if (res.isSuccess() && !token.isEmpty()) {
                Editor editor = TSConfig.getInstance(context).edit();
                editor.auth().setAccessToken(token);
                String refresh = json.optString("refresh_token", json.optString("refreshToken", ""));
                if (!refresh.isEmpty()) editor.auth().setRefreshToken(refresh);
                long expiresIn = json.optLong("expires_in", 0);
                if (expiresIn > 0) editor.auth().setExpires(System.currentTimeMillis() + expiresIn * 1000);
                editor.commit();
                event = new AuthorizationEvent(res.status, json, null);
            } else {
                event = new AuthorizationEvent(res.status, json, "Token refresh failed: HTTP " + res.status);
            }
        } catch (Exception e) {
            event = new AuthorizationEvent(0, null, "Token refresh failed: " + e.getMessage());
        }
        EventManager.getInstance(context).emit("authorization", event);
        return event.isSuccessful();
    }

    /** {rootProperty: record json (single) or [records] (batch)} plus every key of http.params. */
    public static JSONObject buildBody(HttpState http, List<LocationModel> records) throws JSONException {
        String root = (http.rootProperty == null || http.rootProperty.isEmpty()) ? DEFAULT_ROOT_PROPERTY : http.rootProperty;
        JSONObject body = new JSONObject();
        if (http.batchSync) {
            JSONArray list = new JSONArray();
            for (LocationModel r : records) list.put(r.json);
            body.put(root, list);
        } else {
            body.put(root, records.get(0).json);
        }
        if (http.params != null) {
            Iterator<String> keys = http.params.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                body.put(key, http.params.get(key));
            }
        }
        return body;
    }

    /** http.headers, plus a bearer token when a JWT access token is configured. */
    public JSONObject headers(HttpState http) throws JSONException {
        JSONObject headers = new JSONObject(http.headers != null ? http.headers.toString() : "{}");
        TSConfig config = TSConfig.getInstance(context);
        String token = config.auth().accessToken;
        if (token != null && !token.isEmpty() && "JWT".equalsIgnoreCase(config.auth().strategy) && !headers.has("Authorization")) {
            headers.put("Authorization", "Bearer " + token);
        }
        return headers;
    }

    public boolean isCellular() {
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkCapabilities caps = cm.getNetworkCapabilities(cm.getActiveNetwork());
            return caps != null && caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * One request. PATCH, which HttpURLConnection refuses, goes as POST with
     * {@code X-HTTP-Method-Override: PATCH}. {@code timeout} in ms (<= 0: the platform default).
     */
    public static HttpResponse send(String url, String method, JSONObject headers, String contentType, String body, int timeout) throws IOException {
        String verb = (method == null || method.isEmpty()) ? "POST" : method.toUpperCase(Locale.US);
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            if ("PATCH".equals(verb)) {
                conn.setRequestMethod("POST");
                conn.setRequestProperty("X-HTTP-Method-Override", "PATCH");
            } else {
                conn.setRequestMethod(verb);
            }
            if (timeout > 0) {
                conn.setConnectTimeout(timeout);
                conn.setReadTimeout(timeout);
            }
            conn.setRequestProperty("Content-Type", contentType);
            if (headers != null) {
                Iterator<String> keys = headers.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    conn.setRequestProperty(key, headers.optString(key));
                }
            }
            conn.setDoOutput(true);
            try (OutputStream out = conn.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
            int status = conn.getResponseCode();
            InputStream in = (status >= 400) ? conn.getErrorStream() : conn.getInputStream();
            return new HttpResponse(status, (in == null) ? "" : readAll(in));
        } finally {
            conn.disconnect();
        }
    }

    public static String readAll(InputStream in) throws IOException {
        try (InputStream is = in) {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] chunk = new byte[4096];
            int n;
            while ((n = is.read(chunk)) != -1) buf.write(chunk, 0, n);
            return buf.toString("UTF-8");
        }
    }
}
