package com.dorbefen.locationmanager.history;

import java.util.ArrayList;
import java.util.List;

/**
 * The permissions of a request that were not granted.
 */
public class DenialReport {
    public final List<PermissionDenial> denials = new ArrayList<>();

    public DenialReport() {
    }

    @Override
    public String toString() {
        return "DenialReport" + denials;
    }
}
