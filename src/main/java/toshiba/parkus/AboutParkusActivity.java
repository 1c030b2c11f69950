/*
 * Shows the about screen: on creation the activity inflates the activity_about_parkus layout as
 * its whole content.
 */
package toshiba.parkus;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

public class AboutParkusActivity extends AppCompatActivity {

    /**
     *
     * About Parkus Activity
     *
     */

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_parkus);
    }
}
