package com.dorbefen.locationmanager.event;

/**
 * Posted on the process EventBus when a location request lost its permission.
 */
public class SecurityExceptionEvent {
    public final SecurityException exception;
    /** The action of the location request that failed. */
    public final int action;

    public SecurityExceptionEvent(SecurityException exception, int action) {
        this.exception = exception;
        this.action = action;
    }
}
