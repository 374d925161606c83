package com.calnotec.webview;

import android.view.View;
import android.widget.TextView;

import com.calnotec.webview.config.G;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start, as a user starts it, with Robolectric as the device: the portal stand-in is
 * started, the launcher opens the main screen, and what that screen shows is printed. Run it with
 * the README's start command; the default test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        App.startPortal();
        App.start();
        View drawer = App.drawer();
        boolean loggedIn = drawer.findViewById(R.id.linearLayutFirstHeader).getVisibility() == View.VISIBLE;
        TextView header = drawer.findViewById(loggedIn ? R.id.txtMemberName : R.id.btnLogin);
        System.out.println("Drawer header: " + header.getText());
        System.out.println("Menu: " + App.menuTitles());
        System.out.println("WebView: " + shadowOf(G.webView).getLastLoadedUrl());
    }
}
