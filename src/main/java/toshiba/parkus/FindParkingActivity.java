/*
 * Geocodes the destination passed in the "user_input" extra, marks the user en route and shows the
 * target on a map with availability edges that are fetched from the server and redrawn on a timer.
 * Each GPS fix is stored as a LocationData row, and its distance to the destination decides when
 * the sensor service starts and when arrival fires, once. On arrival the screen either finishes at
 * once or asks two Yes/No questions, stores the answers and then finishes. onPause clears the en
 * route flag and stops the service only when the screen is finishing, and onDestroy removes the
 * timer and the location updates.
 */
package toshiba.parkus;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.JsonArrayRequest;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The trip to a destination: shows it on the map with the parking availability heatmap, records
 * every GPS fix, runs the sensor service near the destination and asks about parking on arrival.
 * The trip ends when this screen finishes; leaving the app with Home keeps it running.
 */
public class FindParkingActivity extends AppCompatActivity implements OnMapReadyCallback, LocationListener {

    private static final String TAG = "ParkUs";
    /**
     * onRequestPermissionsResult matches this code to pick out the answer to this screen's own
     * permission prompt.
     */
    private static final int LOCATION_PERMISSION_REQUEST = 1;
    private DatabaseHelper db;
    private String destination;
    private Location destinationLocation;
    private GoogleMap map;
    private final List<Polyline> heatmap = new ArrayList<>();
    private final Handler heatmapHandler = new Handler();
    private LocationManager locationManager;
    /**
     * Keeps the sensor service to one start per screen, whether that start comes from onCreate or
     * from the first fix inside the collection radius.
     */
    private boolean sensorServiceStarted = false;
    /**
     * Set by the first fix inside the parking radius, so onArrival runs once even though fixes
     * keep arriving every second while the dialogs are open.
     */
    private boolean arrived = false;

