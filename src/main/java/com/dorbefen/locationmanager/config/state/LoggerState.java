package com.dorbefen.locationmanager.config.state;

import com.dorbefen.locationmanager.logger.TSLog;

/** The "logger" group. Constructor parameters follow the field names in alphabetical order. */
public final class LoggerState {
    public final boolean debug;
    /** 0 OFF .. 5 VERBOSE. */
    public final int logLevel;
    public final int logMaxDays;

    public LoggerState() {
        this(false, TSLog.LOG_LEVEL_INFO, 3);
    }

    public LoggerState(boolean debug, int logLevel, int logMaxDays) {
        this.debug = debug;
        this.logLevel = logLevel;
        this.logMaxDays = logMaxDays;
    }
}
