/*
 * Checks that BackgroundSensorService turns each sensor event into one unexported row of the
 * current trip. The test registers three sensors with the sensor manager shadow, creates the
 * service, fires one event per sensor and reads the rows back through DatabaseHelper.
 */
package toshiba.parkus;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.Cursor;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

@RunWith(RobolectricTestRunner.class)
public class BackgroundSensorServiceTest {

    @Test
    public void eachReadingBecomesARowOfTheCurrentTrip() {
        Context app = RuntimeEnvironment.getApplication();
        DatabaseHelper db = MainActivityTest.acceptedUser(app);
        ShadowSensorManager sensors = shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE));
        int[] types = {Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_MAGNETIC_FIELD, Sensor.TYPE_GYROSCOPE};
        Sensor[] devices = new Sensor[3];
        for (int i = 0; i < 3; i++) {
            devices[i] = ShadowSensor.newInstance(types[i]);
            sensors.addSensor(devices[i]);
        }
        Robolectric.buildService(BackgroundSensorService.class).create();

        for (int i = 0; i < 3; i++) {
            SensorEvent event = SensorEventBuilder.newBuilder()
                    .setSensor(devices[i]).setValues(new float[]{types[i], 0f, 0f}).build();
            sensors.sendSensorEventToListeners(event);
        }

        Cursor rows = db.getUnexportedSensorData();
        assertEquals(3, rows.getCount());
        String[] names = {"Accelerometer", "Magnetometer", "Gyroscope"};
        for (int i = 0; i < 3; i++) {
            rows.moveToPosition(i);
            // Rows come back in event order, so the names line up by position with accelerometer,
            // magnetometer and gyroscope.
            assertEquals(names[i], rows.getString(rows.getColumnIndex("sensor")));
            assertEquals(String.valueOf((float) types[i]), rows.getString(rows.getColumnIndex("val_x")));
            // All three rows belong to trip "1", the first trip id after acceptedUser.
            assertEquals("1", rows.getString(rows.getColumnIndex("tripId")));
        }
    }
}