    /**
     * Reloads the heatmap every Config.heatmapRefreshInterval while the setting is on.
     */
    private final Runnable heatmapRefresh = new Runnable() {
        @Override
        public void run() {
            // The setting is read at every tick. Turning it off stops the loop because the
            // runnable is not reposted, and it stays stopped for this screen even if the setting
            // is turned back on.
            if (db.shouldUpdateHeatmap()) {
                loadHeatmap();
                // Reposting after each load keeps exactly one refresh pending, which onDestroy can
                // then remove.
                heatmapHandler.postDelayed(this, Config.heatmapRefreshInterval);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_find_parking);
        db = new DatabaseHelper(this);

        destination = getIntent().getStringExtra("user_input");
        destinationLocation = findDestination(destination);
        // A null result ends the screen before the trip starts, so the en route flag and the
        // sensor service are never touched.
        if (destinationLocation == null) {
            Toast.makeText(this, "Destination not found", Toast.LENGTH_SHORT).show();
            // The return is needed because onMapReady and onLocationChanged both read
            // destinationLocation, which is null here.
            finish();
            return;
        }
        // The flag lets a reopened MainActivity send the user back to this trip; onPause clears it
        // when this screen finishes.
        db.updateEnRoute("true");
        // With restrictSensorData off, sensors record for the whole trip; with it on,
        // onLocationChanged starts them only inside the collection radius.
        if (!Config.restrictSensorData) {
            startSensorService();
        }

        MapFragment mapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.map);
        mapFragment.getMapAsync(this);

        // If the permission is already held, updates start now; otherwise they start from
        // onRequestPermissionsResult after a grant, and a denial leaves the screen with no fixes
        // and therefore no arrival.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            startLocationUpdates();
        } else {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, LOCATION_PERMISSION_REQUEST);
        }
    }

    /**
     * @return the first address found for the destination, or null when there is none
     */
    private Location findDestination(String destination) {
        if (TextUtils.isEmpty(destination)) {
            return null;
        }
        try {
            // Asks for at most one match. getFromLocationName throws IOException when the service
            // can't be reached, and that case is treated the same as no match.
            List<Address> addresses = new Geocoder(this).getFromLocationName(destination, 1);
            if (addresses == null || addresses.isEmpty()) {
                return null;
            }
            // The provider name stays empty because this Location only carries coordinates for
            // distanceTo and the map.
            Location location = new Location("");
            location.setLatitude(addresses.get(0).getLatitude());
            location.setLongitude(addresses.get(0).getLongitude());
            return location;
        } catch (IOException e) {
            Log.d(TAG, "Geocoder: " + e.getMessage());
            return null;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // grantResults is empty when the prompt was interrupted, so the length is checked before
        // index 0 is read.
        if (requestCode == LOCATION_PERMISSION_REQUEST && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startLocationUpdates();
        }
    }

    private void startLocationUpdates() {
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // Requests GPS fixes at most every 1000 ms with no minimum distance; they are delivered to
        // onLocationChanged on the main looper.
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, this);
    }

    private void startSensorService() {
        startService(new Intent(this, BackgroundSensorService.class));
        sensorServiceStarted = true;
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;
        // The map only arrives after onCreate has succeeded, so destinationLocation is non-null
        // here.
        LatLng target = new LatLng(destinationLocation.getLatitude(), destinationLocation.getLongitude());
        map.addMarker(new MarkerOptions().position(target).title(destination));
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(target, 15));
        loadHeatmap();
        // The first load runs only once the map exists, because drawHeatmap adds polylines to map;
        // later loads follow one interval apart.
        heatmapHandler.postDelayed(heatmapRefresh, Config.heatmapRefreshInterval);
    }

    /**
     * The stored radius is whatever was typed in Settings; anything that is not a number counts
     * as the default.
     */
    private int getParkingRadius() {
        // For example, a stored "300" gives 300, while "" or "3km" falls back to
        // Config.defaultParkingRadius.
        try {
            return Integer.parseInt(db.getParkingRadius());
        } catch (NumberFormatException e) {
            return Integer.parseInt(Config.defaultParkingRadius);
        }
    }

    private void loadHeatmap() {
        // The query is centred on the destination, not on the current fix. With the test's values
        // it reads latitude=51.508&longitude=-0.1281&radius=200.
        String url = MainActivity.baseUrl + "/get/AvailabilityEdges?latitude=" + destinationLocation.getLatitude()
                + "&longitude=" + destinationLocation.getLongitude() + "&radius=" + getParkingRadius();
        JsonArrayRequest request = new JsonArrayRequest(Request.Method.GET, url, null,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        // Volley delivers responses on the main thread, so drawing on map here is
                        // safe from the UI side.
                        drawHeatmap(response);
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // A failed request leaves the previous edges on the map, and the next refresh
                // tries again.
                VolleyLog.d("Error: " + error.getMessage());
            }
        });
        AppController.getInstance().addToRequestQueue(request, "json_array_req");
    }

    /**
     * Replaces the drawn edges with the served ones: green where parking was available, red where
     * it was not.
     */
    private void drawHeatmap(JSONArray edges) {
        // Old lines are removed before parsing. If an entry then fails to parse, the edges before
        // it stay drawn and the rest are dropped.
        for (Polyline line : heatmap) {
            line.remove();
        }
        heatmap.clear();
        try {
            for (int i = 0; i < edges.length(); i++) {
                JSONObject e = edges.getJSONObject(i);
                AvailabilityEdge edge = new AvailabilityEdge(
                        new LatLng(e.getDouble("startLatitude"), e.getDouble("startLongitude")),
                        new LatLng(e.getDouble("endLatitude"), e.getDouble("endLongitude")),
                        "true".equals(e.getString("parkingAvailability")) ? Color.GREEN : Color.RED);
                Log.d(TAG, edge.toString());
                heatmap.add(map.addPolyline(new PolylineOptions()
                        .add(edge.getStart(), edge.getEnd()).color(edge.getColor())));
            }
        } catch (JSONException e) {
            Log.d(TAG, "Heatmap: " + e.getMessage());
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        // distanceTo gives metres along the ground, and both radii are compared against this
        // value.
        float distance = location.distanceTo(destinationLocation);
        // Every fix is stored under DatabaseHelper.currentTripId with isExported "false", so it
        // waits in the unexported rows.
        LocationData locationData = new LocationData.LocationDataBuilder()
                .userId(DatabaseHelper.db_username)
                .accuracy(String.valueOf(location.getAccuracy()))
                .altitude(String.valueOf(location.getAltitude()))
                .bearing(String.valueOf(location.getBearing()))
                .latitude(String.valueOf(location.getLatitude()))
                .longitude(String.valueOf(location.getLongitude()))
                .speed(String.valueOf(location.getSpeed()))
                .time(String.valueOf(location.getTime()))
                .userDestination(destination)
                .distanceToDestination(String.valueOf(distance))
                .isExported("false")
                .tripId(DatabaseHelper.currentTripId)
                .build();
        db.addLocationData(locationData);

        // In the test, a fix 1.5 km away is inside the 2000 collection radius and starts the
        // service. Only a fix within the parking radius, 200 by default, counts as arrival.
        if (Config.restrictSensorData && !sensorServiceStarted && distance <= db.getCollectionRadius()) {
            startSensorService();
        }
        if (!arrived && distance <= getParkingRadius()) {
            arrived = true;
            onArrival(location);
        }
    }

    /**
     * Asks whether there were parking spaces, then whether the suggestions helped, and ends the
     * trip.
     */
    private void onArrival(final Location location) {
        // With dialogs off, no parking or feedback row is stored and the trip ends at once.
        if (!Config.displayDialogs) {
            finish();
            return;
        }
        // Read before addParkingAvailabilityInfo advances the trip id.
        final String tripId = DatabaseHelper.currentTripId;
        DialogInterface.OnClickListener onAnswer = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Yes means the positive button was pressed. The row pairs the fix that triggered
                // arrival with the geocoded destination.
                db.addParkingAvailabilityInfo(which == DialogInterface.BUTTON_POSITIVE, location, tripId,
                        String.valueOf(destinationLocation.getLatitude()),
                        String.valueOf(destinationLocation.getLongitude()));
                // The second question appears only after the first is answered. It reuses the
                // captured id, so both rows carry the same trip even though currentTripId has
                // moved on; in the test both rows carry 1 while the id becomes "2".
                askForFeedback(tripId);
            }
        };
        ask("Were there parking spaces near your destination?", onAnswer);
    }

    private void askForFeedback(final String tripId) {
        DialogInterface.OnClickListener onAnswer = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                db.addUserFeedback(which == DialogInterface.BUTTON_POSITIVE, tripId);
                // Finishing after the last answer is what makes onPause end the trip.
                finish();
            }
        };
        ask("Were the parking suggestions useful?", onAnswer);
    }

    /**
     * A Yes/No question; onAnswer tells the answers apart by the button.
     */
    private void ask(String question, DialogInterface.OnClickListener onAnswer) {
        new AlertDialog.Builder(this)
                .setMessage(question)
                .setPositiveButton("Yes", onAnswer)
                .setNegativeButton("No", onAnswer)
                .show();
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    /**
     * Back, an unknown destination or arrival finish the screen, which ends the trip before
     * MainActivity resumes and looks at the en route flag.
     */
    @Override
    protected void onPause() {
        super.onPause();
        // isFinishing separates ending the trip from going to the background, where the trip and
        // the sensors keep running.
        if (isFinishing()) {
            db.updateEnRoute("false");
            stopService(new Intent(this, BackgroundSensorService.class));
        }
    }

    @Override
    protected void onDestroy() {
        // Without this, a pending refresh would still call loadHeatmap after the screen is gone.
        heatmapHandler.removeCallbacks(heatmapRefresh);
        // locationManager stays null when the permission was never granted, since only
        // startLocationUpdates sets it.
        if (locationManager != null) {
            locationManager.removeUpdates(this);
        }
        super.onDestroy();
    }
}
