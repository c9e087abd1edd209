/*
 * Reports which motion sensors the device has, through one shared instance that wraps the system
 * SensorManager; each hasX method passes one sensor type to has.
 */
package com.dorbefen.locationmanager.util;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

/** Which motion sensors the device has. */
public class Sensors {
    public static volatile Sensors instance;

    public final SensorManager sensorManager;

    public Sensors(Context context) {
        sensorManager = (SensorManager) context.getApplicationContext().getSystemService(Context.SENSOR_SERVICE);
    }

    public static Sensors getInstance(Context context) {
        if (instance == null) {
            synchronized (Sensors.class) {
                // Checked again under the class lock so two threads that both saw null build only
                // one instance, and the field is volatile so other threads see it fully built.
                if (instance == null) instance = new Sensors(context);
            }
        }
        return instance;
    }

    public boolean has(int type) {
        // False when the sensor service is unavailable or the device has no default sensor of that
        // type.
        return sensorManager != null && sensorManager.getDefaultSensor(type) != null;
    }

    public boolean hasAccelerometer() { return has(Sensor.TYPE_ACCELEROMETER); }
    public boolean hasGyroscope() { return has(Sensor.TYPE_GYROSCOPE); }
    public boolean hasMagnetometer() { return has(Sensor.TYPE_MAGNETIC_FIELD); }
    public boolean hasSignificantMotion() { return has(Sensor.TYPE_SIGNIFICANT_MOTION); }
}
