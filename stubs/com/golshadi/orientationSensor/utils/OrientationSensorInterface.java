/*
 * Small replacement for Android-Orientation-Sensor's OrientationSensorInterface
 * (com.golshadi.orientationSensor.utils), which no registry here serves. Written from the app's calls.
 */
package com.golshadi.orientationSensor.utils;

public interface OrientationSensorInterface {

    /** Angles in degrees, each from -180 to 180 (pitch from -90 to 90). */
    void orientation(Double azimuth, Double pitch, Double roll);
}
