// Stand-in for schibsted's SensorTranslationUpdater: reads the rotation-vector sensor and turns
// the device's tilt, relative to the first reading, into ParallaxLayerLayout layer offsets.
package com.schibsted.spain.parallaxlayerlayout;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

public class SensorTranslationUpdater implements SensorEventListener {

    /** A tilt of this many radians (30 degrees) from the start moves the layers fully. */
    private static final float MAX_TILT = (float) Math.toRadians(30);

    private final SensorManager sensorManager;
    private final float[] rotationMatrix = new float[9];
    private final float[] orientation = new float[3];
    private ParallaxLayerLayout layout;
    private boolean hasBaseline;
    private float basePitch;
    private float baseRoll;

    public SensorTranslationUpdater(Activity activity) {
        sensorManager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
    }

    void attach(ParallaxLayerLayout layout) {
        this.layout = layout;
    }

    /** Starts listening; the next reading becomes the new resting position. */
    public void registerSensorManager() {
        if (sensorManager == null) {
            return;
        }
        Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
        if (sensor != null) {
            hasBaseline = false;
            sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_GAME);
        }
    }

    public void unregisterSensorManager() {
        if (sensorManager != null) {
            sensorManager.unregisterListener(this);
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor != null && event.sensor.getType() != Sensor.TYPE_ROTATION_VECTOR) {
            return;
        }
        SensorManager.getRotationMatrixFromVector(rotationMatrix, event.values);
        SensorManager.getOrientation(rotationMatrix, orientation);
        float pitch = orientation[1];
        float roll = orientation[2];
        if (!hasBaseline) {
            basePitch = pitch;
            baseRoll = roll;
            hasBaseline = true;
        }
        if (layout != null) {
            // Rolling sideways moves the layers horizontally, pitching moves them vertically.
            layout.updateTranslations(scale(roll - baseRoll), scale(pitch - basePitch));
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    private static float scale(float angle) {
        return Math.max(-1f, Math.min(1f, angle / MAX_TILT));
    }
}
