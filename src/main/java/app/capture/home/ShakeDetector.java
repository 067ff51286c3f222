/*
 * Detects shakes from the first accelerometer using static state shared across the app, so only
 * one ShakeListener is held at a time. register installs one SensorEventListener at game rate.
 * Each event compares the sum of the three axes with the previous event's sum and reports a shake
 * when the change passes the threshold, at most once per interval. Every event is also passed on
 * as raw acceleration. unregister detaches the listener and clears the registered flag.
 */
package app.capture.home;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import java.util.List;

public abstract class ShakeDetector {

    /**
     * Threshold, in m/s², on the change in x + y + z between consecutive events.
     */
    private static float shakeThreshold = 15f;
    /**
     * Minimum gap between reported shakes, in milliseconds.
     */
    private static int shakeIntervalMs = 200;

    private static SensorManager sensorManager;
    private static ShakeListener listener;

    private static boolean registered;

    public static boolean isRegistered() {
        return registered;
    }

    public static void register(Context context, ShakeListener listenerCallback) {
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        List sensors = sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER);

        if (sensors.size() > 0) {
            Sensor accelerometer = (Sensor) sensors.get(0);
            // If no accelerometer exists, nothing is registered and registered keeps its previous
            // value. A later register call replaces the stored listener.
            registered = sensorManager.registerListener(sensorListener, accelerometer, SensorManager.SENSOR_DELAY_GAME);
            listener = listenerCallback;
        }
    }

    private static SensorEventListener sensorListener = new SensorEventListener() {
        private long currentTimestamp = 0;
        private long lastTimestamp = 0;
        private long lastShakeTime = 0;
        private long deltaTime = 0;
        private float x = 0;
        private float y = 0;
        private float z = 0;
        private float prevX = 0;
        private float prevY = 0;
        private float prevZ = 0;
        private float delta = 0;

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {}

        @Override
        public void onSensorChanged(SensorEvent event) {
            this.currentTimestamp = event.timestamp;
            this.x = event.values[0];
            this.y = event.values[1];
            this.z = event.values[2];

            // The first event only seeds the previous values and timestamps. These fields are
            // never reset, so after unregister and register the first new event is compared with
            // the last old one.
            if (lastTimestamp == 0L) {
                this.lastTimestamp = this.currentTimestamp;
                this.lastShakeTime = this.currentTimestamp;
                this.prevX = x;
                this.prevY = y;
                this.prevZ = z;
            } else {
                this.deltaTime = this.currentTimestamp - this.lastTimestamp;
                // Events with an equal or earlier timestamp are skipped and do not update the
                // previous values.
                if (this.deltaTime > 0L) {
                    // Example: previous axes (0, 0, 9.8) sum to 9.8 and current axes (12, 4, 9.8)
                    // sum to 25.8, so delta is 16, which is above 15. Opposite changes on two axes
                    // cancel in the sum.
                    this.delta = Math.abs(x + y + z - this.prevX - this.prevY - this.prevZ);
                    if (Float.compare(this.delta, shakeThreshold) > 0) {
                        // Event timestamps are in nanoseconds, the interval in milliseconds.
                        if (this.currentTimestamp - this.lastShakeTime >= shakeIntervalMs * 1000000L) {
                            listener.onShake(this.delta);
                        }
                        // This moves on every above-threshold event, even an unreported one. So
                        // continuous shaking with events under 200 ms apart reports only the
                        // first.
                        this.lastShakeTime = this.currentTimestamp;
                    }
                    this.prevX = x;
                    this.prevY = y;
                    this.prevZ = z;
                    this.lastTimestamp = this.currentTimestamp;
                }
            }
            // Called for every event, including the seeding one and those with skipped timestamps.
            listener.onAcceleration(x, y, z);
        }
    };

    public static void unregister() {
        registered = false;
        try {
            if (sensorManager != null && sensorListener != null) {
                sensorManager.unregisterListener(sensorListener);
            }
        } catch (Exception e) { }
    }

    public interface ShakeListener {
        void onAcceleration(float x, float y, float z);
        void onShake(float force);
    }
}
