package unnamed;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

/**
 * Stand-in for React Native's HeadlessJsTaskService, with no JS engine: a start with extras is one
 * task that takes the Bundle and ends at once; the wake lock taken by the sender is freed when the
 * service is destroyed.
 */
public abstract class HeadlessTaskService extends Service {
    public static PowerManager.WakeLock wakeLock;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Bundle extras = intent == null ? null : intent.getExtras();
        if (extras == null) {
            stopSelf();
            return START_NOT_STICKY;
        }
        Log.i("HeadlessTaskService", "task " + extras);
        stopSelf(startId);
        return START_REDELIVER_INTENT;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
    }
}
