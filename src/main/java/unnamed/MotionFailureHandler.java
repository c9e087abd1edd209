package unnamed;

import android.util.Log;

import com.google.android.gms.tasks.OnFailureListener;

/** Logs a failed motion-transition request; the caller's code (6) is kept, not read. */
public final class MotionFailureHandler implements OnFailureListener {
    public final int code;

    public MotionFailureHandler(int code) {
        this.code = code;
    }

    @Override
    public void onFailure(Exception e) {
        Log.w("PassbyLoc", "Could not start motion: " + e.getMessage());
    }
}
