// Stand-in for the Android part of greenrobot's "eventbus" library (only eventbus-java is used):
// without this class EventBus.register refuses to run on Android. Logs through android.util.Log;
// no main-thread poster, so subscribers are called on the posting thread.
package org.greenrobot.eventbus.android;

import android.util.Log;

import java.util.logging.Level;

public class AndroidComponentsImpl extends AndroidComponents {
    public AndroidComponentsImpl() {
        super(new org.greenrobot.eventbus.Logger() {
            @Override
            public void log(Level level, String msg) {
                Log.println(level.intValue() >= Level.WARNING.intValue() ? Log.WARN : Log.DEBUG, "EventBus", msg);
            }

            @Override
            public void log(Level level, String msg, Throwable th) {
                log(level, msg + "\n" + Log.getStackTraceString(th));
            }
        }, null);
    }
}
