/*
 * Tests install-code registration from the main screen with the portal running. Each test submits
 * codes through the register-code screen and checks the toast, the drawer's register row, the
 * stored isCodeRegister flag and the back stack. The portal keeps the codes registered for as long
 * as it runs, so the same code sent twice in one test gets the registered-before answer. A restart
 * checks that the flag outlives a new process.
 */
package com.calnotec.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.provider.Settings;
import android.view.View;
import android.widget.EditText;

import com.calnotec.webview.config.G;
import com.calnotec.webview.view.activity.ActivityMain;
import com.calnotec.webview.view.fragment.FragmentCode;
import com.calnotec.webview.view.fragment.FragmentLogin;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class CodeTest extends App {

    /**
     * JUnit runs this after the inherited startApp, so the id is set once the main screen is up
     * and before any code is submitted.
     */
    @Before
    public void setDeviceId() {
        Settings.Secure.putString(G.context.getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
    }

    View registerRow() {
        return App.drawer().findViewById(R.id.linearLayoutRegisterCode);
    }

    /** Types the code on the register-code screen, taps its button and returns the button. */
    View submit(View screen, String code) {
        ((EditText) screen.findViewById(R.id.edtCode)).setText(code);
        View button = screen.findViewById(R.id.btnCode);
        button.performClick();
        return button;
    }

    @Test
    public void registeredCodeHidesRowForGood() {
        assertEquals(View.VISIBLE, registerRow().getVisibility());
        // Registering starts from the drawer's text entry; the wait covers the screen landing on
        // the back stack before top() is read.
        App.drawer().findViewById(R.id.txtRegisterCode).performClick();
        App.waitFor(() -> ActivityMain.fragmentManager.getBackStackEntryCount() == 1);

        // A successful answer is expected to show its toast, hide the drawer row and close the
        // code screen, leaving nothing on the back stack.
        submit(App.top(), "CN-4821");
        App.waitFor(() -> "The install code is registered".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.GONE, registerRow().getVisibility());
        assertEquals(0, ActivityMain.fragmentManager.getBackStackEntryCount());

        // A fresh G over the same preferences still hides the row, so the registration is kept in
        // stored state and not only in the views.
        main = App.restart();
        assertEquals(View.GONE, registerRow().getVisibility());
    }

    @Test
    public void codeBranches() {
        View screen = App.open(new FragmentCode());

        // The empty-code toast is checked without waiting, so it must come before any request is
        // sent.
        submit(screen, "");
        assertEquals("Please insert the install code", ShadowToast.getTextOfLatestToast());

        // A code the portal refuses is expected to give the retry toast, re-enable the button and
        // store nothing.
        View button = submit(screen, "CN-0000");
        App.waitFor(() -> "Please try again".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(button.isEnabled());
        assertFalse(G.prefs.getBoolean("isCodeRegister", false));
        assertEquals(View.VISIBLE, registerRow().getVisibility());

        portal.stop();
        // The latest toast already reads Please try again, so without this reset the next wait
        // would pass before the failed connection is handled.
        ShadowToast.reset();
        submit(screen, "CN-7730");
        App.waitFor(() -> "Please try again".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(button.isEnabled());
    }

    @Test
    public void codeRegisteredBeforeIsRepeated() throws Exception {
        // The first submission registers the code and closes the screen; the wait makes sure it
        // has closed before the same code goes again.
        submit(App.open(new FragmentCode()), "CN-7730");
        App.waitFor(() -> ActivityMain.fragmentManager.getBackStackEntryCount() == 0);

        // The portal now answers 0 for this code; the app is expected to set the flag, hide the
        // row and close the screen as on success, but with its own toast.
        submit(App.open(new FragmentCode()), "CN-7730");
        App.waitFor(() -> "The install code was registered before".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(G.prefs.getBoolean("isCodeRegister", false));
        assertEquals(View.GONE, registerRow().getVisibility());
        assertEquals(0, ActivityMain.fragmentManager.getBackStackEntryCount());
    }

    @Test
    public void answerAfterBackLeavesTheNextScreenOpen() {
        submit(App.open(new FragmentCode()), "CN-4821");
        // The answer arrives after back has closed the code screen and the login screen has
        // opened, and it must leave that newer screen on the back stack.
        backThenOpen(new FragmentLogin());
        App.waitFor(() -> "The install code is registered".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.GONE, registerRow().getVisibility());
        assertEquals(1, ActivityMain.fragmentManager.getBackStackEntryCount());
    }
}
