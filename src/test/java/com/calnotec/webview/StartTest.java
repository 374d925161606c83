/*
 * Tests the app's start. With no one logged in, it checks the guest drawer and the first WebView
 * page. It also checks that the splash offers a retry while the portal is down and moves on once
 * the portal answers.
 */
package com.calnotec.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.calnotec.webview.config.Define;
import com.calnotec.webview.config.G;
import com.calnotec.webview.view.activity.ActivityMain;
import com.calnotec.webview.view.activity.ActivitySplash;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Arrays;

public class StartTest extends App {

    @Test
    public void startOpensMainScreenWithGuestMenu() {
        View drawer = App.drawer();

        assertEquals(Arrays.asList("Home", "About us"), App.menuTitles());
        assertEquals(View.VISIBLE, drawer.findViewById(R.id.linearLayutSecondHeader).getVisibility());
        assertEquals(View.GONE, drawer.findViewById(R.id.linearLayutFirstHeader).getVisibility());
        // With no stored token the first page is the proxy with an empty token, which the portal
        // serves as a guest page.
        assertEquals(Define.URL_BASE + "mobile/proxy.php?token=",
                shadowOf(G.webView).getLastLoadedUrl());
        // G asks for Persian, so the resources it hands out give appcompat's own strings in Persian.
        assertEquals("پیمایش به بالا", G.resources.getString(android.support.v7.appcompat.R.string.abc_action_bar_up_description));
    }

    @Test
    public void splashOffersTryAgainUntilPortalAnswers() throws Exception {
        // startApp has already run one splash; this second one starts with the portal down and
        // must show its retry row.
        portal.stop();
        ActivitySplash splash = Robolectric.buildActivity(ActivitySplash.class).setup().get();
        View tryAgain = splash.findViewById(R.id.linearLayoutTryAgain);
        App.waitFor(() -> tryAgain.getVisibility() == View.VISIBLE);

        // The new portal listens on a new port and startPortal points URL_BASE at it, so the retry
        // reaches it; the splash then opens the main screen and finishes.
        portal = App.startPortal();
        splash.findViewById(R.id.btnGetMenu).performClick();
        Intent next = App.waitFor(() -> shadowOf(splash).getNextStartedActivity());
        assertEquals(ActivityMain.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }
}
