/*
 * Gathers edits to a whole ConfigState, with at most one editor per group, created lazily and
 * seeded from the matching group of one shared base snapshot. Callers reach a group through a
 * typed accessor or group(name) and stage values on it, then call commit(), which runs build()
 * once and passes the result to TSConfig.commit. An accessor returns the same editor on every
 * call, so staged values accumulate. A group that is never touched keeps the base group object
 * itself.
 */
package com.dorbefen.locationmanager.config.edit;

import com.dorbefen.locationmanager.config.TSConfig;
import com.dorbefen.locationmanager.config.state.ConfigState;

/**
 * Stages changes to every group over one base snapshot; commit() builds the group editors that
 * were used into a new ConfigState and hands it to TSConfig in one commit.
 */
public final class Editor {
    private final TSConfig config;
    private final ConfigState base;
    private final boolean trackExplicit;

    /**
     * Each editor stays null until its accessor first runs, and build() reads null as "reuse the
     * base group".
     */
    private GeoEditor geo;
    private AppEditor app;
    private HttpEditor http;
    private PersistenceEditor persistence;
    private ActivityEditor activity;
    private LoggerEditor logger;
    private AuthEditor auth;

    public Editor(TSConfig config, ConfigState base) {
        // Tracking of explicit changes is on by default, and the flag is passed to every group
        // editor created later.
        this(config, base, true);
    }

    public Editor(TSConfig config, ConfigState base, boolean trackExplicit) {
        this.config = config;
        this.base = base;
        this.trackExplicit = trackExplicit;
    }

    public GeoEditor geo() {
        if (geo == null) geo = new GeoEditor(base.geo, trackExplicit);
        return geo;
    }

    public AppEditor app() {
        if (app == null) app = new AppEditor(base.app, trackExplicit);
        return app;
    }

    public HttpEditor http() {
        if (http == null) http = new HttpEditor(base.http, trackExplicit);
        return http;
    }

    public PersistenceEditor persistence() {
        if (persistence == null) persistence = new PersistenceEditor(base.persistence, trackExplicit);
        return persistence;
    }

    public ActivityEditor activity() {
        if (activity == null) activity = new ActivityEditor(base.activity, trackExplicit);
        return activity;
    }

    public LoggerEditor logger() {
        if (logger == null) logger = new LoggerEditor(base.logger, trackExplicit);
        return logger;
    }

    public AuthEditor auth() {
        if (auth == null) auth = new AuthEditor(base.authorization, trackExplicit);
        return auth;
    }

    /** The editor of a group by its FieldIndex name, or null for an unknown name. */
    public AbstractGroupEditor<?> group(String name) {
        switch (name) {
            case "geo": return geo();
            case "app": return app();
            case "http": return http();
            case "persistence": return persistence();
            case "activity": return activity();
            case "logger": return logger();
            // The name here is "authorization", the ConfigState field, although the accessor is
            // called auth().
            case "authorization": return auth();
            default: return null;
        }
    }

    /** The new snapshot: built groups where an editor was used, base groups elsewhere. */
    public ConfigState build() {
        // Arguments go in alphabetical order of group name, the order FieldIndex sorts fields in.
        // A second call to build() builds each used editor again.
        return new ConfigState(
                activity == null ? base.activity : activity.build(),
                app == null ? base.app : app.build(),
                auth == null ? base.authorization : auth.build(),
                geo == null ? base.geo : geo.build(),
                http == null ? base.http : http.build(),
                logger == null ? base.logger : logger.build(),
                persistence == null ? base.persistence : persistence.build());
    }

    public void commit() {
        config.commit(build());
    }
}
