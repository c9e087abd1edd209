package com.dorbefen.locationmanager.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;

import com.dorbefen.locationmanager.adapter.callback.TSSyncCallback;
import com.dorbefen.locationmanager.config.TSConfig;
import com.dorbefen.locationmanager.config.edit.Editor;
import com.dorbefen.locationmanager.config.edit.HttpEditor;
import com.dorbefen.locationmanager.data.LocationModel;
import com.dorbefen.locationmanager.event.AuthorizationEvent;
import com.dorbefen.locationmanager.event.EventManager;
import com.dorbefen.locationmanager.history.LocationDatabase;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

@RunWith(RobolectricTestRunner.class)
public class HttpServiceTest {
    private Context context;
    private LoopbackServer server;
    private LocationDatabase db;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // Both services are shared instances; nulling them keeps the previous test's database and
        // settings out of this one.
        LocationDatabase.instance = null;
        HttpService.instance = null;
        db = LocationDatabase.getInstance(context);
        server = new LoopbackServer();
    }

    @After
    public void tearDown() {
        server.close();
    }

    private void configure(Consumer<HttpEditor> edit) {
        // Starting from defaults means each configure call replaces the previous configuration
        // rather than adding to it.
        Editor editor = TSConfig.getInstance(context).editFromDefaults();
        // The url is set before the lambda runs, so a test's edit could still change it.
        editor.http().setUrl(server.url());
        edit.accept(editor.http());
        editor.commit();
    }

    private void store(int n) throws Exception {
        for (int i = 0; i < n; i++) {
            db.insert(new JSONObject().put("uuid", "u" + i).put("n", i));
        }
    }

    @Test
    public void singleBodiesCarryRootPropertyAndParams() throws Exception {
        configure(h -> h.setBatchSync(false).setRootProperty("data").setParams(new JSONObjectBuilder().put("device", "d1").json));
        store(2);

        // With batch sync off, each record gets its own request: two records give two requests.
        // Each body nests the record under the root property and carries the params at its top
        // level.
        List<LocationModel> synced = HttpService.getInstance(context).upload(true);

        assertEquals(2, synced.size());
        assertEquals(2, server.requests.size());
        JSONObject body = new JSONObject(server.requests.get(0).body);
        assertEquals("u0", body.getJSONObject("data").getString("uuid"));
        assertEquals("d1", body.getString("device"));
        assertEquals("u1", new JSONObject(server.requests.get(1).body).getJSONObject("data").getString("uuid"));
        // Uploaded rows are deleted once their requests succeed.
        assertEquals(0, db.count());
    }

    @Test
    public void batchBodiesHoldAtMostMaxBatchSize() throws Exception {
        // Three records with a maximum batch size of 2 go out as u0 and u1, then u2 alone, which
        // makes two requests.
        configure(h -> h.setBatchSync(true).setMaxBatchSize(2).setRootProperty("locations"));
        store(3);

        HttpService.getInstance(context).upload(true);

        assertEquals(2, server.requests.size());
        JSONArray first = new JSONObject(server.requests.get(0).body).getJSONArray("locations");
        assertEquals(2, first.length());
        assertEquals("u0", first.getJSONObject(0).getString("uuid"));
        assertEquals(1, new JSONObject(server.requests.get(1).body).getJSONArray("locations").length());
        assertEquals(0, db.count());
    }

    @Test
    public void methodsAndHeaders() throws Exception {
        configure(h -> h.setMethod("PUT").setHeaders(new JSONObjectBuilder().put("X-Api-Key", "k1").json));
        store(1);
        HttpService.getInstance(context).upload(true);
        LoopbackServer.Request put = server.requests.get(0);
        assertEquals("PUT", put.method);
        // The mixed-case header names match how the JDK server stores names: first letter upper
        // case, the rest lower case.
        assertEquals("k1", put.header("X-api-key"));
        assertEquals("application/json", put.header("Content-type"));

        configure(h -> h.setMethod("PATCH"));
        store(1);
        HttpService.getInstance(context).upload(true);
        LoopbackServer.Request patch = server.requests.get(1);
        // PATCH goes out as a POST that carries the real method in X-HTTP-Method-Override.
        assertEquals("POST", patch.method);
        assertEquals("PATCH", patch.header("X-http-method-override"));

        configure(h -> h.setMethod("POST"));
        store(1);
        HttpService.getInstance(context).upload(true);
        assertEquals("POST", server.requests.get(2).method);
        assertNull(server.requests.get(2).header("X-http-method-override"));
    }

    @Test
    public void failingServerKeepsRecords() throws Exception {
        configure(h -> h.setBatchSync(false));
        store(2);
        // Every request now gets a 500.
        server.status = 500;
        try {
            HttpService.getInstance(context).upload(true);
            fail("expected an IOException");
        } catch (IOException expected) {
            assertTrue(expected.getMessage().contains("500"));
        }
        // The upload stops at the first failure: one request for two records, an IOException
        // naming the status, and both rows kept.
        assertEquals(1, server.requests.size());
        assertEquals(2, db.count());
    }

    @Test
    public void autoSyncKeepsOffCellularButSyncDoesNot() throws Exception {
        configure(h -> h.setDisableAutoSyncOnCellular(true));
        store(1);
        ConnectivityManager cm = context.getSystemService(ConnectivityManager.class);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        // The Robolectric shadows make the active network report a cellular transport.
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
        // flush is the automatic path, and with cellular disabled it sends nothing. The sleep
        // gives any background upload time to show up. A direct upload afterwards still sends the
        // record.
        HttpService.getInstance(context).flush(true);
        Thread.sleep(200);
        assertTrue(server.requests.isEmpty());
        assertEquals(1, HttpService.getInstance(context).upload(true).size());
    }

    @Test
    public void syncWaitsForARunningFlush() throws Exception {
        configure(h -> h.setBatchSync(false));
        store(1);
        CountDownLatch release = new CountDownLatch(1);
        // The responder blocks for up to 5 s until release is counted down, which keeps the
        // flush's request open on the server thread.
        server.responder = r -> {
            try { release.await(5, TimeUnit.SECONDS); } catch (InterruptedException ignored) { }
            return new Object[]{200, "{}"};
        };
        HttpService.getInstance(context).flush(true);
        // Polls for up to 5 s until the flush's request reaches the server, so sync starts while
        // the flush is still running.
        for (int i = 0; i < 500 && server.requests.isEmpty(); i++) Thread.sleep(10);
        db.insert(new JSONObject().put("uuid", "late"));
        List<Object> result = new CopyOnWriteArrayList<>();
        HttpService.getInstance(context).sync(new TSSyncCallback() {
            @Override public void onSuccess(List<LocationModel> records) { result.add(records); }
            @Override public void onFailure(String error) { result.add(error); }
        });
        Thread.sleep(100);
        // After 100 ms sync has not called back, which shows it is waiting for the flush.
        assertTrue(result.isEmpty());

        release.countDown();
        for (int i = 0; i < 500 && result.isEmpty(); i++) Thread.sleep(10);
        // The late record must have been sent, since there are two requests and no rows left,
        // while sync itself reports no records.
        assertEquals(List.of(), result.get(0));
        assertEquals(2, server.requests.size());
        assertEquals(0, db.count());
    }

    @Test
    public void emitsHttpEventAfterEachRequest() throws Exception {
        configure(h -> h.setBatchSync(false));
        store(2);
        List<Object> events = new ArrayList<>();
        // A fresh EventManager gets the listener before ready(). The idle below lets queued
        // deliveries run before they are counted.
        EventManager.clearInstance(context);
        EventManager events0 = EventManager.getInstance(context);
        events0.addListener("http", events::add);
        events0.ready();

        HttpService.getInstance(context).upload(true);
        shadowOf(Looper.getMainLooper()).idle();

        // With batch sync off there is one http event per request, so two records give two events.
        assertEquals(2, events.size());
        assertEquals(200, ((HttpResponse) events.get(0)).status);
    }

    @Test
    public void unauthorizedRefreshesTheTokenAndRetries() throws Exception {
        // The refresh url is on the same server, so the responder can tell the request apart by
        // its path.
        String base = server.url().replace("/locations", "");
        Editor editor = TSConfig.getInstance(context).editFromDefaults();
        editor.http().setUrl(server.url());
        editor.auth().setAccessToken("old").setRefreshToken("r1").setRefreshUrl(base + "/refresh")
                .setRefreshPayload(new JSONObjectBuilder().put("refresh_token", "{refreshToken}").json);
        editor.commit();
        // /refresh returns new tokens. Any other path succeeds only with "Bearer new" and
        // otherwise gets a 401.
        server.responder = r -> r.path.equals("/refresh")
                ? new Object[]{200, "{\"access_token\":\"new\",\"refresh_token\":\"r2\"}"}
                : new Object[]{"Bearer new".equals(r.header("Authorization")) ? 200 : 401, "{}"};
        store(1);
        EventManager.clearInstance(context);
        List<Object> auth = new ArrayList<>();
        EventManager.getInstance(context).addListener("authorization", auth::add);
        EventManager.getInstance(context).ready();

        assertEquals(1, HttpService.getInstance(context).upload(true).size());
        shadowOf(Looper.getMainLooper()).idle();

        // The request order is the first try with the old token, then the refresh POST, then the
        // retry with the new token.
        assertEquals("Bearer old", server.requests.get(0).header("Authorization"));
        assertEquals("r1", new JSONObject(server.requests.get(1).body).getString("refresh_token"));
        assertEquals("Bearer new", server.requests.get(2).header("Authorization"));
        // Both refreshed tokens are committed to the config, and an authorization event reports
        // that the refresh succeeded.
        assertEquals("new", TSConfig.getInstance(context).auth().accessToken);
        assertEquals("r2", TSConfig.getInstance(context).auth().refreshToken);
        assertTrue(((AuthorizationEvent) auth.get(0)).isSuccessful());
    }

    /** JSONObject.put declares JSONException, which lambdas can't throw. */
    static class JSONObjectBuilder {
        final JSONObject json = new JSONObject();

        JSONObjectBuilder put(String k, Object v) {
            try {
                json.put(k, v);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            return this;
        }
    }
}
