/*
 * Drives FindParkingActivity through MainActivity as a user would, with Robolectric shadows for
 * the geocoder, GPS and dialogs. The geocoder shadow knows one place, dynamic proxies record every
 * call made on the maps delegates into mapCalls, and RecordingServer serves the heatmap edges. One
 * test follows a trip from search through sensor start, the arrival questions and teardown, then
 * checks the stored rows. Another checks that an unknown place ends without a trip, and the third
 * checks heatmap drawing and its timed refresh.
 */
package toshiba.parkus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.EditText;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.internal.ICameraUpdateFactoryDelegate;
import com.google.android.gms.maps.internal.IGoogleMapDelegate;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Array;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = FindParkingActivityTest.GeocodingService.class)
public class FindParkingActivityTest {

    /** The geocoding service's stand-in: it knows one place. */
    @Implements(Geocoder.class)
    public static class GeocodingService {
        @Implementation
        protected List<Address> getFromLocationName(String locationName, int maxResults) {
            // Any other name yields an empty list, which findDestination treats as not found.
            if (!locationName.equals("Trafalgar Square")) {
                return Collections.emptyList();
            }
            Address address = new Address(Locale.UK);
            // The trip test measures its fixes against these coordinates.
            address.setLatitude(51.508);
            address.setLongitude(-0.1281);
            return Collections.singletonList(address);
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    /** Calls made on the maps stand-in: {method name, arguments}. */
    private final List<Object[]> mapCalls = Collections.synchronizedList(new ArrayList<>());

    /** A maps-service stand-in for a delegate interface: records each call, answers another stand-in. */
    @SuppressWarnings("unchecked")
    private <T> T mapsDelegate(Class<T> type) {
        // Every interface method is routed through this handler, so the GoogleMap and
        // CameraUpdateFactory wrappers run against it and each call is logged.
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            mapCalls.add(new Object[]{method.getName(), args});
            Class<?> answer = method.getReturnType();
            if (answer.isInterface()) {
                // Interface-typed results get another recording proxy, so calls on returned
                // objects are recorded too; this is how each Polyline.remove shows up as "remove".
                return mapsDelegate(answer);
            }
            // A primitive result gets its zero value by reading element 0 of a fresh one-element
            // array, such as 0 for int or false for boolean. void and object types get null.
            return answer.isPrimitive() && answer != void.class ? Array.get(Array.newInstance(answer, 1), 0) : null;
        });
    }

    private List<Object> mapArguments(String methodName) {
        List<Object> out = new ArrayList<>();
        // Iterating a synchronizedList needs a manual lock on the list, because the proxy may
        // record calls from another thread at the same time.
        synchronized (mapCalls) {
            for (Object[] call : mapCalls) {
                if (call[0].equals(methodName)) {
                    // Only the first argument of each call is kept, or null for a call with no
                    // arguments.
                    out.add(call[1] == null ? null : ((Object[]) call[1])[0]);
                }
            }
        }
        return out;
    }

    /** Types the destination on the main screen and searches, as a user would. */
    private ActivityController<FindParkingActivity> searchFor(String destination) {
        // Granting the permission first makes FindParkingActivity request location updates
        // directly instead of prompting.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((EditText) main.findViewById(R.id.user_input)).setText(destination);
        main.findParking(null);
        // FindParkingActivity is built from the intent MainActivity actually started, so it gets
        // the real extra.
        return Robolectric.buildActivity(FindParkingActivity.class, shadowOf(main).getNextStartedActivity()).setup();
    }

