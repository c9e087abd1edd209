package com.dorbefen.locationmanager.service;

import com.dorbefen.locationmanager.util.TSEventBus;

/**
 * Closed while a foreground-service launch was refused and not yet retried; EventManager pauses
 * event delivery meanwhile.
 */
public final class FgsLaunchGate {

    public static final String EVENT_DELIVERY_PAUSE = "tslm:event_delivery:pause";
    public static final String EVENT_DELIVERY_RESUME = "tslm:event_delivery:resume";

    private static volatile boolean closed = false;

    private FgsLaunchGate() {}

    public static boolean isServiceLaunchGateClosed() {
        return closed;
    }

    public static void close(String reason) {
        closed = true;
        TSEventBus.get().emit(EVENT_DELIVERY_PAUSE, reason);
    }

    public static void open(String reason) {
        closed = false;
        TSEventBus.get().emit(EVENT_DELIVERY_RESUME, reason);
    }
}
