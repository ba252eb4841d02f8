/*
 * Tests tracking from both ends. startTracking drives the screen: it fills valid inputs and
 * presses the button, and checks what is saved, locked and started. TestSupport.startTracker runs
 * RunTracker directly, and its UDP datagrams on port 5555 and its local broadcasts are then read.
 * Each test that starts a tracker ends with stopTracker, which waits for the worker's final "not
 * running" broadcast, so no worker outlives its test.
 */
package com.example.fugazi.gpstest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.IOException;
import java.net.DatagramSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Stream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

/** Start tracking, the tracking service, live position, status image, stop tracking. */
@RunWith(RobolectricTestRunner.class)
public class TrackingTest {

    /**
     * The four inputs that tracking locks and stopping unlocks.
     */
    static final int[] INPUTS = {R.id.id_text, R.id.txt_id_code, R.id.spnVehicle, R.id.spnUpdatePeriod};

    /**
     * Vehicle position 2 and period position 0 are saved below as "Paraglider" and "2 seconds".
     */
    static MainActivity startTracking() {
        MainActivity activity = TestSupport.launch();
        TestSupport.type(activity, "1A2B3C", "351");
        ((Spinner) activity.findViewById(R.id.spnVehicle)).setSelection(2);
        ((Spinner) activity.findViewById(R.id.spnUpdatePeriod)).setSelection(0);
        activity.findViewById(R.id.btnGetLoc).performClick();
        return activity;
    }

    @Test
    public void startTrackingSavesLocksAndStartsTheService() {
        MainActivity activity = startTracking();

        SharedPreferences saved = TestSupport.app().getSharedPreferences("IDS", Context.MODE_PRIVATE);
        assertEquals("1A2B3C", saved.getString("airwhereid", null));
        assertEquals("351", saved.getString("idcodetext", null));
        assertEquals("Paraglider", saved.getString("typev", null));
        assertEquals("2 seconds", saved.getString("updateperiod", null));
        for (int input : INPUTS)
            assertFalse(activity.findViewById(input).isEnabled());
        assertEquals("Stop Tracking", ((Button) activity.findViewById(R.id.btnGetLoc)).getText().toString());
        // The status image switches to the first start frame as soon as tracking starts.
        assertEquals(R.drawable.awstart1, TestSupport.image(activity));
        assertEquals("Starting AirWhere Tracking", ShadowToast.getTextOfLatestToast());
        // Getting the started service removes it from the shadow's record, so each call returns
        // the next one.
        Intent service = shadowOf(activity).getNextStartedService();
        assertEquals(RunTracker.class.getName(), service.getComponent().getClassName());
        assertEquals("1A2B3C", service.getStringExtra("airwhere_id"));
        assertEquals("Paraglider", service.getStringExtra("selected_vehicle"));
        assertEquals("2 seconds", service.getStringExtra("update_period"));
    }

    @Test
    public void invalidIdOrCodeIsRefusedWithItsOwnMessage() {
        MainActivity activity = TestSupport.launch();
        // One row per rule: ID too short, ID not hexadecimal, code with a letter, code 000, and a
        // well-formed code that is wrong for that ID. Each row has its own message.
        String[][] refusals = {
                {"1A2B3", "351", "Pilot ID requires 6 Hexadecimal digits"},
                {"1A2B3G", "351", "Pilot ID requires 6 Hexadecimal digits"},
                {"1A2B3C", "35a", "Code ID requires 3 decimal digits"},
                {"1A2B3C", "000", "Code ID requires 3 decimal digits"},
                {"1A2B3C", "352", "ID Code incorrect - please register"}};
        for (String[] refusal : refusals) {
            TestSupport.type(activity, refusal[0], refusal[1]);
            activity.findViewById(R.id.btnGetLoc).performClick();

            assertEquals(refusal[2], ShadowToast.getTextOfLatestToast());
            // Null means this refusal started no service.
            assertNull(shadowOf(activity).getNextStartedService());
            assertEquals("Start Tracking", ((Button) activity.findViewById(R.id.btnGetLoc)).getText().toString());
        }
    }

    @Test
    public void serviceSendsAnEmptyPacketUntilTheGpsHasAFixThenTheFix() throws Exception {
        try (DatagramSocket server = TestSupport.server()) {
            // Counted first, so the later check is relative to sockets the JVM already holds, such
            // as the test's own server.
            long sockets = openSockets();
            ServiceController<RunTracker> tracker = TestSupport.startTracker("Paraglider", "2 seconds");
            // With no GPS fix yet, the service still sends a datagram, and its payload is empty.
            assertEquals("", TestSupport.receive(server));

            TestSupport.gpsFix();
            // Worked values from gpsFix: latitude -33.8688197 appears as -33.86881 and longitude
            // 151.2092955 as 151.209295. Speed 10 m/s is about 19.438 knots and is sent as 19.43.
            // Altitude 58 is sent as "58.0 ". The fourth field, 1, is the Paraglider vehicle code.
            assertEquals("000000,1A2B3C,1A2B3C,1,-33.86881,151.209295,0,0,90.0,19.43,58.0 ,1", TestSupport.receive(server));
            // Each send closes its socket; only the one just used may still be open.
            assertTrue(openSockets() - sockets <= 1);
            TestSupport.stopTracker(tracker);
        }
    }

