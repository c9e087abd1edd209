/*
 * Turns app.schedule strings into day-and-time windows and keeps tracking in step with them. parse
 * and parseEntry build Window objects, and findActive finds the window covering a moment plus the
 * next start or end after it. evaluate starts tracking in the active window's mode, or stops it
 * when no window covers now, then arms one wake-up alarm whose listener calls evaluate again on
 * the main thread. The schedulerEnabled flag in TSConfig, set by start and cleared by stop, keeps
 * this loop going, and each successful start or stop is followed by a "schedule" event.
 */
package com.dorbefen.locationmanager.scheduler;

import android.app.AlarmManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.adapter.callback.TSCallback;
import com.dorbefen.locationmanager.config.TSConfig;
import com.dorbefen.locationmanager.event.EventManager;
import com.dorbefen.locationmanager.logger.TSLog;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * Runs app.schedule: each entry is {@code "DAYS HH:mm-HH:mm [geofence]"}, DAYS a comma list of
 * days or ranges, 1 = Sunday .. 7 = Saturday (e.g. {@code "2-6 09:00-17:30"},
 * {@code "1,7 22:00-06:00 geofence"}; an end not after the start ends the next day). Inside a
 * window tracking runs (geofence-only with the suffix), outside it is stopped; each change is
 * reported as "schedule". An alarm re-evaluates at the next boundary.
 */
public class ScheduleManager {

    public static final String ALARM_TAG = "tslocationmanager:schedule";

    /** One parsed entry; minutes from midnight. */
    public static final class Window {
        /**
         * Indexed by Calendar.DAY_OF_WEEK, from 1 = Sunday to 7 = Saturday; index 0 is unused.
         */
        public final boolean[] days = new boolean[8];
        public final int startMinute;
        public final int endMinute;
        public final int trackingMode;

        public Window(int startMinute, int endMinute, int trackingMode) {
            this.startMinute = startMinute;
            this.endMinute = endMinute;
            this.trackingMode = trackingMode;
        }
    }

    public static ScheduleManager instance;

    public static synchronized ScheduleManager getInstance(Context context) {
        if (instance == null) instance = new ScheduleManager(context.getApplicationContext());
        return instance;
    }

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * A single listener instance, so the cancel calls in evaluate and stop remove the same alarm
     * that set armed.
     */
    private final AlarmManager.OnAlarmListener alarm = this::evaluate;

    private ScheduleManager(Context context) {
        this.context = context;
    }

    /** Parses the schedule; malformed entries are logged and skipped. */
    public static List<Window> parse(List<String> schedule) {
        List<Window> windows = new ArrayList<>();
        for (String entry : schedule) {
            try {
                // Each entry is trimmed before it is split, and any RuntimeException, such as a
                // NumberFormatException, drops only that entry.
                windows.add(parseEntry(entry.trim()));
            } catch (RuntimeException e) {
                TSLog.logger.warn(TSLog.warn("Invalid schedule entry '" + entry + "': " + e.getMessage()));
            }
        }
        return windows;
    }

    public static Window parseEntry(String entry) {
        String[] parts = entry.split("\\s+");
        // An entry must have two or three space-separated parts. An explicit "location" suffix is
        // accepted and means the default mode.
        if (parts.length < 2 || parts.length > 3) throw new IllegalArgumentException("expected DAYS HH:mm-HH:mm [geofence]");
        int mode = BackgroundGeolocation.TRACKING_MODE_LOCATION;
        if (parts.length == 3) {
            if (parts[2].equalsIgnoreCase("geofence")) mode = BackgroundGeolocation.TRACKING_MODE_GEOFENCE;
            else if (!parts[2].equalsIgnoreCase("location")) throw new IllegalArgumentException("unknown mode " + parts[2]);
        }
        String[] times = parts[1].split("-");
        if (times.length != 2) throw new IllegalArgumentException("expected HH:mm-HH:mm");
        Window w = new Window(minutes(times[0]), minutes(times[1]), mode);
        // Each comma item is one day or an ascending range. "2-6" marks days 2 through 6 and "1,7"
        // marks days 1 and 7, while "6-2", "0" or "8" throws.
        for (String range : parts[0].split(",")) {
            String[] ends = range.split("-");
            int from = Integer.parseInt(ends[0]);
            int to = ends.length > 1 ? Integer.parseInt(ends[1]) : from;
            if (ends.length > 2 || from < 1 || to > 7 || from > to) throw new IllegalArgumentException("bad days " + range);
            for (int d = from; d <= to; d++) w.days[d] = true;
        }
        return w;
    }

    static int minutes(String hhmm) {
        String[] hm = hhmm.split(":");
        int h = Integer.parseInt(hm[0]);
        int m = hm.length > 1 ? Integer.parseInt(hm[1]) : 0;
        // The minutes are optional and the result runs from 0 to 1440. "9" gives 540 and "24:00"
        // gives 1440, while "24:30" and "9:60" throw.
        if (hm.length > 2 || h < 0 || h > 24 || m < 0 || m > 59 || h * 60 + m > 1440) throw new IllegalArgumentException("bad time " + hhmm);
        return h * 60 + m;
    }

