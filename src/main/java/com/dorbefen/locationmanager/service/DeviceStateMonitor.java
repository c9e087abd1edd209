/*
 * Turns system broadcasts and default-network callbacks into SDK events sent through EventManager.
 * start registers one receiver for provider, power-save and notification-button broadcasts, and
 * one default-network callback, both held by the single instance. onReceive maps each broadcast to
 * its event. The network callback goes through setConnected, which emits only when the connected
 * state changes.
 */
package com.dorbefen.locationmanager.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.os.Build;
import android.os.PowerManager;

import androidx.core.content.ContextCompat;

import com.dorbefen.locationmanager.event.EventManager;
import com.dorbefen.locationmanager.history.NotificationFactory;
import com.dorbefen.locationmanager.logger.TSLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The device-state event sources, registered once by ready(): location providers ->
 * "providerchange", power-save mode -> "powersavechange", connectivity -> "connectivitychange",
 * notification buttons -> "notificationaction".
 */
public final class DeviceStateMonitor extends BroadcastReceiver {

    public static DeviceStateMonitor instance;

    private final Context context;
    private volatile Boolean connected;

    private DeviceStateMonitor(Context context) {
        this.context = context;
    }

    public static synchronized void start(Context context) {
        // A second call returns at once, so the receiver and callback are registered once while
        // instance stays set.
        if (instance != null) return;
        Context ctx = context.getApplicationContext();
        instance = new DeviceStateMonitor(ctx);
        IntentFilter filter = new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION);
        filter.addAction(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED);
        filter.addAction(NotificationFactory.ACTION_NOTIFICATION_BUTTON);
        // Registered as not exported, so other apps cannot deliver broadcasts to this receiver.
        ContextCompat.registerReceiver(ctx, instance, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
        try {
            ctx.getSystemService(ConnectivityManager.class).registerDefaultNetworkCallback(instance.networkCallback);
        } catch (SecurityException e) {
            TSLog.logger.warn(TSLog.warn("connectivitychange unavailable: " + e.getMessage()));
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (LocationManager.PROVIDERS_CHANGED_ACTION.equals(action)) {
            emit("providerchange", getProviderState(context));
        } else if (PowerManager.ACTION_POWER_SAVE_MODE_CHANGED.equals(action)) {
            emit("powersavechange", context.getSystemService(PowerManager.class).isPowerSaveMode());
        } else if (NotificationFactory.ACTION_NOTIFICATION_BUTTON.equals(action)) {
            String name = intent.getStringExtra(NotificationFactory.EXTRA_ACTION);
            // A button broadcast without the action-name extra is ignored.
            if (name != null) emit("notificationaction", name);
        }
    }

    /** {"enabled": location on, "gps": ..., "network": ...}. */
    public static JSONObject getProviderState(Context context) {
        LocationManager lm = context.getSystemService(LocationManager.class);
        JSONObject state = new JSONObject();
        try {
            boolean gps = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
            boolean network = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            // API 28 and later read the device location switch. Earlier versions treat location as
            // on when GPS or network is enabled.
            state.put("enabled", Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? lm.isLocationEnabled() : gps || network);
            state.put("gps", gps);
            state.put("network", network);
        } catch (JSONException e) {
            TSLog.logger.error(TSLog.error(e.getMessage()), e);
        }
        return state;
    }

    private final ConnectivityManager.NetworkCallback networkCallback = new ConnectivityManager.NetworkCallback() {
        @Override
        public void onAvailable(Network network) {
            setConnected(true);
        }

        @Override
        public void onLost(Network network) {
            ConnectivityManager cm = context.getSystemService(ConnectivityManager.class);
            // After a loss, connected stays true only when an active network exists and it is not
            // the one just lost.
            setConnected(cm.getActiveNetwork() != null && !network.equals(cm.getActiveNetwork()));
        }
    };

    private void setConnected(boolean value) {
        // connected starts as null, so the first callback always emits, and after that only a
        // change emits. For example, two onAvailable calls in a row give one connectivitychange
        // event with true.
        if (Boolean.valueOf(value).equals(connected)) return;
        connected = value;
        emit("connectivitychange", value);
    }

    private void emit(String name, Object payload) {
        EventManager.getInstance(context).emit(name, payload);
    }
}
