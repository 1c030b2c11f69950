/*
 * Runs the main screen. A typed destination or a tapped search-history row is stored as the user's
 * destination and opens FindParkingActivity. Each resume checks the location providers, reopens
 * FindParkingActivity if a route is active, and shows how many location rows still wait for
 * upload. The upload task queues Volley POSTs for sensor batches, parking availability, feedback
 * and location rows, counting each one in requests. It then waits on the answers semaphore until
 * each post has been answered, and deletes the tables only if no post reported an error.
 */
package toshiba.parkus;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Semaphore;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {

    private static final String TAG = "ParkUs";
    // Package-visible so that a run or a test can point the app at another server.
    static String baseUrl = "https://upload-server.example/parkus";
    private Button sendDataButton;
    private DatabaseHelper db;
    private EditText user_input;
    private long startExportTime;
    private SimpleCursorAdapter historyAdapter;
    /**
     * This is the batch size for sensor posts. A batch is sent once it holds more than this, so
     * 12000 rows go out as posts of 5001, 5001 and 1998.
     */
    private static final int sensorBagSize = 5000;
    /**
     * Set when an upload starts and cleared in onPostExecute. onResume reads it so the button
     * stays disabled while an upload runs.
     */
    private boolean sending = false;
    /**
     * Each queued post releases one permit when it is answered, so the upload task waits for all
     * the answers; any error keeps the tables for the next upload.
     */
    private final Semaphore answers = new Semaphore(0);
    /**
     * Counts the posts queued by the current upload; the task waits for this many permits. It is
     * reset to zero at the start of each run.
     */
    private int requests;
    /**
     * Set by any error listener. onPostExecute reads it to decide whether the tables are deleted.
     */
    private boolean exportFailed;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Until the terms are accepted there is no user, and DatabaseHelper cannot be opened.
        if (getSharedPreferences("PREFERENCE", MODE_PRIVATE).getBoolean("isFirstRun", true)) {
            startActivity(new Intent(this, TermsConditionsActivity.class));
            finish();
            return;
        }
        setContentView(R.layout.activity_main);
        db = new DatabaseHelper(this);

        user_input = findViewById(R.id.user_input);
        InputMethodManager imm = (InputMethodManager) getSystemService(
                Activity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(user_input.getWindowToken(), 0);

        ListView listView = findViewById(R.id.historyList);
        TextView textView = new TextView(this);
        textView.setText("Recent Searches");
        // The header sits at list position 0, so the row positions reported by the item click
        // listener include it. It is not selectable, so tapping it opens nothing.
        listView.addHeaderView(textView, null, false);
        // Fills the list once here; onResume rebuilds it on every return to this screen.
        setHistoryList();

        user_input.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                Log.d(TAG, "onEditorAction");
                boolean handled = false;
                // && binds tighter than ||. The Enter key therefore counts only when keyEvent is
                // non-null and the event is a key-down, while the three IME actions count whatever
                // the event is.
                if (id == EditorInfo.IME_ACTION_SEARCH ||
                        id == EditorInfo.IME_ACTION_DONE ||
                        id == EditorInfo.IME_ACTION_SEND ||
                        keyEvent != null &&
                                keyEvent.getAction() == KeyEvent.ACTION_DOWN &&
                                keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                    Intent i = new Intent(MainActivity.this, FindParkingActivity.class);
                    startFindParking(i);
                    handled = true;
                }
                // Returning true consumes the action, so the editor does nothing further with it.
                return handled;
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        /* To see if location services is activated */
        checkLocationPermission();
        sendDataButton = findViewById(R.id.sendDataBtn);

        /* Hide/show send anonymised data button, dependant on whether
        there is data to be sent or not */
        int unexported = countUnexportedLocationData();
        if (unexported == 0) {
            sendDataButton.setVisibility(View.INVISIBLE);
        } else {
            sendDataButton.setVisibility(View.VISIBLE);
        }

        // Check if en route, if yes, load findparkingactivity
        if (db.getEnRoute()) {
            Intent i = new Intent(this, FindParkingActivity.class);
            // The extra carries the destination stored for the current user, not the text now in
            // the field.
            i.putExtra("user_input", db.getUserDestination(db.db_username));
            startActivity(i);
        }

        /* If data is being exported, disable the button */
        if (sending)
            sendDataButton.setEnabled(false);
        else
            sendDataButton.setEnabled(true);
        // The number counts location rows only; sensor, feedback and parking rows are not
        // included.
        sendDataButton.setText("Upload Anonymised Journey Data (" + unexported + ")");

        // Refresh history list on resume
        setHistoryList();
        // Selecting the old text means the next typing replaces it.
        user_input.selectAll();

    }

    /** The number of unexported location rows; the cursor that counts them is closed. */
    private int countUnexportedLocationData() {
        // The cursor is closed before returning, so callers receive only the count.
        Cursor c = db.getUnexportedLocationData();
        int count = c.getCount();
        c.close();
        return count;
    }

    private boolean isWiFiOn() {
        ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        return wifi.isConnected();
    }

    /**
     * Load findparking screen
     *
     * @param view
     */
    public void findParking(View view) {
        // user_input is null only when onCreate returned early for the terms screen; then nothing
        // is started.
        if (user_input != null) {
            Intent i = new Intent(this, FindParkingActivity.class);
            startFindParking(i);
        }
    }

    /**
     * Send data to the server.
     *
     * @param v
     */
    public void sendData(View v) {
        // onPostExecute reads this to log how long the upload took.
        startExportTime = System.currentTimeMillis();
        // Each tap starts a new task. The task itself disables the button from its background
        // step.
        new sendDataTask().execute();
    }

    /**
     * Open the settings screen.
     *
     * @param view
     */
    public void openSettings(View view) {
        Intent i = new Intent(this, SettingsActivity.class);
        startActivity(i);
    }


    private void sendFeedbackInfo() throws JSONException {
        // Each row is posted on its own, in cursor order. The cursor is closed once all posts are
        // queued, not once they are answered.
        Cursor c = db.getUnexportedFeedbackData();

        Log.d("Feedback", "Feedback info count: " + c.getCount());

        if (c.getCount() > 0) {
            c.moveToFirst();
            JSONObject obj;
            for (int i = 0; i < c.getCount(); i++) {
                obj = new JSONObject();
                obj.put("uniqueId", c.getString(c.getColumnIndex("uniqueId")));
                obj.put("tripId", c.getString(c.getColumnIndex("tripId")));
                obj.put("time", c.getString(c.getColumnIndex("time")));
                obj.put("feedback", c.getString(c.getColumnIndex("feedback")));
                String jsonString = obj.toString();
                Log.d("Feedback", jsonString);
                exportData(obj, "/save/FeedbackData");
                c.moveToNext();
            }

        }
        c.close();
    }

    /**
     * Posts one object to baseUrl + path. Replies and errors are logged and counted for the upload
     * task, and nothing here marks the row as exported.
     */
    private void exportData(JSONObject obj, String path) {
        Log.d(TAG, obj.toString());
        String tag_json_obj = "json_obj_req";
        // path begins with a slash, so a call with /save/FeedbackData posts to baseUrl followed by
        // that path.
        String url = baseUrl + path;
        JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.POST,
                url, obj,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        Log.d(TAG, response.toString());
                        // Volley calls both listeners on the main thread, and each releases
                        // exactly one permit, so every post balances one count in requests.
                        answers.release();
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                VolleyLog.d("Error: " + error.getMessage());
                // A single failed post marks the whole upload as failed.
                exportFailed = true;
                answers.release();
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", "application/json");
                return headers;
            }

        };

        // Incremented once per queued request on the task's thread. The task acquires this many
        // permits after every send method has returned.
        requests++;
        AppController.getInstance().addToRequestQueue(jsonObjReq,tag_json_obj);
    }

    /**
     * Sends the unexported sensor readings to the server in batches.
     *
     * @throws JSONException
     */
    private void sendSensorInfo() throws JSONException {
        Cursor c = db.getUnexportedSensorData();
        Log.d(TAG, "COUNT -> " + c.getCount());
        int counter = 0;
        if (c.getCount() > 0) {
            JSONObject obj;
            JSONArray data = new JSONArray();
            c.moveToFirst();
            for (int i = 0; i < c.getCount(); i++) {
                obj = new JSONObject();
                obj.put("uniqueId", c.getString(c.getColumnIndex("uniqueId")));
                obj.put("accuracy", c.getString(c.getColumnIndex("accuracy")));
                obj.put("time", c.getString(c.getColumnIndex("time")));
                obj.put("sensor", c.getString(c.getColumnIndex("sensor")));
                obj.put("val_x", c.getString(c.getColumnIndex("val_x")));
                obj.put("val_y", c.getString(c.getColumnIndex("val_y")));
                obj.put("val_z", c.getString(c.getColumnIndex("val_z")));
                obj.put("tripId", c.getString(c.getColumnIndex("tripId")));
                data.put(obj);
                counter += 1;
                // The batch is posted when it reaches sensorBagSize + 1 entries, and a fresh array
                // starts.
                if (data.length() > sensorBagSize) {
                    exportSensorData(data);
                    data = new JSONArray();
                }
                c.moveToNext();
            }
            // Posts the rows left after the last full batch.
            exportSensorData(data);
            Log.d("COUNT", counter + "");
        }
        c.close();
    }

    private void exportSensorData(JSONArray data) {
        String tag_json_obj = "json_obj_req";
        String url = baseUrl + "/save/SensorsData";
        JsonArrayRequest jsonArrayReq = new JsonArrayRequest(Request.Method.POST,
                url, data,
                new Response.Listener<JSONArray>()
                {
                    @Override
                    public void onResponse(JSONArray response) {
                        Log.d(TAG, response.toString());
                        answers.release();
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                VolleyLog.d("Error: " + error.getMessage());
                exportFailed = true;
                answers.release();
            }
        }) {

            @Override
            public Map<String, String> getHeaders() {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", "application/json");
                return headers;
            }

        };
        // Sets a 20-second timeout, zero retries and a backoff multiplier of 1.0. A timeout
        // reaches the error listener and so fails the upload.
        jsonArrayReq.setRetryPolicy(new DefaultRetryPolicy(20000, 0, 1.0f));
        requests++;
        AppController.getInstance().addToRequestQueue(jsonArrayReq, tag_json_obj);
    }

    private void sendParkingAvailabilityInfo() throws JSONException {
        Cursor c = db.getUnexportedParkingAvailabilityData();
        // One post per row, following the same pattern as sendFeedbackInfo.
        if (c.getCount() > 0) {
            c.moveToFirst();
            JSONObject obj;
            for (int i = 0; i < c.getCount(); i++) {
                Log.d(TAG, "destinationLongitude: " + c.getString(c.getColumnIndex("destinationLongitude")));
                obj = new JSONObject();
                obj.put("uniqueId", c.getString(c.getColumnIndex("uniqueId")));
                obj.put("latitude", c.getString(c.getColumnIndex("latitude")));
                obj.put("longitude", c.getString(c.getColumnIndex("longitude")));
                obj.put("time", c.getString(c.getColumnIndex("time")));
                obj.put("destinationLongitude", c.getString(c.getColumnIndex("destinationLongitude")));
                obj.put("destinationLatitude", c.getString(c.getColumnIndex("destinationLatitude")));
                obj.put("tripId", c.getString(c.getColumnIndex("tripId")));
                obj.put("parkingAvailability", c.getString(c.getColumnIndex("parkingAvailability")));
                exportData(obj, "/save/ParkingAvailabilityData");
                c.moveToNext();
            }
        }
        c.close();
    }

    /**
     * Each unexported location row is posted on its own, without its userId.
     */
    private void sendLocationInfo() throws JSONException {
        Cursor c = db.getUnexportedLocationData();
        if (c.getCount() > 0) {
            c.moveToFirst();
            for (int i = 0; i < c.getCount(); i++) {
                // Each row is reloaded by its uniqueId through db.getLocationData, and the payload
                // comes from LocationData.getJSONObject.
                LocationData locationData = db.getLocationData(c.getString(c.getColumnIndex("uniqueId")));
                exportData(locationData.getJSONObject(), "/save/LocationData");
                c.moveToNext();
            }
        }
        c.close();
    }

    /**
     * A new adapter and click listener are built on each call, so the list reflects the latest
     * search history after every resume. The cursor of the adapter it replaces is closed.
     */
    private void setHistoryList() {
        // The old adapter is kept so its cursor can be closed after the list switches to the new
        // adapter, not while the list still shows it.
        SimpleCursorAdapter oldAdapter = historyAdapter;
        historyAdapter = new SimpleCursorAdapter(this,
                android.R.layout.simple_list_item_1,
                db.getSearchHistory(),
                new String[]{"destination"},
                new int[]{android.R.id.text1},
                0
        );

        ListView listView = findViewById(R.id.historyList);
        listView.setAdapter(historyAdapter);
        if (oldAdapter != null)
            oldAdapter.getCursor().close();
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                Log.d(TAG, "Position: " + position);
                // position counts the header row as 0 and is passed to getHistoryEntry unchanged.
                String userInput = db.getHistoryEntry(position);
                user_input.setText(userInput);
                Log.d(TAG, "User Input: " + userInput);
                Intent i = new Intent(MainActivity.this, FindParkingActivity.class);
                i.putExtra("user_input", userInput);
                // The chosen entry becomes the stored destination, as with a typed search, but no
                // new history row is added.
                db.updateUserDestination(userInput);
                startActivity(i);
            }
        });
    }

    private void startFindParking(Intent i) {
        // Empty text is passed on as it is. The destination is stored, and a history row keyed by
        // the current time in milliseconds is added before the screen opens.
        String userInput = user_input.getText().toString();
        i.putExtra("user_input", userInput);
        db.updateUserDestination(userInput);
        db.addSearchHistory(Long.toString(System.currentTimeMillis()), userInput);
        startActivity(i);
    }

    /**
     * Check to see if location service is enabled or not.
     */
    private void checkLocationPermission() {
        LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        boolean gps_enabled = false;
        boolean network_enabled = false;

        // Check if gps or network providers are enabled
        try {
            // Each provider is checked in its own try, so a failure on one leaves its flag false
            // without skipping the other.
            gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception ex) {
        }
        try {
            network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception ex) {
        }
        // The dialog appears only when both providers are off; either one being on is enough.
        if (!gps_enabled && !network_enabled) {
            // Alert dialog informing user to enable location services
            AlertDialog.Builder dialog = new AlertDialog.Builder(this);
            dialog.setMessage("Location services disabled. Please enable location services to use ParkUs!");
            dialog.setPositiveButton("Open location settings", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    Intent myIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    startActivity(myIntent);
                }
            });
            dialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    //Force close user out of application
                    finish();
                }
            });
            dialog.show();
        }
    }

    /**
     * Runs the four uploads off the UI thread, and sets the sending flag before anything else.
     */
    private class sendDataTask extends AsyncTask<Void, Void, Integer> {

        protected Integer doInBackground(Void... args) {
            sending = true;
            requests = 0;
            // Both are reset before any send, so values from an earlier upload do not carry over.
            exportFailed = false;
            // Views may only be updated on the UI thread
            MainActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    sendDataButton.setEnabled(false);
                    sendDataButton.setText("Sending..");
                }
            });

            try {
                // Order is sensor, parking availability, feedback, then location. A JSONException
                // skips every step after it.
                sendSensorInfo();
                sendParkingAvailabilityInfo();
                sendFeedbackInfo();
                sendLocationInfo();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Blocks until every queued post has been answered, by success or by error. With no
            // rows, requests is 0 and this returns at once; an interrupt does not end the wait.
            answers.acquireUninterruptibly(requests);
            // Counted before onPostExecute deletes anything, so after a failure this is the number
            // of location rows still waiting.
            return countUnexportedLocationData();

        }

        /**
         * Runs on the UI thread once doInBackground returns, when every request has been answered.
         * The tables are cleared only if none of them failed.
         */
        protected void onPostExecute(Integer result) {
            long finishExportTime = System.currentTimeMillis();
            if (!exportFailed)
                db.deleteTables();
            sendDataButton.setEnabled(true);
            // After success the label shows 0. After a failure it shows result, the location count
            // taken before any deletion.
            sendDataButton.setText("Send data (" + (exportFailed ? result : 0) + ")");
            sending = false;
            // Covers the span from the tap in sendData to here, including the wait for all
            // answers.
            long exportTime = finishExportTime - startExportTime;
            Log.d(TAG, countUnexportedLocationData() + " Data exported in " + exportTime);
            sendDataButton.setVisibility(exportFailed ? View.VISIBLE : View.INVISIBLE);
            Toast toast = Toast.makeText(MainActivity.this, exportFailed ? "Data export failed!" : "Data successfully exported!", Toast.LENGTH_LONG);
            toast.show();
        }
    }
}
