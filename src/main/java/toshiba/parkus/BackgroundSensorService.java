/*
 * Collects motion and magnetic readings in the background. onCreate opens a DatabaseHelper, starts
 * a background-priority HandlerThread and registers this listener for the accelerometer,
 * magnetometer and gyroscope with that thread's Handler. onSensorChanged therefore runs on that
 * thread and stores one SensorDataTable row per event. The static counters tally stored events per
 * sensor and are readable from other classes. onDestroy unregisters the listener before stopping
 * the thread.
 */
package toshiba.parkus;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Process;
import android.support.annotation.Nullable;

public class BackgroundSensorService extends Service implements SensorEventListener {

    public static int accCount = 0;
    public static int mgnCount = 0;
    public static int gyroCount = 0;

    DatabaseHelper db;
    private Sensor mAccelerometer, mMagnetometer, mGyroscope;
    private SensorManager mSensorManager;
    private Handler mSensorHandler;
    private HandlerThread mSensorThread;

    float[] stepArray = new float[]{0};
    /**
     * Sampling periods are in microseconds: 40 * 1000 asks for an accelerometer or gyroscope event
     * about every 40 ms (25 per second), and 200 * 1000 for a magnetometer event about every 200
     * ms (5 per second); the system may deliver faster or slower.
     */
    private int accSamplingRate = 40 * 1000;
    private int mgnSamplingRate = 200 * 1000;
    private int gyroSamplingRate = 40 * 1000;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        // START_STICKY asks the system to recreate the service after it is killed, which runs
        // onCreate again and registers the sensors anew.
        return START_STICKY;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // The one-argument constructor reads the last stored user row, so a user must have been
        // stored before this service starts.
        db = new DatabaseHelper(this);

        /**
         * Initialise sensors
         */
        mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        mAccelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        mMagnetometer = mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        mGyroscope = mSensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);

        /**
         * Initialise thread, where data is collected from sensors into database
         */
        mSensorThread = new HandlerThread("Sensor thread", Process.THREAD_PRIORITY_BACKGROUND);
        // The thread must be started before getLooper, which returns null for a thread that has
        // not started.
        mSensorThread.start();
        mSensorHandler = new Handler(mSensorThread.getLooper());

        registerAccelerometer();
        registerMagnetometer();
        registerGyroscope();
    }

    private void registerGyroscope() {
        mSensorManager.registerListener(this, mGyroscope,
                gyroSamplingRate, mSensorHandler);
    }

    private void registerMagnetometer() {
        mSensorManager.registerListener(this, mMagnetometer,
                mgnSamplingRate, mSensorHandler);
    }

    private void registerAccelerometer() {
        mSensorManager.registerListener(this, mAccelerometer,
                accSamplingRate, mSensorHandler);
    }

    private void unregisterSensors() {
        // Unregistering first stops new events from being posted; quitSafely then lets events
        // already queued finish before the looper ends.
        mSensorManager.unregisterListener(this);
        mSensorThread.quitSafely();
    }

    @Override
    public void onDestroy() {
        unregisterSensors();
        super.onDestroy();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service can only be started, not bound.
        return null;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        // not needed
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() == Sensor.TYPE_GYROSCOPE) {
            gyroCount++;
            db.addSensorData("Gyroscope", event.accuracy, event.timestamp, event.values);
        }
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            accCount++;
            db.addSensorData("Accelerometer", event.accuracy, event.timestamp, event.values);
        }
        if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
            mgnCount++;
            db.addSensorData("Magnetometer", event.accuracy, event.timestamp, event.values);
        }
    }
}
