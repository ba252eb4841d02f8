/*
 * Shows the tracker's settings screen and the latest position, and starts and stops the RunTracker
 * service. Settings are restored from the "IDS" preferences in onCreate, checked by isitValid,
 * saved again, and passed to the service as intent extras by sendTracker. The service reports back
 * through two local broadcasts: "mymessage" carries a position fix that onBroadcast writes into
 * the text views, and "myupdate" carries an animation step that onBroadcastUpdate turns into a
 * status icon. The lifecycle methods register and unregister both receivers in step, and
 * exit_button_pressed decides whether onStop registers them again.
 */
package com.example.fugazi.gpstest;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

public class MainActivity extends AppCompatActivity {


    /**
     * Last fix copied from a "mymessage" broadcast; speed arrives already converted to knots by
     * the service.
     */
    double lat;
    double lon;
    float track;
    float speed;
    double alt;

    Button btnGetLoc;
    Handler updateHandler = new Handler();

    /**
     * Set and cleared only by sendTracker, which uses it to decide whether a tap starts or stops
     * the service.
     */
    public boolean started_tracking = false;
    /**
     * Set only by the exit menu item and read by onStop, which then skips registering the
     * receivers.
     */
    public boolean exit_button_pressed = false;

    /**
     * One dialog is created in onCreate and reused for each help display, and its content view is
     * replaced each time.
     */
    Dialog myDialog;

