package com.dorbefen.locationmanager.event;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import com.dorbefen.locationmanager.config.TSConfig;
import com.dorbefen.locationmanager.config.edit.Editor;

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
        editor.app().setEnableHeadless(on).setHeadlessJobService("com.example.HeadlessService");
        editor.commit();
    }

    @Test
    public void dropsTheEventWhenHeadlessIsOff() {
        enableHeadless(false);
        HeadlessEventTx.fire(new HeadlessEvent(app, "heartbeat", true));
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void everySubscribedEventNameIsHeadless() {
        for (String name : new String[] {"location", "motionchange", "locationfilter", "schedule", "notificationaction"}) {
            assertTrue(name, HeadlessEvent.isHeadlessEvent(name));
        }
        assertFalse(HeadlessEvent.isHeadlessEvent("locationerror"));
    }
}
