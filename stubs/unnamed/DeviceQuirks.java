package unnamed;

/** Stand-in for CameraX's device quirks; passed through, never read here. */
public class DeviceQuirks {
}