    private static Location fix(double latitude, long time) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(-0.1281);
        location.setAccuracy(5f);
        location.setTime(time);
        location.setElapsedRealtimeNanos(time * 1_000_000);
        return location;
    }

    /** The named columns of the cursor's last row, joined by spaces. */
    private static String lastRow(Cursor cursor, String... columns) {
        cursor.moveToLast();
        StringBuilder row = new StringBuilder();
        for (String column : columns) {
            row.append(row.length() > 0 ? " " : "").append(cursor.getString(cursor.getColumnIndex(column)));
        }
        return row.toString();
    }

    private void answer(String message, int button) {
        // Always takes the newest dialog, so each question must be answered before the next one is
        // checked.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(message, shadowOf(dialog).getMessage().toString());
        dialog.getButton(button).performClick();
        // The click's listener runs through the main looper, so idling lets it finish before the
        // next check.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aTripRecordsFixesStartsSensorsNearbyAndAsksOnArrival() {
        DatabaseHelper db = MainActivityTest.acceptedUser(app);
        ActivityController<FindParkingActivity> controller = searchFor("Trafalgar Square");
        FindParkingActivity activity = controller.get();
        assertTrue(db.getEnRoute());
        // Nothing is started in onCreate, which holds when Config.restrictSensorData is on.
        assertEquals(null, shadowOf(activity).getNextStartedService());
        // While the user is en route, reopening the main screen sends them back to this trip with
        // the same destination.
        MainActivity reopened = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent back = shadowOf(reopened).getNextStartedActivity();
        assertEquals(FindParkingActivity.class.getName(), back.getComponent().getClassName());
        assertEquals("Trafalgar Square", back.getStringExtra("user_input"));

        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // 51.5215 is 0.0135 degrees north of 51.508 on the same longitude, about 1.5 km.
        shadowOf(lm).simulateLocation(fix(51.5215, 10_000)); // 1.5 km away: inside the collection radius
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(BackgroundSensorService.class.getName(),
                shadowOf(activity).getNextStartedService().getComponent().getClassName());
        // No dialog yet: this fix is outside the parking radius.
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());

        // 0.0009 degrees north is about 100 m, inside the default radius of 200.
        shadowOf(lm).simulateLocation(fix(51.5089, 20_000)); // 100 m away: arrived
        shadowOf(Looper.getMainLooper()).idle();
        answer("Were there parking spaces near your destination?", AlertDialog.BUTTON_POSITIVE);
        answer("Were the parking suggestions useful?", AlertDialog.BUTTON_NEGATIVE);
        assertTrue(activity.isFinishing());
        // onPause's cleanup runs only when the controller drives the lifecycle.
        controller.pause().stop().destroy();
        assertFalse(db.getEnRoute());
        assertEquals(BackgroundSensorService.class.getName(),
                shadowOf(activity).getNextStoppedService().getComponent().getClassName());

        assertEquals(2, db.getUnexportedLocationData().getCount());
        // Only the two fixes were recorded. uniqueId joins the user name and the fix time, so
        // user-1 and 20000 give user-1_20000.
        assertEquals("51.5089 1 user-1_20000", lastRow(db.getUnexportedLocationData(), "latitude", "tripId", "uniqueId"));
        assertEquals(1, db.getUnexportedParkingAvailabilityData().getCount());
        assertEquals("true 1 51.508", lastRow(db.getUnexportedParkingAvailabilityData(),
                "parkingAvailability", "tripId", "destinationLatitude"));
        assertEquals("false 1", lastRow(db.getUnexportedFeedbackData(), "feedback", "tripId"));
        // The trip id advanced after the parking answer was stored, yet every row above carries 1.
        assertEquals("2", DatabaseHelper.currentTripId);
    }

    @Test
    public void anUnknownDestinationFinishesWithoutATrip() {
        DatabaseHelper db = MainActivityTest.acceptedUser(app);
        FindParkingActivity activity = searchFor("Nowhere At All").get();
        assertTrue(activity.isFinishing());
        // The flag is never set, because onCreate finishes before updateEnRoute.
        assertFalse(db.getEnRoute());
        assertEquals("Destination not found", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theHeatmapDrawsServedEdgesAndRefreshesWhileTheSettingIsOn() throws Exception {
        DatabaseHelper db = MainActivityTest.acceptedUser(app);
        try (RecordingServer server = new RecordingServer()) {
            server.edges = "[{\"startLatitude\":51.508,\"startLongitude\":-0.1281,\"endLatitude\":51.509,"
                    + "\"endLongitude\":-0.128,\"parkingAvailability\":\"true\"},{\"startLatitude\":51.508,"
                    + "\"startLongitude\":-0.1281,\"endLatitude\":51.507,\"endLongitude\":-0.129,\"parkingAvailability\":\"false\"}]";
            CameraUpdateFactory.zza(mapsDelegate(ICameraUpdateFactoryDelegate.class));
            FindParkingActivity activity = searchFor("Trafalgar Square").get();
            // onMapReady is called directly with a GoogleMap over a recording proxy, so every
            // marker, camera and polyline call lands in mapCalls.
            activity.onMapReady(new GoogleMap(mapsDelegate(IGoogleMapDelegate.class)));
            assertEquals(new LatLng(51.508, -0.1281), ((MarkerOptions) mapArguments("addMarker").get(0)).getPosition());
            assertEquals(new LatLng(51.508, -0.1281), mapArguments("newLatLngZoom").get(0));
            // The edges are fetched on Volley's threads, so the test waits until both polylines
            // have been added.
            RecordingServer.waitFor(() -> mapArguments("addPolyline").size() == 2);

            // 200 is the default parking radius of an accepted user.
            assertEquals("latitude=51.508&longitude=-0.1281&radius=200", server.received("get/AvailabilityEdges", 1).get(0));
            PolylineOptions available = (PolylineOptions) mapArguments("addPolyline").get(0);
            assertEquals(Color.GREEN, available.getColor());
            // Point 0 is the edge's start and point 1 its end.
            assertEquals(new LatLng(51.509, -0.128), available.getPoints().get(1));
            assertEquals(Color.RED, ((PolylineOptions) mapArguments("addPolyline").get(1)).getColor());

            // Advancing the looper by one interval fires the refresh, which fetches again and
            // redraws.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(toshiba.parkus.Config.heatmapRefreshInterval));
            RecordingServer.waitFor(() -> mapArguments("addPolyline").size() == 4);
            // The redraw removed the two earlier lines before adding two new ones, which makes
            // four adds in total.
            assertEquals(2, mapArguments("remove").size());

            // With the setting off, the next tick neither loads nor reposts.
            db.updateHeatmap(false);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(toshiba.parkus.Config.heatmapRefreshInterval));
            // The pause gives any unwanted request time to reach the server before the requests
            // are counted.
            Thread.sleep(300);
            // Two requests: the first load and the single refresh.
            assertEquals(2, server.received("get/AvailabilityEdges", 1).size());
        }
    }
}
