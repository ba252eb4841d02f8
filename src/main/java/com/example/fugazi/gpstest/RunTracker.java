/*
 * Runs tracking as a started service. Each start command spawns a worker thread that loops about
 * every 350 ms. On each pass the worker advances a four-step animation state and broadcasts it as
 * "myupdate". When the update period has passed, it reads a location from GPStracker, broadcasts
 * the fix as "mymessage", and sends it as comma-separated text in a UDP datagram. The worker and
 * the main thread share the volatile fields. onDestroy clears is_running, and the loop then ends
 * and sends one last "myupdate" saying it has stopped.
 */
package com.example.fugazi.gpstest;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.ImageButton;
import android.widget.TextView;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

public class RunTracker extends Service {
    /**
     * The conversion factor from m/s to knots.
     */
    public  static final double ms_to_knots = 1.94384;

    final Handler mHandler = new Handler();
    private String mResult;
    /**
     * Set to the service itself in onStartCommand. GPStracker is built with it.
     */
    Context context;
    /**
     * Set only by the two-argument constructor. The shown lifecycle methods do not assign it.
     */
    Activity activity;
    /**
     * Animation step from 1 to 4. It is reset to 1 when a worker starts and advanced on each loop
     * pass.
     */
    private volatile int button_state;
    /**
     * Stop flag for the worker loop. It is set true when a worker starts and cleared by onDestroy
     * or by set_is_running(false).
     */
    private volatile boolean is_running = false;

    /**
     * Latest fix, written by the worker thread. The speed is already in knots.
     */
    private volatile double lat;
    private volatile double lon;
    private volatile float track;
    private volatile float speed;
    private volatile double alt;

    /**
     * Shows the fields in the activity's views with the same cut widths as MainActivity's
     * receiver. It needs activity to be set.
     */
    final Runnable mUpdateResults = new Runnable() {
        public void run() {

            int lat_len = String.valueOf(lat).length();
            int lon_len = String.valueOf(lon).length();
            int track_len = String.valueOf(track).length();
            int speed_len = String.valueOf(speed).length();
            int alt_len = String.valueOf(alt).length();

            if(lat_len > 9)
                lat_len = 9;

            if(lon_len>10)
                lon_len = 10;

            if(track_len>6)
                track_len = 6;

            if(speed_len>5)
                speed_len = 5;

            if(alt_len>6)
                alt_len = 6;

            ((TextView)activity.findViewById(R.id.txt_latitude)).setText(String.valueOf(lat).substring(0,lat_len));
            ((TextView)activity.findViewById(R.id.txt_longitude)).setText(String.valueOf(lon).substring(0,lon_len));
            ((TextView)activity.findViewById(R.id.tv_altitude)).setText(String.valueOf(alt).substring(0,alt_len)+ " metres");
            ((TextView)activity.findViewById(R.id.tv_speed)).setText(String.valueOf(speed).substring(0,speed_len) + " knots");
            ((TextView)activity.findViewById(R.id.tv_track)).setText(String.valueOf(track).substring(0,track_len) + " degrees");
        }
    };

    /**
     * Picks a status frame for the current state, using the same mapping as MainActivity's
     * receiver. It does nothing while stopped and needs activity to be set.
     */
    final Runnable mUpdatebut = new Runnable() {
        public void run() {

            if (is_running)
            {
                ImageButton img_button = activity.findViewById(R.id.imgButtonAwstatus);

                switch (button_state) {
                    case 1:
                        img_button.setImageResource(R.drawable.awstart2);
                        break;
                    case 2:
                        img_button.setImageResource(R.drawable.awstart3);
                        break;
                    case 3:
                        img_button.setImageResource(R.drawable.awstart4);
                        break;
                    case 4:
                        img_button.setImageResource(R.drawable.awstart1);
                        break;
                }
            }
        }
    };

    public RunTracker() {}

    /**
     * Stores a context and an activity for the two display runnables.
     */
    public RunTracker(Context context, Activity activity)
    {
        this.context = context;
        this.activity = activity;
    }

    /**
     * Returning true asks the system to call onRebind when clients bind again.
     */
    @Override
    public boolean onUnbind(Intent intent)
    {
        super.onUnbind(intent);

        return true;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        // Only releases before Android O go into the foreground here, with notification id 1.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
        {
            startForeground(1, new NotificationCompat.Builder(this)
                    .setContentTitle(getString(R.string.app_name)).setContentText("Hello")
                    .setPriority(NotificationCompat.PRIORITY_DEFAULT).setAutoCancel(true).build());
        }

    }

