/*
 * Tests login and the session that follows. Each test logs in through the drawer's login screen
 * and checks what is stored with remember me on or off, the drawer header and menu that follow,
 * and how a stored token is checked again when G is recreated. The portal issues a fresh random
 * token on each login and forgets tokens only on logout.php or when it stops. So a restarted app
 * stays logged in only while its stored token is one the portal issued.
 */
package com.calnotec.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.calnotec.webview.config.Define;
import com.calnotec.webview.config.G;
import com.calnotec.webview.view.activity.ActivityMain;
import com.calnotec.webview.view.fragment.FragmentCode;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

public class LoginTest extends App {

    /**
     * Titles the drawer is expected to show after login and as a guest, in order; they follow the
     * menus in the portal's data.
     */
    static final List<String> MEMBER_MENU = Arrays.asList("Home", "Final review", "Increase credit", "Accounting export");
    static final List<String> GUEST_MENU = Arrays.asList("Home", "About us");

    /** Opens the login screen from the drawer's login entry. */
    View openLogin() {
        App.drawer().findViewById(R.id.btnLogin).performClick();
        // The login screen goes on the back stack, so top() is read only once the count reaches
        // one.
        App.waitFor(() -> ActivityMain.fragmentManager.getBackStackEntryCount() == 1);
        return App.top();
    }

    /** Opens the login screen and taps its button with the given entries. */
    View login(String username, String password, boolean rememberMe) {
        View screen = openLogin();
        ((EditText) screen.findViewById(R.id.edtUsername)).setText(username);
        ((EditText) screen.findViewById(R.id.edtPassword)).setText(password);
        ((CheckBox) screen.findViewById(R.id.chkRememberMe)).setChecked(rememberMe);
        screen.findViewById(R.id.btnLogin).performClick();
        return screen;
    }

    String loadedUrl() {
        // Robolectric's WebView loads nothing, so the last URL handed to loadUrl on the shared
        // G.webView is what these tests read as the page shown.
        return shadowOf(G.webView).getLastLoadedUrl();
    }

    View header(int id) {
        return App.drawer().findViewById(id);
    }

    @Test
    public void loginShowsMemberAndKeepsSessionWhenRemembered() {
        login("sara", "sara-pass", true);
        // G.token leaves the empty string once the login answer is handled; waitFor runs the main
        // looper until then.
        App.waitFor(() -> !"".equals(G.token));

        assertEquals("Sara Karimi", G.memberName);
        // With remember me checked, the token and the member's full name are both written to the
        // preferences.
        assertEquals(G.token, G.prefs.getString("token", ""));
        assertEquals("Sara Karimi", G.prefs.getString("memberName", ""));
        assertEquals(MEMBER_MENU, App.menuTitles());
        assertEquals("Sara Karimi welcome", ((TextView) header(R.id.txtMemberName)).getText().toString());
        assertEquals(View.VISIBLE, header(R.id.linearLayutFirstHeader).getVisibility());
        assertEquals(View.GONE, header(R.id.linearLayutSecondHeader).getVisibility());
        // A successful login closes the login screen and reloads the proxy page with the new token
        // in its query.
        assertEquals(0, ActivityMain.fragmentManager.getBackStackEntryCount());
        assertEquals(Define.URL_BASE + "mobile/proxy.php?token=" + G.token, loadedUrl());
    }

