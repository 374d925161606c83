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

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import java.util.Arrays;

import webportal.WebPortal;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    WebPortal portal;

    @Before
    public void setUp() throws Exception {
        portal = App.startPortal();
    }

    @After
    public void tearDown() {
        portal.stop();
    }

    @Test
    public void startOpensMainScreenWithGuestMenu() {
        ActivityMain main = App.start();
        View drawer = App.drawer(main);

        assertEquals(Arrays.asList("Home", "About us"), App.menuTitles(main));
        assertEquals(View.VISIBLE, drawer.findViewById(R.id.linearLayutSecondHeader).getVisibility());
        assertEquals(View.GONE, drawer.findViewById(R.id.linearLayutFirstHeader).getVisibility());
        assertEquals(Define.URL_BASE + "mobile/proxy.php?token=",
                ((ShadowWebView) shadowOf(G.webView)).getLastLoadedUrl());
    }

    @Test
    public void splashOffersTryAgainUntilPortalAnswers() throws Exception {
        portal.stop();
        ActivitySplash splash = Robolectric.buildActivity(ActivitySplash.class).setup().get();
        View tryAgain = splash.findViewById(R.id.linearLayoutTryAgain);
        App.waitFor(() -> tryAgain.getVisibility() == View.VISIBLE);

        portal = App.startPortal();
        splash.findViewById(R.id.btnGetMenu).performClick();
        Intent next = App.waitFor(() -> shadowOf(splash).getNextStartedActivity());
        assertEquals(ActivityMain.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }
}
