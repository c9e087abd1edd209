/*
 * Interface joining ResourceHandle and EventSource with accessors for a recording's time, extras
 * and status.
 */
package unnamed;

import java.util.Map;

public interface ActiveRecording extends ResourceHandle, EventSource {

    public long getTimestamp();
    public Map getExtras();

    public boolean isRecording();

    RecordingState getState();
}