    /**
     * Each call starts another worker thread. Several workers share the same fields, and clearing
     * is_running stops all of them.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId )
    {

        Handler callbackHandler = new Handler();
        context   = this;

        startTestThread(callbackHandler, intent);

        // If the process is killed, the system restarts the service with the last intent, so the
        // worker gets the same extras again.
        return START_REDELIVER_INTENT;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        // The worker checks the flag after each sleep, so it stops about one pass later. That can
        // take longer if a location read or a send is still running.
        is_running = false;
        stopForeground(true);
    }

    @Override
    public void onTaskRemoved(Intent rootIntent)
    {

    }

    /**
     * Lets other code stop or resume the loop without destroying the service.
     */
    public void set_is_running( boolean set_state)
    {
       is_running = set_state;
    }



    /**
     * Reads the settings on the calling thread, then starts a worker that loops until is_running
     * is false.
     */
    protected void startTestThread(Handler callbackHandler, final Intent intent) {

        // Each new worker starts its animation from state 1. The first broadcast carries state 2,
        // because the loop advances the state before sending.
        button_state = 1;

        final String airwhere_id = intent.getStringExtra("airwhere_id");
        final String selected_vehicle = intent.getStringExtra("selected_vehicle");
        final String update_period = intent.getStringExtra("update_period");

        final Thread t = new Thread() {



            public void run() {


                long min_update_period_ms;
                long next_update_msec;
                long cur_time_msec;
                String sndString = "";
                String vehicle_index = "";
                int lat_len;
                int lon_len;
                int track_len;
                int speed_len;
                int alt_len;

                cur_time_msec = System.currentTimeMillis();
                next_update_msec = cur_time_msec;

                // Gives this worker thread its own Looper.
                Looper.prepare();



                // Converts the vehicle name into the numeric code sent in the datagram. These
                // codes are not the spinner positions: "Drone" sends 7 and "Hitch Hiker" sends 8,
                // and an unknown name sends 0.
                switch (selected_vehicle) {

                    case "Vehicle":
                        vehicle_index = "0";
                        break;

                    case "Paraglider":
                        vehicle_index = "1";
                        break;

                    case "Hang glider":
                        vehicle_index = "2";
                        break;

                    case "Balloon":
                        vehicle_index = "3";
                        break;

                    case "Sailplane":
                        vehicle_index = "4";
                        break;

                    case "Drone":
                        vehicle_index = "7";
                        break;

                    case "Hitch Hiker":
                        vehicle_index = "8";
                        break;
                    default:
                        vehicle_index = "0";
                        break;
                }





                // Converts the period text to milliseconds. For example "1 minute" gives 60000.
                switch (update_period) {
                    case "2 seconds":
                        min_update_period_ms = 2000;
                        break;

                    case "5 seconds":
                        min_update_period_ms = 5000;
                        break;
                    case "10 seconds":
                        min_update_period_ms = 10000;
                        break;

                    case "30 seconds":
                        min_update_period_ms = 30000;
                        break;

                    case "1 minute":
                        min_update_period_ms = 60000;
                        break;

                    case "5 minutes":
                        min_update_period_ms = 300000;
                        break;

                    case "10 minutes":
                        min_update_period_ms = 600000;
                        break;

                    // An unknown period gives 0. Every loop pass then counts as due, so sends
                    // happen about every 350 ms.
                    default:
                        min_update_period_ms = 0;
                        break;
                }



                is_running = true;


                GPStracker tracker = new GPStracker(context);
                // One pass broadcasts the animation step, sends data if due, sleeps 350 ms and
                // then checks the stop flag.
                while (true) {

                    Location pos= null;
                    sndString = "";

                    // Cycles through 1 → 2 → 3 → 4 → 1. Any other value restarts the cycle at 1.
                    switch (button_state) {
                        case 1:
                            button_state = 2;
                            break;
                        case 2:
                            button_state = 3;
                            break;
                        case 3:
                            button_state = 4;
                            break;
                        case 4:
                            button_state = 1;
                            break;
                        default:
                            button_state = 1;
                    }

                    Context context = RunTracker.this.getApplicationContext();

                    Intent myintent = new Intent("myupdate");
                    myintent.putExtra("state", button_state);
                    myintent.putExtra("is_running", is_running);

                    LocalBroadcastManager.getInstance(context).sendBroadcast( myintent);

                    cur_time_msec = System.currentTimeMillis();

                    // Sends follow a fixed schedule counted from the start and not from the last
                    // send. With a 2000 ms period, sends fall on the first pass after each
                    // 2-second mark. If a slow pass misses several marks, the following passes
                    // send back to back until the schedule catches up.
                    if (cur_time_msec > next_update_msec)
                    {

                        next_update_msec += min_update_period_ms;
                        pos = tracker.getLocation();

                        if (pos != null) {

                            lat = pos.getLatitude();
                            lon = pos.getLongitude();
                            track = pos.getBearing();
                            // The location speed is in m/s and is multiplied by 1.94384. For
                            // example 10 m/s becomes 19.4384, which shows and sends as "19.43".
                            speed =  (float)ms_to_knots*pos.getSpeed();  // knots
                            alt = pos.getAltitude();



                            // These use the same cut widths as the display, so the datagram and
                            // the screen show the same digits.
                            lat_len = String.valueOf(lat).length();
                            lon_len = String.valueOf(lon).length();
                            track_len = String.valueOf(track).length();
                            speed_len = String.valueOf(speed).length();
                            alt_len = String.valueOf(alt).length();

                            if(lat_len > 9)
                                lat_len = 9;

                            if(lon_len>10)
                                lon_len = 10;

                            if(track_len>6)
                                track_len = 6;

                            if(speed_len>5)
                                speed_len = 5;

                            if(alt_len>6)
                                alt_len = 6;

                            // Field order: a fixed zero field, the ID twice, the vehicle code,
                            // lat, lon, two zeros, track, speed, then alt followed by a space and
                            // ",1". Example: "000000,1A2B3C,1A2B3C,1,51.5,-0.12,0,0,90.0,0.0,100.0
                            // ,1".
                            sndString = "000000," + airwhere_id + "," + airwhere_id + "," + vehicle_index + "," +
                                    String.valueOf(lat).substring(0,lat_len) + "," + String.valueOf(lon).substring(0, lon_len) + "," +
                                    "0,0," + String.valueOf(track).substring(0, track_len) + "," + String.valueOf(speed).substring(0, speed_len)
                                    + "," + String.valueOf(alt).substring(0, alt_len) + " ,1";

                            // Carries the full-precision values. MainActivity cuts them itself for
                            // display.
                            Intent send_intent = new Intent("mymessage");
                            send_intent.putExtra("lat", lat);
                            send_intent.putExtra("lon", lon);
                            send_intent.putExtra("track", track);
                            send_intent.putExtra("speed", speed);
                            send_intent.putExtra("alt", alt );

                            LocalBroadcastManager.getInstance(context).sendBroadcast( send_intent);

                        }

                        // Every failure, from address lookup to send, is swallowed, so one bad
                        // send never ends the loop. The socket is closed after each send.
                        try (final DatagramSocket udpSocket = new DatagramSocket()) {
                            // When there is no fix, sndString stays empty and a zero-length
                            // datagram is still sent. The length is the character count, which
                            // matches the byte count for the ASCII-only text built above.
                            final byte[] bytesToSend = sndString.getBytes();
                            final int sndTextLength = sndString.length();

                            // The host is read from preferences on each send, so a changed
                            // "server" value applies to the next datagram.
                            final InetAddress serverAddr = InetAddress.getByName(context.getSharedPreferences("IDS", MODE_PRIVATE).getString("server", "203.0.113.9"));
                            final DatagramPacket dp = new DatagramPacket(bytesToSend, sndTextLength, serverAddr, 5555);
                            udpSocket.send(dp);

                         } catch (Exception e) {}

                    } //if (cur_time_msec > next_update_msec)


                    try {
                        // An interrupt during the sleep is ignored, and the loop goes on to check
                        // is_running.
                        Thread.sleep(350);
                    } catch (Exception e) { }

                    // The flag is checked only here, after the sleep, so a stop request always
                    // waits for the rest of the current pass.
                    if( !is_running)
                        break;


                } //while(true)

                    // This broadcast goes out after the loop, when is_running is false, so
                    // MainActivity switches the icon to stopped.
                    Intent myintent = new Intent("myupdate");
                    myintent.putExtra("state", button_state);
                    myintent.putExtra("is_running", is_running);

                    LocalBroadcastManager.getInstance(RunTracker.this.getApplicationContext()).sendBroadcast( myintent);



            } //public void run()
        };
        t.start();
    }
}
