/*
 * Tests MainActivity's entry flow. On first run the user is sent to the terms screen, and
 * accepting them creates a user with default settings. A keyboard search or a tap on a recent
 * search stores the destination and opens FindParkingActivity. With location off, a dialog offers
 * the settings or closes the app. acceptedUser is shared with the other test classes so they can
 * start from an accepted user.
 */
package toshiba.parkus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** The state after the terms were accepted: a user with default settings. */
    static DatabaseHelper acceptedUser(Context context) {
        // Clearing isFirstRun stops MainActivity from sending the user to the terms screen. commit
        // writes synchronously, so the flag holds before any activity is built.
        context.getSharedPreferences("PREFERENCE", Context.MODE_PRIVATE).edit().putBoolean("isFirstRun", false).commit();
        // Constructing with "user-1" is what makes later rows and lookups use that name, as the
        // tests expect; a second helper is returned for them to use.
        new DatabaseHelper(context, "user-1");
        return new DatabaseHelper(context);
    }

    @Test
    public void firstRunShowsTermsAndAcceptCreatesUserThenLaterRunsSkipThem() {
        MainActivity first = Robolectric.buildActivity(MainActivity.class).create().get();
        // On first run MainActivity finishes and starts the terms screen instead.
        assertTrue(first.isFinishing());
        Intent terms = shadowOf(first).getNextStartedActivity();
        assertEquals(TermsConditionsActivity.class.getName(), terms.getComponent().getClassName());

        TermsConditionsActivity termsActivity = Robolectric.buildActivity(TermsConditionsActivity.class, terms).setup().get();
        termsActivity.findViewById(R.id.accept_terms_button).performClick();
        assertEquals(MainActivity.class.getName(),
                shadowOf(termsActivity).getNextStartedActivity().getComponent().getClassName());

        DatabaseHelper db = new DatabaseHelper(app);
        assertEquals(36, DatabaseHelper.db_username.length());
        // The defaults are collection radius 2000 as a number, parking radius "200" as stored
        // text, heatmap refresh on and not en route.
        assertEquals(2000, db.getCollectionRadius());
        assertEquals("200", db.getParkingRadius());
        assertTrue(db.shouldUpdateHeatmap());
        assertFalse(db.getEnRoute());

        MainActivity later = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Once the terms are accepted, MainActivity stays open and starts nothing.
        assertFalse(later.isFinishing());
        assertNull(shadowOf(later).getNextStartedActivity());
    }

    @Test
    public void searchFromKeyboardStoresDestinationAndHistoryAndOpensFindParking() {
        DatabaseHelper db = acceptedUser(app);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        EditText input = main.findViewById(R.id.user_input);
        input.setText("Trafalgar Square");
        // The keyboard's search action alone starts the search, with no button click.
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);

        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(FindParkingActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("Trafalgar Square", started.getStringExtra("user_input"));
        assertEquals("Trafalgar Square", db.getUserDestination("user-1"));
        assertEquals("Trafalgar Square", db.getHistoryEntry(1));
    }

    @Test
    public void recentSearchesShowTenNewestFirstAndReopenTheTappedOne() {
        DatabaseHelper db = acceptedUser(app);
        // Stores eleven entries, "Place 10" to "Place 20", with ids 1000010 to 1000020.
        for (int i = 10; i <= 20; i++) {
            db.addSearchHistory("10000" + i, "Place " + i);
        }
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = main.findViewById(R.id.historyList);
        // Eleven items: the ten newest entries plus position 0, which is disabled.
        assertEquals(11, list.getAdapter().getCount());
        assertFalse(list.getAdapter().isEnabled(0));

        // Position 1 holds Place 20, so position 2 is the second newest, Place 19.
        list.performItemClick(null, 2, 0);
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(FindParkingActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("Place 19", started.getStringExtra("user_input"));
        assertEquals("Place 19", db.getUserDestination("user-1"));
    }

    @Test
    public void withLocationOffTheDialogOffersSettingsOrClosesTheApp() {
        acceptedUser(app);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // The dialog appears when both providers are off.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Yes opens the system location settings.
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());
        // No on the same dialog finishes MainActivity, which closes the app.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.isFinishing());
    }
}
