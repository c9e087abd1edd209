package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Debug only: takes a motion mode from a "com.example.passby.FAKE_MOTION" broadcast (extra "mode"). */
public final class FakeMotionReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String mode = intent.getStringExtra("mode");
        if (mode != null) {
            MotionMode.update(context, mode);
        }
    }
}
