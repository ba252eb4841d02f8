package com.example.fugazi.gpstest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.net.DatagramSocket;
import java.net.SocketTimeoutException;
import java.security.Permission;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Send message, help, exit, the Back button and the back key. */
@RunWith(RobolectricTestRunner.class)
public class ScreenActionsTest {

    @Test
    public void sendButtonSendsTheMessage() throws Exception {
        MainActivity activity = TestSupport.launch();
        ((EditText) activity.findViewById(R.id.et_message)).setText("Landing at the east field");
        // try-with-resources frees port 5555 at the end, so the next test can bind it again.
        try (DatagramSocket server = TestSupport.server()) {
            TestSupport.type(activity, "1A2B3C", "351");
            TestSupport.button(activity, "Send").performClick();

            assertEquals("Sending Message", ShadowToast.getTextOfLatestToast());
            // receive blocks for up to the 5000 ms timeout set in server, so a missing datagram
            // fails with SocketTimeoutException rather than hanging.
            assertEquals(">M,,1A2B3C,Landing at the east field,1", TestSupport.receive(server));

            TestSupport.type(activity, "1A2B3C", "352");
            TestSupport.button(activity, "Send").performClick();

            // Same ID with code 352 is refused before anything is sent.
            assertEquals("ID Code incorrect - please register", ShadowToast.getTextOfLatestToast());
            // The timeout is cut to 1 s so the check for no datagram ends quickly. Here a timeout
            // means success.
            server.setSoTimeout(1000);
            try {
                TestSupport.receive(server);
                fail("a refused message was sent");
            } catch (SocketTimeoutException expected) {
            }
        }
    }

    @Test
    public void helpMenuOpensTheHelpDialogAndEitherCloseDismissesIt() {
        MainActivity activity = TestSupport.launch();
        // The dialog is opened once for each close view, which proves both of them dismiss it.
        for (int close : new int[] {R.id.textView11, R.id.txtclose2}) {
            ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_help, 0);
            // Each pass opens a new dialog, so the latest one is the one just shown.
            Dialog help = ShadowDialog.getLatestDialog();
            assertTrue(help.isShowing());
            assertEquals("Close", ((TextView) help.findViewById(R.id.textView11)).getText().toString());
            assertEquals("Close", ((TextView) help.findViewById(R.id.txtclose2)).getText().toString());

            help.findViewById(close).performClick();
            assertFalse(help.isShowing());
        }
    }

    /**
     * Extends SecurityException because checkExit may only throw an unchecked exception, and this
     * one carries the status out.
     */
    static class ExitCalled extends SecurityException {
        final int status;

        ExitCalled(int status) {
            this.status = status;
        }
    }

    /** Runs an action that ends the process, and returns the status it exits with. */
    static int exitStatus(Runnable action) {
        // checkPermission allows everything. Otherwise the manager would refuse ordinary
        // operations, including setSecurityManager(null) in the finally block.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                throw new ExitCalled(status);
            }
        });
        try {
            action.run();
        } catch (RuntimeException e) {
            // A click handler or Robolectric may wrap the exception, so the cause chain is
            // searched. Any other runtime exception is rethrown unchanged.
            for (Throwable cause = e; cause != null; cause = cause.getCause())
                if (cause instanceof ExitCalled)
                    return ((ExitCalled) cause).status;
            throw e;
        } finally {
            // Removed in finally so later tests run without the manager.
            System.setSecurityManager(null);
        }
        // Reached only when the action returned normally, that is, exit was never called.
        throw new AssertionError("the process was not ended");
    }

    @Test
    public void exitMenuStopsTrackingFinishesAndEndsTheProcess() {
        MainActivity activity = TestSupport.launch();

        // Because checkExit throws, nothing after exit runs. The stopped RunTracker and the
        // finishing activity checked below therefore prove both happened before the exit call.
        assertEquals(0, exitStatus(() -> ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_exit, 0)));
        assertEquals(RunTracker.class.getName(), shadowOf(activity).getNextStoppedService().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void exitButtonFinishesAndEndsTheProcess() {
        MainActivity activity = TestSupport.launch();

        assertEquals(0, exitStatus(() -> TestSupport.button(activity, "Exit").performClick()));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backButtonLaysTheScreenOutAfresh() {
        MainActivity activity = TrackingTest.startTracking();

        TestSupport.button(activity, "Back").performClick();

        for (int input : TrackingTest.INPUTS)
            assertTrue(activity.findViewById(input).isEnabled());
        // Back clears the ID and code to empty, not to the saved values or the "000000"/"000"
        // defaults.
        assertEquals("", ((EditText) activity.findViewById(R.id.id_text)).getText().toString());
        assertEquals("", ((EditText) activity.findViewById(R.id.txt_id_code)).getText().toString());
        assertEquals("Vehicle", ((Spinner) activity.findViewById(R.id.spnVehicle)).getSelectedItem());
        // The period resets to "2 seconds", while a fresh launch shows "10 seconds".
        assertEquals("2 seconds", ((Spinner) activity.findViewById(R.id.spnUpdatePeriod)).getSelectedItem());
    }

    @Test
    public void backKeyMinimisesAndKeepsTracking() {
        MainActivity activity = TrackingTest.startTracking();

        // Sends a full press, down then up, as a device would.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));

        assertEquals("App minimised - Tracking active.", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        // Null means the activity recorded no stopService call, so tracking continues.
        assertNull(shadowOf(activity).getNextStoppedService());
        assertEquals("Stop Tracking", ((Button) activity.findViewById(R.id.btnGetLoc)).getText().toString());
    }
}
