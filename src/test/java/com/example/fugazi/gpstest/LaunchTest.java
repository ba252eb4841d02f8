/*
 * Checks the main screen's starting state. The first test saves values under the "IDS" preferences
 * before launch and expects the four inputs to echo them. The second launches with nothing saved
 * and expects defaults, a fine-location permission request and a three-item toolbar menu.
 * assertScreen compares the two EditTexts' text and the two Spinners' selected items.
 */
package com.example.fugazi.gpstest;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.widget.EditText;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The main screen shows the saved settings, or the defaults, with its toolbar menu. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    static void assertScreen(MainActivity activity, String id, String code, String vehicle, String period) {
        assertEquals(id, ((EditText) activity.findViewById(R.id.id_text)).getText().toString());
        assertEquals(code, ((EditText) activity.findViewById(R.id.txt_id_code)).getText().toString());
        // getSelectedItem returns the adapter's item, so this passes only when that item equals
        // the given String.
        assertEquals(vehicle, ((Spinner) activity.findViewById(R.id.spnVehicle)).getSelectedItem());
        assertEquals(period, ((Spinner) activity.findViewById(R.id.spnUpdatePeriod)).getSelectedItem());
    }

    @Test
    public void showsSavedSettings() {
        // Written with apply before the launch, so the values are already present when
        // MainActivity reads them while it is being created.
        TestSupport.app().getSharedPreferences("IDS", Context.MODE_PRIVATE).edit().putString("airwhereid", "1A2B3C")
                .putString("idcodetext", "351").putString("typev", "Paraglider").putString("updateperiod", "1 minute").apply();

        assertScreen(TestSupport.launch(), "1A2B3C", "351", "Paraglider", "1 minute");
    }

    @Test
    public void showsDefaultsMenuAndAsksForLocation() {
        MainActivity activity = TestSupport.launch();

        assertScreen(activity, "000000", "000", "Vehicle", "10 seconds");
        // Reads the most recent permission request; its first permission must be fine location,
        // which shows the activity asked for it during launch.
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        assertEquals(3, menu.size());
        assertEquals("Help", menu.findItem(R.id.action_help).getTitle());
        assertEquals("Exit", menu.findItem(R.id.action_exit).getTitle());
        // The third item has no title check; selecting it must report the event as handled.
        assertEquals(true, activity.onOptionsItemSelected(menu.findItem(R.id.action_settings)));
    }
}