    /**
     * The window containing {@code now} (ms), or null; {@code next[0]} receives the next boundary
     * (Long.MAX_VALUE when none).
     */
    public static Window findActive(List<Window> windows, long now, long[] next) {
        Window active = null;
        next[0] = Long.MAX_VALUE;
        // Scanning from yesterday catches a window that began the day before and runs past
        // midnight. Scanning a week ahead finds the next boundary even when the next window is
        // days away.
        for (int offset = -1; offset <= 7; offset++) {
            Calendar day = Calendar.getInstance();
            day.setTimeInMillis(now);
            day.add(Calendar.DAY_OF_MONTH, offset);
            day.set(Calendar.HOUR_OF_DAY, 0);
            day.set(Calendar.MINUTE, 0);
            day.set(Calendar.SECOND, 0);
            day.set(Calendar.MILLISECOND, 0);
            for (Window w : windows) {
                if (!w.days[day.get(Calendar.DAY_OF_WEEK)]) continue;
                long start = day.getTimeInMillis() + w.startMinute * 60000L;
                // An end not after the start means the window crosses midnight. "22:00-06:00"
                // gives 360 + 1440 - 1320 = 480 minutes, and an equal start and end give a full
                // 1440-minute day.
                int length = w.endMinute > w.startMinute ? w.endMinute - w.startMinute : w.endMinute + 1440 - w.startMinute;
                long end = start + length * 60000L;
                if (start <= now && now < end) active = w;
                // The next boundary is the nearest start or end strictly after now; with no
                // windows it stays Long.MAX_VALUE.
                if (start > now) next[0] = Math.min(next[0], start);
                if (end > now) next[0] = Math.min(next[0], end);
            }
        }
        return active;
    }

    /** False when the schedule has no valid entry. */
    public boolean start() {
        TSConfig config = TSConfig.getInstance(context);
        if (parse(config.app().schedule).isEmpty()) {
            TSLog.logger.warn(TSLog.warn("startSchedule: app.schedule is empty"));
            return false;
        }
        // The flag is set before the first evaluate is posted, because evaluate returns early
        // while it is false.
        config.setSchedulerEnabled(true);
        TSLog.logger.info(TSLog.on("Scheduler " + config.app().schedule));
        handler.post(this::evaluate);
        return true;
    }

    public void stop() {
        TSConfig.getInstance(context).setSchedulerEnabled(false);
        context.getSystemService(AlarmManager.class).cancel(alarm);
        TSLog.logger.info(TSLog.off("Scheduler"));
    }

    /** Applies the window now in force and arms the alarm for the next boundary. */
    public void evaluate() {
        AlarmManager alarmManager = context.getSystemService(AlarmManager.class);
        // Any earlier alarm is cancelled first, so at most one is pending, and a call after stop
        // returns without arming a new one.
        alarmManager.cancel(alarm);
        TSConfig config = TSConfig.getInstance(context);
        if (!config.getSchedulerEnabled()) return;

        long[] next = new long[1];
        long now = System.currentTimeMillis();
        Window active = findActive(parse(config.app().schedule), now, next);
        BackgroundGeolocation adapter = BackgroundGeolocation.getInstance(context);
        TSCallback report = new TSCallback() {
            @Override public void onSuccess() { emitSchedule(); }
            @Override public void onFailure(String error) {
                TSLog.logger.error(TSLog.error("Scheduler: " + error));
            }
        };
        // Tracking starts only when a window is active and is not already enabled in that window's
        // mode. It stops only when no window is active and tracking is enabled, so repeated
        // evaluations inside or outside a window change nothing.
        if (active != null && !(config.getEnabled() && config.getTrackingMode() == active.trackingMode)) {
            if (active.trackingMode == BackgroundGeolocation.TRACKING_MODE_GEOFENCE) adapter.startGeofences(report); else adapter.start(report);
        } else if (active == null && config.getEnabled()) {
            adapter.stop(report);
        }
        if (next[0] != Long.MAX_VALUE) {
            TSLog.logger.debug(String.format(Locale.US, "Scheduler: next boundary in %ds", (next[0] - now) / 1000));
            // The alarm is delivered on the main-looper handler and calls evaluate, which parses
            // the schedule again; when there is no future boundary, nothing is armed.
            alarmManager.set(AlarmManager.RTC_WAKEUP, next[0], ALARM_TAG, alarm, handler);
        }
    }

    public void emitSchedule() {
        TSConfig config = TSConfig.getInstance(context);
        JSONObject state;
        try {
            state = config.toJson(false);
            state.put("enabled", config.getEnabled());
            state.put("trackingMode", config.getTrackingMode());
            state.put("schedulerEnabled", config.getSchedulerEnabled());
        } catch (Exception e) {
            TSLog.logger.error(TSLog.error("Scheduler: state: " + e.getMessage()), e);
            // If building the state fails, an empty object is still sent, so listeners always
            // receive the event.
            state = new JSONObject();
        }
        EventManager.getInstance(context).emit("schedule", new ScheduleEvent(state));
    }
}