    @Test
    public void loginErrorsStoreNothing() {
        View screen = login("sara", "", true);
        // This is checked at once, so the empty-field check runs before any request.
        assertEquals("Please complete the form", ShadowToast.getTextOfLatestToast());

        ((EditText) screen.findViewById(R.id.edtPassword)).setText("wrong");
        screen.findViewById(R.id.btnLogin).performClick();
        // The portal answers wrong credentials with msg incorrect, which must leave the token
        // empty.
        App.waitFor(() -> "Incorrect username or password".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("", G.token);

        ((EditText) screen.findViewById(R.id.edtPassword)).setText("sara-pass");
        ((CheckBox) screen.findViewById(R.id.chkRememberMe)).setChecked(false);
        // This time the answer comes in after back has closed the login screen and the code screen
        // has opened. The token is still taken and the code screen stays, and with remember me off
        // nothing is stored.
        screen.findViewById(R.id.btnLogin).performClick();
        backThenOpen(new FragmentCode());
        App.waitFor(() -> !"".equals(G.token));
        assertEquals(1, ActivityMain.fragmentManager.getBackStackEntryCount());
        assertFalse(G.prefs.contains("token"));
        assertFalse(G.prefs.contains("memberName"));
    }

    @Test
    public void loginOfflineOrPortalDownAsksAgain() {
        setOnline(false);
        // The offline toast is read without waiting, so the connection check comes before any
        // request.
        View screen = login("sara", "sara-pass", true);
        assertEquals("Please check your internet connection", ShadowToast.getTextOfLatestToast());

        setOnline(true);
        // With the network back but the portal stopped, the request fails; the button must be
        // usable again and no token set.
        portal.stop();
        View button = screen.findViewById(R.id.btnLogin);
        button.performClick();
        App.waitFor(() -> "Please try again".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(button.isEnabled());
        assertEquals("", G.token);
    }

    @Test
    public void sessionLastsWhilePortalKnowsToken() {
        login("sara", "sara-pass", true);
        App.waitFor(() -> !"".equals(G.token));

        // The same portal instance still holds the issued token, so the restarted app is expected
        // to show the member header and menu again.
        main = App.restart();
        assertEquals("Sara Karimi welcome", ((TextView) header(R.id.txtMemberName)).getText().toString());
        assertEquals(View.VISIBLE, header(R.id.linearLayutFirstHeader).getVisibility());
        assertEquals(MEMBER_MENU, App.menuTitles());

        // The portal never issued this token, so it cannot report a login; the restart is expected
        // to drop the stored token and name and fall back to the guest header and menu.
        G.prefs.edit().putString("token", "not-issued").commit();
        main = App.restart();
        assertFalse(G.prefs.contains("token"));
        assertFalse(G.prefs.contains("memberName"));
        assertEquals(View.VISIBLE, header(R.id.linearLayutSecondHeader).getVisibility());
        assertEquals(View.GONE, header(R.id.linearLayutFirstHeader).getVisibility());
        assertEquals(GUEST_MENU, App.menuTitles());
    }

    @Test
    public void loginLinksOpenRecoveryAndRegisterPages() {
        // Each link is expected to close the login screen and send the WebView to a page under
        // URL_BASE instead of opening another screen.
        openLogin().findViewById(R.id.btnForgetPassword).performClick();
        assertEquals(0, ActivityMain.fragmentManager.getBackStackEntryCount());
        assertEquals(Define.URL_BASE + Define.URL_RECOVERY, loadedUrl());

        openLogin().findViewById(R.id.btnRegister).performClick();
        assertEquals(0, ActivityMain.fragmentManager.getBackStackEntryCount());
        assertEquals(Define.URL_BASE + Define.URL_REGISTER, loadedUrl());
    }

    @Test
    public void logoutPageClearsSessionAndRestoresGuestMenu() {
        login("sara", "sara-pass", true);
        App.waitFor(() -> !"".equals(G.token));

        // The client is called directly with a logout.php start. The session must be cleared at
        // once, without a wait, in memory, in the preferences and in the drawer.
        shadowOf(G.webView).getWebViewClient().onPageStarted(G.webView, Define.URL_BASE + "logout.php", null);
        assertEquals("", G.token);
        assertEquals("", G.memberName);
        assertFalse(G.prefs.contains("token"));
        assertEquals("", ((TextView) header(R.id.txtMemberName)).getText().toString());
        assertEquals(View.GONE, header(R.id.linearLayutFirstHeader).getVisibility());
        assertEquals(View.VISIBLE, header(R.id.linearLayutSecondHeader).getVisibility());
        assertEquals(GUEST_MENU, App.menuTitles());
    }
}
