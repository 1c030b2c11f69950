/*
 * Robolectric test that walks the settings screen from start to finish. Settings is opened through
 * MainActivity, and the intent it started is replayed to build SettingsActivity. The test then
 * checks the values loaded from the database, the copy-ID button (clipboard plus toast), that
 * edits reach the database once the screen is left, and that the about button leads to
 * AboutParkusActivity. The steps depend on their order, because the same DatabaseHelper is read
 * again after the lifecycle calls.
 */
package toshiba.parkus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    /**
     * The same application the activities run in, so its clipboard service is the one the copy
     * button writes to and its resources give the expected about text.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void settingsShowSaveOnLeavingCopyTheIdAndOpenAbout() {
        // The assertions below expect this helper's data to give the user ID "user-1" and a stored
        // radius of "200".
        DatabaseHelper db = MainActivityTest.acceptedUser(app);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Going through the main screen means SettingsActivity gets exactly the intent
        // MainActivity builds, extras included, rather than a hand-made one.
        main.openSettings(null);
        // The shadow only records the started intent; nothing is launched until it is passed to
        // buildActivity below.
        Intent settingsIntent = shadowOf(main).getNextStartedActivity();

        // The controller is kept so the screen can later be paused and stopped, which is when the
        // edits are expected to be saved.
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class, settingsIntent).setup();
        SettingsActivity settings = controller.get();
        EditText radius = settings.findViewById(R.id.parkingRadiusValue);
        Switch heatmap = settings.findViewById(R.id.heatmapSwitch);
        assertEquals("200", radius.getText().toString());
        assertEquals("User ID: user-1", ((TextView) settings.findViewById(R.id.userIDtextView)).getText().toString());

        settings.findViewById(R.id.copyIDButton).performClick();
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("user-1", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("ID Copied!", ShadowToast.getTextOfLatestToast());

        radius.setText("350");
        heatmap.setChecked(false);
        // The new radius and heatmap values are only asserted after pause and stop, so the test
        // ties saving to leaving the screen rather than to the edits themselves.
        controller.pause().stop();
        // The radius is stored and returned as text, so "350" comes back as a string.
        assertEquals("350", db.getParkingRadius());
        assertFalse(db.shouldUpdateHeatmap());

        settings.findViewById(R.id.about_parkus_btn).performClick();
        Intent about = shadowOf(settings).getNextStartedActivity();
        AboutParkusActivity aboutActivity = Robolectric.buildActivity(AboutParkusActivity.class, about).setup().get();
        // The about text is expected in the first child of the window's content root.
        ViewGroup content = aboutActivity.findViewById(android.R.id.content);
        assertEquals(app.getString(R.string.about_text), ((TextView) content.getChildAt(0)).getText().toString());
    }
}
