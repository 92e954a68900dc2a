/*
 * Small replacement for Android-Orientation-Sensor's Orientation (com.golshadi.orientationSensor.sensors),
 * which no registry here serves. Written from the app's calls: azimuth, pitch and roll in degrees from the
 * device's rotation-vector sensor (SensorManager.getRotationMatrixFromVector and getOrientation), passed
 * to the listener when one of them has moved beyond its tolerance set by init since the last delivery.
 */
package com.golshadi.orientationSensor.sensors;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.golshadi.orientationSensor.utils.OrientationSensorInterface;

public class Orientation implements SensorEventListener {

    private final SensorManager sensorManager;
    private final Sensor rotationSensor;
    private final OrientationSensorInterface listener;
    private final float[] rotationMatrix = new float[9];
    private final float[] angles = new float[3];
    private double azimuthTolerance;
    private double pitchTolerance;
    private double rollTolerance;
    private Double lastAzimuth;
    private Double lastPitch;
    private Double lastRoll;

    public Orientation(Context context, OrientationSensorInterface listener) {
        this.sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        this.rotationSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
        this.listener = listener;
    }

    /** Tolerances in degrees: smaller changes are not delivered. */
    public void init(Double azimuthTolerance, Double pitchTolerance, Double rollTolerance) {
        this.azimuthTolerance = azimuthTolerance;
        this.pitchTolerance = pitchTolerance;
        this.rollTolerance = rollTolerance;
    }

    /** Whether the device has a rotation-vector sensor. */
    public boolean isSupport() {
        return rotationSensor != null;
    }

    /** Starts listening. Speed: 0 normal, 1 UI, 2 game, 3 fastest. */
    public void on(int speed) {
        int delay;
        switch (speed) {
            case 1:
                delay = SensorManager.SENSOR_DELAY_UI;
                break;
            case 2:
                delay = SensorManager.SENSOR_DELAY_GAME;
                break;
            case 3:
                delay = SensorManager.SENSOR_DELAY_FASTEST;
                break;
            default:
                delay = SensorManager.SENSOR_DELAY_NORMAL;
        }
        sensorManager.registerListener(this, rotationSensor, delay);
    }

    public void off() {
        sensorManager.unregisterListener(this);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        SensorManager.getRotationMatrixFromVector(rotationMatrix, event.values);
        SensorManager.getOrientation(rotationMatrix, angles);
        double azimuth = Math.toDegrees(angles[0]);
        double pitch = Math.toDegrees(angles[1]);
        double roll = Math.toDegrees(angles[2]);
        if (lastAzimuth == null
                || angleBetween(azimuth, lastAzimuth) > azimuthTolerance
                || angleBetween(pitch, lastPitch) > pitchTolerance
                || angleBetween(roll, lastRoll) > rollTolerance) {
            lastAzimuth = azimuth;
            lastPitch = pitch;
            lastRoll = roll;
            listener.orientation(azimuth, pitch, roll);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    /** The smaller angle between two directions in degrees (so 179 and -179 are 2 apart). */
    private static double angleBetween(double a, double b) {
        double d = Math.abs(a - b) % 360;
        return d > 180 ? 360 - d : d;
    }
}
