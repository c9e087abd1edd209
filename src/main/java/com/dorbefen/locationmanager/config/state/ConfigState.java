/*
 * Combines the seven immutable group states into one config snapshot. Each group is built on its
 * own, and the no-argument constructor yields a snapshot in which every group holds its defaults.
 */
package com.dorbefen.locationmanager.config.state;

/** Immutable snapshot of the whole config; each field is one group, named after the field. */
public final class ConfigState {
    public final ActivityState activity;
    public final AppState app;
    public final AuthState authorization;
    public final GeoState geo;
    public final HttpState http;
    public final LoggerState logger;
    public final PersistenceState persistence;

    public ConfigState() {
        // Each group's no-argument constructor supplies that group's defaults, so a fresh
        // ConfigState holds every group's defaults.
        this(new ActivityState(), new AppState(), new AuthState(), new GeoState(), new HttpState(), new LoggerState(), new PersistenceState());
    }

    public ConfigState(ActivityState activity, AppState app, AuthState authorization, GeoState geo, HttpState http, LoggerState logger, PersistenceState persistence) {
        this.activity = activity;
        this.app = app;
        this.authorization = authorization;
        this.geo = geo;
        this.http = http;
        this.logger = logger;
        this.persistence = persistence;
    }
}
