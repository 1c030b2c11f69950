/*
 * Shows and edits per-user settings kept through DatabaseHelper: the parking radius text, the
 * heatmap switch and the user ID, which can be copied to the clipboard. It also opens the about
 * screen. Stored values are loaded into the views in onCreate and written back in onStop.
 */
package toshiba.parkus;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

public class SettingsActivity extends AppCompatActivity {
    EditText parkingRadius;
    Switch heatmapSwitch;
    DatabaseHelper db;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        db = new DatabaseHelper(this);
        parkingRadius = findViewById(R.id.parkingRadiusValue);
        // The value is shown as stored. onStop saves whatever text is in the field, and nothing
        // here checks that it is a number.
        parkingRadius.setText(db.getParkingRadius());

        heatmapSwitch = findViewById(R.id.heatmapSwitch);
        // The switch mirrors the stored heatmap setting each time the screen is created.
        if (db.shouldUpdateHeatmap())
            heatmapSwitch.setChecked(true);
        else
            heatmapSwitch.setChecked(false);

        TextView userIDTextView = findViewById(R.id.userIDtextView);
        String userID = "User ID: " + db.db_username;
        userIDTextView.setText(userID);

        Button copyID = findViewById(R.id.copyIDButton);
        copyID.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                // The user ID is used as both the clip's label and its text.
                ClipData clip = ClipData.newPlainText(db.db_username, db.db_username);
                clipboard.setPrimaryClip(clip);

                Context context = getApplicationContext();
                CharSequence text = "ID Copied!";
                int duration = Toast.LENGTH_SHORT;

                Toast toast = Toast.makeText(context, text, duration);
                toast.show();
            }
        });

        Button aboutParkus = findViewById(R.id.about_parkus_btn);
        aboutParkus.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(SettingsActivity.this, AboutParkusActivity.class);
                startActivity(intent);
            }
        });
    }

    @Override
    public void onStop() {
        super.onStop();
        // Runs on every stop, whether or not anything changed, so both leaving the screen and
        // sending it to the background save the current values.
        db.updateParkingRadius(parkingRadius.getText().toString());
        Log.d("switch", "is checked: " + heatmapSwitch.isChecked());
        db.updateHeatmap(heatmapSwitch.isChecked());
    }
}
