package com.example.fugazi.gpstest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** What the tests share: the app as the user launches it, and the tracking server's port. */
class TestSupport {

    static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Points both senders, RunTracker and sendMessage, at this machine. */
    static void useLocalServer() {
        app().getSharedPreferences("IDS", Context.MODE_PRIVATE).edit().putString("server", "127.0.0.1").apply();
    }

    static MainActivity launch() {
        useLocalServer();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return activity;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void type(Activity activity, String id, String code) {
        ((EditText) activity.findViewById(R.id.id_text)).setText(id);
        ((EditText) activity.findViewById(R.id.txt_id_code)).setText(code);
    }

    static View button(Activity activity, String text) {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return found.get(0);
    }

    static int image(Activity activity) {
        return shadowOf(((ImageView) activity.findViewById(R.id.imgButtonAwstatus)).getDrawable()).getCreatedFromResId();
    }

    /** Runs the main looper, where broadcasts are delivered, until the condition holds. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; !condition.getAsBoolean(); i++) {
            assertTrue(i < 100);
            Thread.sleep(50);
            idle();
        }
    }

    static void gpsFix() {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(-33.8688197);
        fix.setLongitude(151.2092955);
        fix.setAltitude(58);
        fix.setSpeed(10);
        fix.setBearing(90);
        fix.setTime(System.currentTimeMillis());
        shadowOf(app().getSystemService(LocationManager.class)).simulateLocation(fix);
    }

    /**
     * With the location permission granted, as the user would, does the host's part of starting
     * RunTracker with the extras that sendTracker gives it.
     */
    static ServiceController<RunTracker> startTracker(String vehicle, String period) {
        useLocalServer();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Intent intent = new Intent(app(), RunTracker.class);
        intent.putExtra("airwhere_id", "1A2B3C");
        intent.putExtra("selected_vehicle", vehicle);
        intent.putExtra("update_period", period);
        ServiceController<RunTracker> tracker = Robolectric.buildService(RunTracker.class, intent).create();
        // Only this answer has the host, after killing the process, start the service again with
        // this intent; START_STICKY would hand it null.
        assertEquals(Service.START_REDELIVER_INTENT, tracker.get().onStartCommand(intent, 0, 1));
        return tracker;
    }

    /** Destroys RunTracker as the host does and waits for its worker's last status broadcast. */
    static void stopTracker(ServiceController<RunTracker> tracker) throws InterruptedException {
        AtomicBoolean stopped = new AtomicBoolean();
        LocalBroadcastManager.getInstance(app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                stopped.set(!intent.getBooleanExtra("is_running", true));
            }
        }, new IntentFilter("myupdate"));
        tracker.destroy();
        waitFor(stopped::get);
    }

    static DatagramSocket server() throws Exception {
        DatagramSocket socket = new DatagramSocket(5555, InetAddress.getByName("127.0.0.1"));
        socket.setSoTimeout(5000);
        return socket;
    }

    static String receive(DatagramSocket server) throws Exception {
        DatagramPacket packet = new DatagramPacket(new byte[1024], 1024);
        server.receive(packet);
        return new String(packet.getData(), 0, packet.getLength());
    }
}
