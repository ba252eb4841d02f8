/*
 * Builds a text message from two views on the given activity and sends it as one UDP datagram, on
 * a background thread, to a server address read from shared preferences.
 */
package com.example.fugazi.gpstest;

import android.app.Activity;
import android.content.Context;
import android.support.v7.app.AppCompatActivity;
import android.widget.EditText;
import android.widget.TextView;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

public class sendMessage extends AppCompatActivity {

    Context context;
    Activity activity;

    /**
     * Keeps the context for the preferences lookup and the activity for the view lookups, so both
     * must be non-null before sendit runs.
     */
    public sendMessage(Context context, Activity activity){
        this.context=context;
        this.activity=activity;
    }

    protected void sendit(){
        // Network work runs off the calling thread, because Android rejects socket I/O on the main
        // thread.
        Thread s = new Thread() {
            public void run() {

                // Packet format: ">M,,<id>,<message>,1"
                String message = ">M,,"+((TextView)activity.findViewById(R.id.id_text)).getText().toString()+","+((EditText) activity.findViewById(R.id.et_message)).getText().toString()+",1";
                try (DatagramSocket clientSocket = new DatagramSocket()) {
                    // The host comes from the "server" key of the IDS preferences, or from a fixed
                    // fallback when that key is absent, and getByName may do a DNS lookup here.
                    InetAddress IPAddress = InetAddress.getByName(context.getSharedPreferences("IDS", MODE_PRIVATE).getString("server", "203.0.113.9"));
                    int port = 5555;
                    byte[] sendData1 = message.getBytes();
                    // Sends one datagram and waits for no reply. The bytes use the platform
                    // default charset, and any exception is caught and dropped.
                    clientSocket.send(new DatagramPacket(sendData1, sendData1.length, IPAddress, port));
                } catch (Exception e) {

                }
            }
        };
        s.start();
    }
}