    /**
     * Shows the status icon. While the service runs, states 1 to 4 pick one of four frames, so the
     * repeated broadcasts animate it. A state outside 1 to 4 leaves the icon unchanged.
     */
    private BroadcastReceiver onBroadcastUpdate = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context arg0, Intent intent)
        {

            ImageButton img_button = findViewById(R.id.imgButtonAwstatus);

            // Missing extras fall back to state 1 and not running, so an empty intent shows the
            // stopped icon.
            int button_state = intent.getIntExtra("state",1);
            boolean is_running = intent.getBooleanExtra("is_running",false);

            if( is_running == true)
            {
                switch (button_state)
                {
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
            else
            {
                img_button.setImageResource(R.drawable.awstopped);
            }

        }
    };


    /**
     * LOG is a compile-time constant, so the branch in logger is compiled out while it is false.
     */
    class MyDebug {
        static final boolean LOG = false;
    }

    private void logger(String msg) {
        if( MyDebug.LOG )
            Log.d("TAGGER", msg);
    }


    /**
     * Copies the fix from the intent into the fields and shows each value as its decimal text cut
     * to a fixed width. A missing extra shows as 0.
     */
    private BroadcastReceiver onBroadcast = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context arg0, Intent intent)
        {
            lat = intent.getDoubleExtra("lat",0);
            lon = intent.getDoubleExtra("lon",0);
            track = intent.getFloatExtra("track",0);
            speed = intent.getFloatExtra("speed",0);
            alt = intent.getDoubleExtra("alt",0);

            // Cutting takes characters and does not round, and a minus sign uses one. For example
            // lat 51.123456789 has 12 characters and shows as "51.123456", and lon -0.1234567891
            // shows as "-0.1234567". Values that are already short are shown whole.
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

            ((TextView)findViewById(R.id.txt_latitude)).setText(String.valueOf(lat).substring(0,lat_len));
            ((TextView)findViewById(R.id.txt_longitude)).setText(String.valueOf(lon).substring(0,lon_len));
            ((TextView)findViewById(R.id.tv_altitude)).setText(String.valueOf(alt).substring(0,alt_len)+ " metres");
            ((TextView)findViewById(R.id.tv_speed)).setText(String.valueOf(speed).substring(0,speed_len) + " knots");
            ((TextView)findViewById(R.id.tv_track)).setText(String.valueOf(track).substring(0,track_len) + " degrees");

        }
    };

    final Runnable updateUI = new Runnable() {
        public void run() {
        }
    };

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
    }

    /**
     * Asks the system to fill a new MemoryInfo with the device's current memory figures and
     * returns it.
     */
    private ActivityManager.MemoryInfo getAvailableMemory() {
        ActivityManager activityManager = (ActivityManager) this.getSystemService(ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(memoryInfo);

        return memoryInfo;
    }

    /**
     * Checks a pilot ID and its code, and shows a toast naming the first rule that fails. The ID
     * needs six hex digits and must not be "000000". The code needs three decimal digits and must
     * not be "000". The code must also equal the checksum. Example: "1A2B3C" has digits
     * 1+10+2+11+3+12 = 39, so the code must be 351. The largest sum, 6 × 15 = 90, gives 810, so
     * every valid ID has a three-digit code.
     */
    private boolean isitValid(String id,String id_code)
    {
        boolean is_valid = false;
        int id_code_int = 0;

        String s_a;
        String s_b;
        String s_c;
        String s_d;
        String s_e;
        String s_f;


        if( (id.length() == 6) && id.matches("[0-9A-Fa-f]+") && !id.equals("000000") )
        {
            if( (id_code.length() == 3) && id_code.matches("[0-9]+") && !id_code.equals("000"))
            {
                int a=0;
                int b=0;
                int c=0;
                int d=0;
                int e=0;
                int f=0;

                s_a=id.substring(0,1);
                s_b=id.substring(1,2);
                s_c=id.substring(2,3);
                s_d=id.substring(3,4);
                s_e=id.substring(4,5);
                s_f=id.substring(5,6);

                // Each one-character substring is parsed as a single hex digit from 0 to 15. Upper
                // and lower case give the same value.
                a = Integer.parseInt(s_a,16);
                b = Integer.parseInt(s_b,16);
                c = Integer.parseInt(s_c,16);
                d = Integer.parseInt(s_d,16);
                e = Integer.parseInt(s_e,16);
                f = Integer.parseInt(s_f,16);

                // The code is nine times the sum of the pilot ID's hex digits
                id_code_int = 9*(a+b+c+d+e+f);

                // The comparison is numeric, so leading zeros are allowed. ID "000001" has sum 1
                // and needs code "009".
                if( Integer.parseInt(id_code) != (id_code_int))
                {
                    Context context = getApplicationContext();
                    Toast.makeText( context, "ID Code incorrect - please register", Toast.LENGTH_SHORT ).show();
                    is_valid = false;
                }
                else
                {
                    is_valid = true;
                }
            }
            else
            {
                Context context = getApplicationContext();
                Toast.makeText( context, "Code ID requires 3 decimal digits", Toast.LENGTH_SHORT ).show();
                is_valid = false;
            }

        }
        else
        {
            Context context = getApplicationContext();
            Toast.makeText( context, "Pilot ID requires 6 Hexadecimal digits", Toast.LENGTH_SHORT ).show();
            is_valid = false;
        }

        return is_valid;
    }


    /**
     * Sends the task to the background instead of finishing, so this activity and the service it
     * started keep running.
     */
    @Override
    public void onBackPressed() {

            Context context = getApplicationContext();
            Toast.makeText( context, "App minimised - Tracking active.", Toast.LENGTH_SHORT ).show();
            moveTaskToBack(true);

    }

    @Override
    protected void onResume() {
        super.onResume();

        // Both receivers are live between onResume and onPause, and from onStop, unless exiting,
        // to onStart or onDestroy. Broadcasts sent in between are lost, and the screen catches up
        // on the next one.
        LocalBroadcastManager.getInstance(this).registerReceiver(onBroadcast , new IntentFilter("mymessage"));
        LocalBroadcastManager.getInstance(this).registerReceiver(onBroadcastUpdate , new IntentFilter("myupdate"));
    }


    @Override
    protected void onStart() {
        super.onStart();

        // Drops what onStop registered, so that onResume registers each receiver once.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(onBroadcast);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(onBroadcastUpdate);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Undoes the registration made in onResume, so the receivers are not counted twice when
        // onResume runs again.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(onBroadcast);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(onBroadcastUpdate);
    }

    @Override
    protected void onStop() {
        super.onStop();

        if( !exit_button_pressed)
        {
            LocalBroadcastManager.getInstance(this).registerReceiver(onBroadcast , new IntentFilter("mymessage"));
            LocalBroadcastManager.getInstance(this).registerReceiver(onBroadcastUpdate , new IntentFilter("myupdate"));
        }

    }
    @Override
    public void onDestroy()
    {
        super.onDestroy();

        // Removes the receivers that onStop may have left registered, so none stay attached to
        // this activity after it is destroyed.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(onBroadcast);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(onBroadcastUpdate);
   }



    /**
     * Builds the screen and puts the saved settings back into the inputs. The default ID "000000"
     * and code "000" both fail isitValid, so the user must enter real values before tracking can
     * start.
     */
    @Override
    protected void onCreate( Bundle savedInstanceState ) {

        String update_period;
        String vehicle_str;
        int array_value=-1;

        super.onCreate( savedInstanceState );


        setContentView( R.layout.activity_main );

        myDialog = new Dialog(this);


        // Asks for fine location permission on each creation. Request code 123 is not handled in
        // this class.
        ActivityCompat.requestPermissions( this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 123 );

        Toolbar myToolbar = findViewById( R.id.toolbar );
        setSupportActionBar( myToolbar );


        // The same "IDS" file that sendTracker writes to. The service also reads the "server" key
        // from it.
        SharedPreferences myPreferences = this.getApplicationContext().getSharedPreferences( "IDS", MODE_PRIVATE );

        String id = myPreferences.getString( "airwhereid", "000000" );
        String id_code = myPreferences.getString( "idcodetext", "000" );
        vehicle_str = myPreferences.getString( "typev", "" );
        update_period = myPreferences.getString( "updateperiod", "10 seconds" );

        ((EditText) findViewById( R.id.id_text )).setText( id );

        ((EditText) findViewById( R.id.txt_id_code )).setText( id_code );

        Spinner spin_vehicle_type = findViewById( R.id.spnVehicle );
        // Moves the spinner to the saved vehicle name. An empty or unknown name falls back to
        // position 0, and "Hitch Hiker" takes position 1.
        switch (vehicle_str) {
            case "Vehicle":
                spin_vehicle_type.setSelection( 0 );
                break;

            case "Paraglider":
                spin_vehicle_type.setSelection( 2 );
                break;

            case "Hang glider":
                spin_vehicle_type.setSelection( 3 );
                break;

            case "Balloon":
                spin_vehicle_type.setSelection( 4 );
                break;

            case "Sailplane":
                spin_vehicle_type.setSelection( 5 );
                break;

            case "Drone":
                spin_vehicle_type.setSelection( 6 );
                break;

            case "Hitch Hiker":
                spin_vehicle_type.setSelection( 1 );
                break;

            default:
                spin_vehicle_type.setSelection( 0 );
                break;


        }


        Spinner update_spinner = findViewById( R.id.spnUpdatePeriod );

        // First maps the saved period to an index, then selects that index. An unknown text gives
        // 0, and the default "10 seconds" gives 2.
        switch (update_period)
        {
            case "2 seconds":
                array_value=0;
                break;

            case "5 seconds":
                array_value=1;
                break;
            case "10 seconds":
                array_value=2;
                break;

            case "30 seconds":
                array_value=3;
                break;

            case "1 minute":
                array_value=4;
                break;

            case "5 minutes":
                array_value=5;
                break;

            case "10 minutes":
                array_value=6;
                break;

            default:
                array_value=0;
                break;

        }

        switch (array_value) {
            case 0:
                update_spinner.setSelection( 0 );
                break;
            case 1:
                update_spinner.setSelection( 1 );
                break;
            case 2:
                update_spinner.setSelection( 2 );
                break;
            case 3:
                update_spinner.setSelection( 3 );
                break;
            case 4:
                update_spinner.setSelection( 4 );
                break;
            case 5:
                update_spinner.setSelection( 5 );
                break;
            case 6:
                update_spinner.setSelection( 6 );
                break;
            default:
                update_spinner.setSelection( 0 );
                break;

       }
    }


    /**
     * Sends a one-off message through sendMessage, after the same ID check that tracking uses.
     * Invalid input stops here once isitValid has shown its toast.
     */
    public void send_Message(View view)
    {

        EditText tb_id_text = findViewById( R.id.id_text );
        EditText tb_id_code_text = findViewById( R.id.txt_id_code );

        String id = tb_id_text.getText().toString();
        String id_code = tb_id_code_text.getText().toString();


        if( !isitValid(id,id_code) )
        {
            return;
        }

        Context context = getApplicationContext();
        Toast.makeText( context, "Sending Message", Toast.LENGTH_SHORT ).show();

        // Gets both the application context and this activity. The message is built and sent
        // inside sendit.
        sendMessage mysendMessage = new sendMessage( getApplicationContext(), this );
        mysendMessage.sendit();

    }


    //MY START UP ROUTINE
    public void sendTracker(View view)
    {

        // Toggles tracking. On each tap it reads the inputs, saves them and validates them. It
        // then either stops the service and unlocks the inputs, or locks the inputs and starts the
        // service with the ID, vehicle and period as extras.
        String selected_vehicle;
        String selected_update_period;


        EditText tb_id_text = findViewById( R.id.id_text );
        EditText tb_id_code_text = findViewById( R.id.txt_id_code );

        String tb_id_text_str = tb_id_text.getText().toString();
        String tb_id_code_text_str = tb_id_code_text.getText().toString();


        Spinner mySpinner = findViewById(R.id.spnVehicle);
        selected_vehicle = String.valueOf(mySpinner.getSelectedItem());

        Spinner vehicle_update_spinner = findViewById(R.id.spnUpdatePeriod);
        selected_update_period = String.valueOf(vehicle_update_spinner.getSelectedItem());


        // The settings are saved before validation, so rejected entries are still stored and will
        // reappear on the next launch.
        SharedPreferences myPreferences = this.getApplicationContext().getSharedPreferences("IDS", MODE_PRIVATE);
        SharedPreferences.Editor myEditor = myPreferences.edit();
        myEditor.putString("airwhereid", tb_id_text_str);
        myEditor.putString("idcodetext", tb_id_code_text_str);
        myEditor.putString("typev", selected_vehicle);
        myEditor.putString("updateperiod", selected_update_period);
        myEditor.apply();

        Button mybut= findViewById(R.id.btnGetLoc);
        ImageButton img_button = findViewById(R.id.imgButtonAwstatus);

        if( !isitValid(tb_id_text_str,tb_id_code_text_str))
            return;


        // started_tracking lives only in this activity instance and is not saved to preferences.
        if (started_tracking == true)
        {
            ToneGenerator toneG = new ToneGenerator(AudioManager.STREAM_MUSIC, 500);
            toneG.startTone(ToneGenerator.TONE_SUP_CONFIRM,100);

            mybut.setText("Start Tracking");

            Context context = getApplicationContext();
            Toast.makeText( context, "Stopping AirWhere Tracking", Toast.LENGTH_SHORT ).show();
            started_tracking = false;

            tb_id_text.setEnabled(true);
            mySpinner.setEnabled(true);
            vehicle_update_spinner.setEnabled(true);
            tb_id_code_text.setEnabled(true);

            // Stopping the service runs its onDestroy, which ends the worker loop. The loop's last
            // broadcast then reports not running.
            stopService(new Intent(getBaseContext(),RunTracker.class));

            img_button.setImageResource(R.drawable.awstopped);

        } else {


            ToneGenerator toneG = new ToneGenerator(AudioManager.STREAM_MUSIC, 500);
            toneG.startTone(ToneGenerator.TONE_CDMA_ANSWER,100);

            img_button.setImageResource(R.drawable.awstart1);
            tb_id_text.setEnabled(false);
            mySpinner.setEnabled(false);
            vehicle_update_spinner.setEnabled(false);
            tb_id_code_text.setEnabled(false);


            mybut.setText("Stop Tracking");

            // The extra keys must match the ones that RunTracker.startTestThread reads.
            Intent service = new Intent(getBaseContext(), RunTracker.class);
            service.putExtra("airwhere_id",tb_id_text_str);
            service.putExtra("selected_vehicle",selected_vehicle);
            service.putExtra("update_period",selected_update_period);
            startService(service);

            started_tracking = true;

            Context context = getApplicationContext();
            Toast.makeText( context, "Starting AirWhere Tracking", Toast.LENGTH_SHORT ).show();

        }
    }

    /**
     * Finishes the activity and then ends the process. Unlike showOptionMenuItem, it does not set
     * exit_button_pressed and does not stop the service first.
     */
    public void exit_app(View view) {
        this.finish();
        System.exit(0);
    }






    public void showOptionMenuItem(MenuItem item) {

        // Set before stopping the service and finishing, so onStop registers no receivers.
        exit_button_pressed=true;

        // Stops the service before ending the process, so its onDestroy can run first.
        stopService(new Intent(getBaseContext(),RunTracker.class));

        this.finish();
        System.exit(0);

    }

    /**
     * Loads the help layout into the reused dialog and gives two of its views the text "Close".
     * Tapping either one dismisses the dialog.
     */
    public void showOptionMenuHelp(MenuItem item) {

        myDialog.setContentView(R.layout.help_screen);

        TextView close_text = myDialog.findViewById(R.id.textView11);
        close_text.setText("Close");
        close_text.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                myDialog.dismiss();
            }
        });

        TextView close_text2 = myDialog.findViewById(R.id.txtclose2);
        close_text2.setText("Close");
        close_text2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                myDialog.dismiss();
            }
        });

        // A transparent window background lets only the layout's own background show around the
        // content.
        myDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        myDialog.show();

    }



    /**
     * Builds the main layout again from scratch. The restored ID, code and spinner choices set in
     * onCreate are not applied again here.
     */
    public void btn_back(View view)
    {
        setContentView(R.layout.activity_main);
    }


    @Override
    public boolean onCreateOptionsMenu( Menu menu ) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate( R.menu.menu_main, menu );
        return true;
    }

    @Override
    public boolean onOptionsItemSelected( MenuItem item ) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            // The settings item is marked as handled and does nothing else.
            return true;
        }

        return super.onOptionsItemSelected( item );
    }



}