    /**
     * Linux only. Each entry in /proc/self/fd is a link for one open descriptor, and sockets link
     * to "socket:[...]".
     */
    static long openSockets() throws IOException {
        try (Stream<Path> descriptors = Files.list(Paths.get("/proc/self/fd"))) {
            return descriptors.filter(descriptor -> {
                try {
                    return Files.readSymbolicLink(descriptor).toString().startsWith("socket:");
                } catch (IOException gone) {
                    // A descriptor closed between listing and reading is not counted.
                    return false;
                }
            }).count();
        }
    }

    @Test
    public void serviceSendsTheVehicleCode() throws Exception {
        // The fix is simulated first, so the first datagram of each tracker already holds full
        // fields.
        TestSupport.gpsFix();
        String[][] codes = {{"Drone", "7"}, {"Hitch Hiker", "8"}, {"Unicycle", "0"}};
        try (DatagramSocket server = TestSupport.server()) {
            for (String[] code : codes) {
                ServiceController<RunTracker> tracker = TestSupport.startTracker(code[0], "2 seconds");

                // Field 3 is the vehicle code. Drone gives 7, Hitch Hiker 8 and Unicycle 0.
                assertEquals(code[1], TestSupport.receive(server).split(",")[3]);
                TestSupport.stopTracker(tracker);
            }
        }
    }

    @Test
    public void positionBroadcastIsShownOnTheScreen() throws Exception {
        MainActivity activity = TestSupport.launch();
        TestSupport.gpsFix();
        ServiceController<RunTracker> tracker = TestSupport.startTracker("Paraglider", "2 seconds");

        TextView track = activity.findViewById(R.id.tv_track);
        // Position broadcasts come from the service's worker and are delivered on the main looper.
        // waitFor polls until the track is shown, failing after 100 polls of 50 ms.
        TestSupport.waitFor(() -> track.getText().length() > 0);
        TestSupport.stopTracker(tracker);
        // The screen uses the same formats as the datagram, with units added.
        assertEquals("-33.86881", ((TextView) activity.findViewById(R.id.txt_latitude)).getText().toString());
        assertEquals("151.209295", ((TextView) activity.findViewById(R.id.txt_longitude)).getText().toString());
        assertEquals("58.0 metres", ((TextView) activity.findViewById(R.id.tv_altitude)).getText().toString());
        assertEquals("19.43 knots", ((TextView) activity.findViewById(R.id.tv_speed)).getText().toString());
        assertEquals("90.0 degrees", track.getText().toString());
    }

    @Test
    public void rotatedScreenShowsPositionsAndTheOldScreenNoLonger() {
        // Built without TestSupport.launch, because this test sends no datagrams. recreate
        // destroys this activity and builds a new one, as a rotation does.
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity old = screen.get();
        screen.recreate();

        // A hand-made position broadcast with only a latitude. The new screen must show it, while
        // the old screen's field stays empty, so the old screen no longer receives broadcasts.
        Intent position = new Intent("mymessage");
        position.putExtra("lat", -33.8688197);
        LocalBroadcastManager.getInstance(TestSupport.app()).sendBroadcast(position);
        TestSupport.idle();
        assertEquals("-33.86881", ((TextView) screen.get().findViewById(R.id.txt_latitude)).getText().toString());
        assertEquals("", ((TextView) old.findViewById(R.id.txt_latitude)).getText().toString());
    }

    @Test
    public void statusImageStepsWhileRunningAndStopsAfter() throws Exception {
        MainActivity activity = TestSupport.launch();
        // The tracker is started directly, so only its status broadcasts drive the image.
        ServiceController<RunTracker> tracker = TestSupport.startTracker("Paraglider", "10 minutes");

        Set<Integer> frames = new HashSet<>();
        frames.add(R.drawable.awstopped);
        // add returns false for a frame already seen. The condition becomes true on the poll that
        // adds the third new frame beside awstopped.
        TestSupport.waitFor(() -> frames.add(TestSupport.image(activity)) && frames.size() == 4);
        TestSupport.stopTracker(tracker);
        assertEquals(R.drawable.awstopped, TestSupport.image(activity));
    }

    @Test
    public void secondPressStopsTracking() throws Exception {
        MainActivity activity = startTracking();
        // The service the button asked for is only recorded, not run, so a tracker is started
        // directly for cleanup.
        ServiceController<RunTracker> tracker = TestSupport.startTracker("Paraglider", "2 seconds");
        activity.findViewById(R.id.btnGetLoc).performClick();

        for (int input : INPUTS)
            assertTrue(activity.findViewById(input).isEnabled());
        assertEquals("Start Tracking", ((Button) activity.findViewById(R.id.btnGetLoc)).getText().toString());
        // The second press recorded a stopService call for RunTracker.
        assertEquals(RunTracker.class.getName(), shadowOf(activity).getNextStoppedService().getComponent().getClassName());
        assertEquals(R.drawable.awstopped, TestSupport.image(activity));
        assertEquals("Stopping AirWhere Tracking", ShadowToast.getTextOfLatestToast());
        // Stops the directly started tracker, which the screen's stop request does not reach.
        TestSupport.stopTracker(tracker);
    }
}
