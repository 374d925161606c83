package com.calnotec.webview;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.calnotec.webview.config.Define;
import com.calnotec.webview.config.G;
import com.calnotec.webview.view.activity.ActivityMain;
import com.calnotec.webview.view.activity.ActivitySplash;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import webportal.WebPortal;

/**
 * Does the host's part in starting the app: the portal stand-in, then the splash that Robolectric
 * creates after G, then the main screen that the splash opens. Each test starts that way.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class App {

    WebPortal portal;
    ActivityController<ActivityMain> controller;
    ActivityMain main;
    ConnectivityManager connectivity;
    NetworkInfo network;

    @Before
    public void startApp() throws Exception {
        connectivity = (ConnectivityManager) G.context.getSystemService(Context.CONNECTIVITY_SERVICE);
        network = connectivity.getActiveNetworkInfo();
        portal = startPortal();
        controller = startController();
        main = controller.get();
    }

    @After
    public void stopPortal() {
        portal.stop();
    }

    /** Takes the device's network away, or gives back the one it started with. */
    void setOnline(boolean online) {
        shadowOf(connectivity).setActiveNetworkInfo(online ? network : null);
    }

    public static WebPortal startPortal() throws Exception {
        WebPortal portal = WebPortal.start();
        Define.URL_BASE = portal.url();
        return portal;
    }

    /** Starts the launcher activity and returns the main screen that it opens. */
    public static ActivityMain start() {
        return startController().get();
    }

    public static ActivityController<ActivityMain> startController() {
        ActivitySplash splash = Robolectric.buildActivity(ActivitySplash.class).setup().get();
        Intent next = waitFor(() -> shadowOf(splash).getNextStartedActivity());
        return Robolectric.buildActivity(ActivityMain.class, next).setup();
    }

    /** A new process: G is created again over the same stored preferences, then the app starts. */
    public static ActivityMain restart() {
        ((G) RuntimeEnvironment.getApplication()).onCreate();
        return start();
    }

    /** Runs the main looper until the value is there (not null, not false), for at most 10 s. */
    public static <T> T waitFor(Supplier<T> value) {
        long end = System.currentTimeMillis() + 10000;
        for (T v = value.get(); ; v = value.get()) {
            if (v != null && !Boolean.FALSE.equals(v)) return v;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Presses the back key on the main screen; true when the screen took it. */
    boolean back() {
        return main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    /** Presses back, then opens the next screen at once, before the portal's answer comes in. */
    void backThenOpen(Fragment next) {
        back();
        ActivityMain.openFragment(next, true);
        ActivityMain.fragmentManager.executePendingTransactions();
    }

    public static View drawer() {
        return ActivityMain.fragmentManager.findFragmentByTag("fgDrawer").getView();
    }

    /** The view of the screen opened last over the main screen. */
    public static View top() {
        List<Fragment> fragments = ActivityMain.fragmentManager.getFragments();
        return fragments.get(fragments.size() - 1).getView();
    }

    /** Opens a screen over the main screen, as the drawer does, and returns its view. */
    public static View open(Fragment screen) {
        ActivityMain.openFragment(screen, true);
        waitFor(() -> ActivityMain.fragmentManager.getBackStackEntryCount() == 1);
        return top();
    }

    public static List<String> menuTitles() {
        RecyclerView menu = drawer().findViewById(R.id.recyclerMenu);
        menu.measure(0, 0);
        menu.layout(0, 0, 1000, 2000);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < menu.getChildCount(); i++) {
            titles.add(((TextView) menu.getChildAt(i).findViewById(R.id.itemMenuTitle)).getText().toString());
        }
        return titles;
    }
}
