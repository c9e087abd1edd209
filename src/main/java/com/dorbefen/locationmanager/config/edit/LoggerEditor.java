/*
 * Staged edits of the logger settings: each setter stores a value under a string key, and its
 * getter reads that same key back, so both key strings must match or a staged value is never seen.
 */
package com.dorbefen.locationmanager.config.edit;

import com.dorbefen.locationmanager.config.state.LoggerState;

/** Edits the "logger" group; getters return the staged value, else the base value. */
public final class LoggerEditor extends AbstractGroupEditor<LoggerState> {

    public LoggerEditor(LoggerState base, boolean trackExplicitChanges) {
        super("logger", base, trackExplicitChanges);
    }

    public int getLogMaxDays() {
        return getOverride("logMaxDays", base.logMaxDays);
    }

    public void setLogMaxDays(int value) {
        put("logMaxDays", value);
    }

    public int getLogLevel() {
        return getOverride("logLevel", base.logLevel);
    }

    /**
     * Takes the 0 (OFF) to 5 (VERBOSE) scale of LoggerState.logLevel.
     */
    public void setLogLevel(int value) {
        put("logLevel", value);
    }

    public boolean isDebug() {
        return getOverride("debug", base.debug);
    }

    public void setDebug(boolean value) {
        put("debug", value);
    }
}
