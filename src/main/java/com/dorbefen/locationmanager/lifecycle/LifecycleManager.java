package com.dorbefen.locationmanager.lifecycle;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.inspector.WindowInspector;

import com.dorbefen.locationmanager.logger.TSLog;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Tracks whether the process has a UI. Headless = no Activity alive: confirmed when the last
 * Activity is destroyed, or when none was shown at start and none appeared within
 * {@link #CONFIRM_DELAY_MS} (boot, service or broadcast start).
 */
public final class LifecycleManager implements Application.ActivityLifecycleCallbacks {

    public static final long CONFIRM_DELAY_MS = 5000L;

    /** Receives headless changes on the main thread. */
    public interface HeadlessChangeListener {
        void onChange(boolean headless);
    }

    public static volatile LifecycleManager instance;

    public static LifecycleManager getInstance(Context context) {
        if (instance == null) {
            synchronized (LifecycleManager.class) {
                if (instance == null) instance = new LifecycleManager(context.getApplicationContext());
            }
        }
        return instance;
    }

    public final Handler handler = new Handler(Looper.getMainLooper());
    /** Activities seen alive; weak, so a leaked reference never keeps one. */
    public final Set<Activity> activities = Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<>()));
    public final List<HeadlessChangeListener> listeners = new CopyOnWriteArrayList<>();
    public volatile boolean headless = false;

    public final Runnable confirmHeadless = () -> {
        if (activities.isEmpty()) setHeadless(true);
    };

    public LifecycleManager(Context context) {
        if (context instanceof Application) {
            ((Application) context).registerActivityLifecycleCallbacks(this);
        }
        // An Activity shown before the first use keeps its window until it is destroyed.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q || WindowInspector.getGlobalWindowViews().isEmpty()) {
            handler.postDelayed(confirmHeadless, CONFIRM_DELAY_MS);
        }
    }

    public boolean isHeadlessConfirmed() {
        return headless;
    }

    public void onHeadlessChange(HeadlessChangeListener listener) {
        listeners.add(listener);
    }

    public void setHeadless(boolean value) {
        if (headless == value) return;
        headless = value;
        TSLog.logger.info(TSLog.info("LifecycleManager: headless=" + value));
        Runnable notify = () -> {
            for (HeadlessChangeListener l : listeners) l.onChange(value);
        };
        if (Looper.myLooper() == Looper.getMainLooper()) notify.run(); else handler.post(notify);
    }

    public void onActivityAlive(Activity activity) {
        handler.removeCallbacks(confirmHeadless);
        activities.add(activity);
        setHeadless(false);
    }

    @Override public void onActivityCreated(Activity activity, Bundle state) { onActivityAlive(activity); }
    @Override public void onActivityStarted(Activity activity) { onActivityAlive(activity); }
    @Override public void onActivityResumed(Activity activity) { onActivityAlive(activity); }
    @Override public void onActivityPaused(Activity activity) { }
    @Override public void onActivityStopped(Activity activity) { }
    @Override public void onActivitySaveInstanceState(Activity activity, Bundle state) { }

    @Override
    public void onActivityDestroyed(Activity activity) {
        activities.remove(activity);
        // A configuration change recreates the Activity at once: not a headless boundary.
        if (activities.isEmpty() && !activity.isChangingConfigurations()) setHeadless(true);
    }
}
