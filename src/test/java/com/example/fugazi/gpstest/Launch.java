/*
 * Boots the app under Robolectric the way the home screen does, then writes a text outline of the
 * visible view tree to standard output. start stores the local server setting before launching, so
 * anything the app sends goes to 127.0.0.1. It builds the launcher activity and drains the main
 * looper, so work posted during startup has run. It then hands the decor view to print, which
 * recurses through view groups.
 */
package com.example.fugazi.gpstest;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: Robolectric stands in for the device. Launches the activity that the manifest's
 * launcher intent names, as the home screen would, and prints what its main screen shows.
 * Run it with: mvn -q test -Dtest=Launch
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void start() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        TestSupport.useLocalServer();
        // The intent comes from the manifest's launcher entry; if the package has none, this is
        // null and the next line throws NullPointerException.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // asSubclass throws ClassCastException if the named class is not an Activity.
        Class<? extends Activity> main = Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(main, launcher).setup().get();
        // Runs everything the activity posted to the main looper during setup, so the printed
        // screen is the settled one.
        shadowOf(Looper.getMainLooper()).idle();
        print(activity.getWindow().getDecorView());
    }

    static void print(View view) {
        // An invisible or gone view is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE)
            return;
        // Toolbar is tested before the ViewGroup branch because a Toolbar is a ViewGroup.
        // Returning here prints its title and menu titles once, instead of also walking its child
        // views.
        if (view instanceof Toolbar) {
            Toolbar toolbar = (Toolbar) view;
            StringBuilder items = new StringBuilder();
            for (int i = 0; i < toolbar.getMenu().size(); i++)
                items.append(" [").append(toolbar.getMenu().getItem(i).getTitle()).append("]");
            System.out.println("== " + toolbar.getTitle() + " ==  menu:" + items);
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // Buttons and EditTexts are TextViews and print here. Empty text prints the hint in
            // brackets, so an empty field with hint "ID" prints "(ID)".
            System.out.println(text.getText().length() > 0 ? text.getText() : "(" + text.getHint() + ")");
        } else if (view instanceof Spinner) {
            // A Spinner is a ViewGroup, so it must be matched first to print its selection rather
            // than its item views.
            System.out.println("< " + ((Spinner) view).getSelectedItem() + " >");
        } else if (view instanceof ImageView && view.getContentDescription() != null) {
            // Prints the resource entry name of the drawable the image was inflated from.
            System.out.println("[image: " + view.getResources().getResourceEntryName(shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId()) + "]");
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i));
        }
    }
}
