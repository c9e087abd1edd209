package com.dorbefen.locationmanager.history;

/**
 * One denied permission, and whether the app should show a rationale before asking again.
 */
public class PermissionDenial {
    public final String permission;
    public final boolean showRationale;

    public PermissionDenial(String permission, boolean showRationale) {
        this.permission = permission;
        this.showRationale = showRationale;
    }

    @Override
    public String toString() {
        return permission + (showRationale ? " (rationale)" : "");
    }
}
