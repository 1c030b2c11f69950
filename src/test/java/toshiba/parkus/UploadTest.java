/*
 * Robolectric tests of the upload path. Each test stores rows through DatabaseHelper, builds
 * MainActivity, calls sendData on the upload button, and reads back what a RecordingServer
 * received on each save route. The upload finishes asynchronously, so the tests wait on conditions
 * instead of asserting right away. Together they check that every row kind is posted to its own
 * route in anonymised form, that the tables empty after success, that rows stay on failure, and
 * that sensor rows are split into batches.
 */
package toshiba.parkus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.location.Location;
import android.view.View;
import android.widget.Button;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UploadTest {

    private RecordingServer server;
    private DatabaseHelper db;

    /**
     * A new server is started before each test and closed after it, so no test sees another test's
     * posts.
     */
    @Before
    public void startServer() throws Exception {
        server = new RecordingServer();
        db = MainActivityTest.acceptedUser(RuntimeEnvironment.getApplication());
    }

    @After
    public void stopServer() {
        server.close();
    }

    /**
     * Prepends "save/" to match the app's route path and returns the bodies recorded on that
     * route; index 0 is the first post, as the batching test relies on.
     */
    private List<String> posts(String route) {
        return server.received("save/" + route, 2);
    }

    /** Taps the upload button and waits until the task is done and the expected posts arrived. */
    private void upload(MainActivity main, int expectedPosts) throws InterruptedException {
        Button button = main.findViewById(R.id.sendDataBtn);
        main.sendData(button);
        // Both conditions are needed: the hidden button marks the end of the task, and the count
        // makes sure every expected post has been recorded before the assertions read them.
        RecordingServer.waitFor(() -> button.getVisibility() != View.VISIBLE && server.count() >= expectedPosts);
    }

    @Test
    public void uploadPostsEveryRowKindAnonymisedAndClearsTheTables() throws Exception {
        // Two location rows that differ only in time give two separate LocationData posts with
        // uniqueIds "user-1_1000" and "user-1_2000".
        for (String time : new String[]{"1000", "2000"}) {
            db.addLocationData(new LocationData.LocationDataBuilder().userId("user-1").latitude("51.5").longitude("-0.12")
                    .accuracy("5.0").speed("3.0").time(time).isExported("false").tripId("1").build());
        }
        db.addSensorData("Accelerometer", 3, 1L, new float[]{1f, 2f, 3f});
        db.addSensorData("Gyroscope", 3, 2L, new float[]{4f, 5f, 6f});
        Location parked = new Location("gps");
        parked.setLatitude(51.501);
        parked.setLongitude(-0.121);
        // Together with the two sensor rows this gives five posts: two location posts, one sensor
        // array holding both rows, one parking post and one feedback post, hence upload(main, 5).
        db.addParkingAvailabilityInfo(true, parked, "1", "51.5", "-0.12");
        db.addUserFeedback(false, "1");

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Button button = main.findViewById(R.id.sendDataBtn);
        assertEquals(View.VISIBLE, button.getVisibility());
        assertEquals("Upload Anonymised Journey Data (2)", button.getText().toString());
        upload(main, 5);
        assertEquals(View.INVISIBLE, button.getVisibility());

        List<String> locations = posts("LocationData");
        assertEquals(2, locations.size());
        JSONObject location = new JSONObject(locations.get(0));
        // The uniqueId is the user ID and the time joined by an underscore ("user-1" and "1000"
        // give "user-1_1000"), and the userId field itself is not sent.
        assertEquals("user-1_1000", location.getString("uniqueId"));
        assertEquals("51.5", location.getString("latitude"));
        assertFalse(location.has("userId"));
        JSONObject parking = new JSONObject(posts("ParkingAvailabilityData").get(0));
        // The availability flag goes out as the string "true", the destination is the pair of
        // strings passed to addParkingAvailabilityInfo, and latitude is the parked Location's
        // double.
        assertEquals("true", parking.getString("parkingAvailability"));
        assertEquals("51.5", parking.getString("destinationLatitude"));
        assertEquals(51.501, parking.getDouble("latitude"), 1e-9);
        // Sensor rows are sent as one JSON array, unlike the other kinds, which are sent one
        // object per post.
        JSONArray sensors = new JSONArray(posts("SensorsData").get(0));
        assertEquals(2, sensors.length());
        assertEquals("Accelerometer", sensors.getJSONObject(0).getString("sensor"));
        assertEquals("false", new JSONObject(posts("FeedbackData").get(0)).getString("feedback"));

        // After a successful upload, every unexported query returns no rows.
        assertEquals(0, db.getUnexportedLocationData().getCount());
        assertEquals(0, db.getUnexportedSensorData().getCount());
        assertEquals(0, db.getUnexportedParkingAvailabilityData().getCount());
        assertEquals(0, db.getUnexportedFeedbackData().getCount());
    }

    @Test
    public void anUnreachableServerKeepsTheDataAndTheUploadSaysItFailed() throws Exception {
        db.addLocationData(new LocationData.LocationDataBuilder().userId("user-1").latitude("51.5").longitude("-0.12")
                .time("1000").isExported("false").tripId("1").build());
        db.addUserFeedback(true, "1");
        // With the server closed before the upload, the connection fails and the error path runs.
        server.close();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Button button = main.findViewById(R.id.sendDataBtn);
        main.sendData(button);
        // The failure path is waited on through the toast, since the button does not hide on
        // failure.
        RecordingServer.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);

        assertEquals("Data export failed!", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, button.getVisibility());
        // The single location row and the single feedback row stay unexported, so a later upload
        // can still send them.
        assertEquals(1, db.getUnexportedLocationData().getCount());
        assertEquals(1, db.getUnexportedFeedbackData().getCount());
    }

    @Test
    public void moreSensorRowsThanABatchHoldsArePostedInTwoBatches() throws Exception {
        // Only sensor rows are stored, so the two expected posts are both SensorsData batches.
        for (int i = 0; i < 5003; i++) {
            db.addSensorData("Magnetometer", 3, i, new float[]{i, 0f, 0f});
        }
        upload(Robolectric.buildActivity(MainActivity.class).setup().get(), 2);
        List<String> batches = posts("SensorsData");
        assertEquals(2, batches.size());
        // 5003 rows split into a full batch of 5001 and a remainder of 5003 - 5001 = 2.
        assertEquals(5001, new JSONArray(batches.get(0)).length());
        assertEquals(2, new JSONArray(batches.get(1)).length());
    }
}
