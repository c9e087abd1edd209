/*
 * Checks that HeadlessEventTx.fire starts the configured headless service only when headless mode
 * is on, and how an event payload is serialized into the service intent. setUp resets TSConfig,
 * and enableHeadless commits the flag together with a service class name. firedParams fires one
 * event and reads the params extra from the next service start that Robolectric recorded.
 */
package com.dorbefen.locationmanager.event;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import com.dorbefen.locationmanager.config.TSConfig;
import com.dorbefen.locationmanager.config.edit.Editor;
import com.dorbefen.locationmanager.http.HttpResponse;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HeadlessEventTxTest {

    Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        TSConfig.getInstance(app).reset();
    }

    void enableHeadless(boolean on) {
        Editor editor = TSConfig.getInstance(app).edit();
        // Robolectric only records the start intent, so the named service class does not have to
        // exist.
        editor.app().setEnableHeadless(on).setHeadlessJobService("com.example.HeadlessService");
        editor.commit();
    }

    @Test
    public void dropsTheEventWhenHeadlessIsOff() {
        enableHeadless(false);
        HeadlessEventTx.fire(new HeadlessEvent(app, "heartbeat", true));
        // With headless mode off, no service start is recorded at all.
        assertNull(shadowOf(app).getNextStartedService());
    }

    String firedParams(String name, Object payload) {
        HeadlessEventTx.fire(new HeadlessEvent(app, name, payload));
        // getNextStartedService removes the intent it returns, so two calls in one test read the
        // two fires in order.
        return shadowOf(app).getNextStartedService().getStringExtra(HeadlessEventTx.EXTRA_PARAMS);
    }

    @Test
    public void payloadsWithoutToJsonAreHandedAsJson() throws Exception {
        enableHeadless(true);
        // HttpResponse has no toJson, yet it arrives as a JSON object whose status is 201. A plain
        // string is encoded as a JSON string literal, quotes included.
        assertEquals(201, new JSONObject(firedParams("http", new HttpResponse(201, "ok"))).getInt("status"));
        assertEquals("\"pause\"", firedParams("notificationaction", "pause"));
    }

    @Test
    public void everySubscribedEventNameIsHeadless() {
        // All six of these names count as headless events; singleLocation does not.
        for (String name : new String[] {"location", "motionchange", "locationfilter", "locationerror", "schedule", "notificationaction"}) {
            assertTrue(name, HeadlessEvent.isHeadlessEvent(name));
        }
        assertFalse(HeadlessEvent.isHeadlessEvent("singleLocation"));
    }
}
