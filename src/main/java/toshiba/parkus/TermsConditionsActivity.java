/*
 * Shows the terms. Accepting them records that the first run is over, creates a DatabaseHelper for
 * a newly generated user ID and opens MainActivity, whose onCreate checks the same isFirstRun
 * flag.
 */
package toshiba.parkus;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;

import java.util.UUID;

public class TermsConditionsActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_terms_conditions);

        Button accept_terms_but = findViewById(R.id.accept_terms_button);
        accept_terms_but.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                SharedPreferences pref = getSharedPreferences("PREFERENCE", MODE_PRIVATE);
                // apply writes to disk in the background but updates the in-memory preferences at
                // once, so MainActivity reads false when it starts.
                pref.edit().putBoolean("isFirstRun", false).apply();

                //Auto generate the user id (uuid is a global standard for long, random id's)
                String userId = UUID.randomUUID().toString();
                // The helper object is not kept; only its construction with the new ID is used
                // here.
                new DatabaseHelper(TermsConditionsActivity.this, userId);

                // Switch to the MainActivity
                Intent mainActivityIntent = new Intent(TermsConditionsActivity.this, MainActivity.class);
                TermsConditionsActivity.this.startActivity(mainActivityIntent);
            }
        });
    }

}
