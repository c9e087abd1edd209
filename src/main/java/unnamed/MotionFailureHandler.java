package unnamed;

import android.util.Log;

import com.google.android.gms.tasks.OnFailureListener;

/** Logs a failed motion-transition request (R8-merged lambda, code 6). */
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
