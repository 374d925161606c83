/*
 * Application subclass that fills a set of static fields shared across the app when the process
 * starts: context and resources, a main-thread Handler, three typefaces, an encrypted preferences
 * store with the saved session values, and one Volley request queue. It then forces the Persian
 * (fa) locale into the resources it holds. Other classes read these fields directly, so they can
 * only be used after onCreate has run. Static helpers check connectivity, pick a density bucket
 * name and show short toasts with localized messages.
 */
package com.calnotec.webview.config;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.webkit.WebView;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.calnotec.webview.R;
import com.calnotec.webview.model.ItemMenu;
import com.securepreferences.SecurePreferences;

import java.util.ArrayList;
import java.util.Locale;

public class G extends Application {

    /**
     * general
     */

    public static Context context;

    public static Resources resources;

    public static Handler handler;

    /**
     * Not assigned in this class; AdapterItemMenu row taps need it set beforehand.
     */
    public static WebView webView;

    public static LayoutInflater layoutInflater;

    public static Typeface iransans;

    public static Typeface iransansLight;

    public static Typeface iransansMedium;

    public static SharedPreferences prefs;

    public static String screenSize;

    public static String token;

    public static String memberName;

    public static ArrayList<ItemMenu> defaultMenu;

    public static boolean isCodeRegister;

    public static RequestQueue requestQueue;

    @Override
    public void onCreate() {
        super.onCreate();

        // Order matters: setLocale reads the resources field that init assigns.
        init();

        setLocale();
    }

    private void init() {
        context = getApplicationContext();

        resources = context.getResources();

        handler = new Handler();

        iransans = Typeface.createFromAsset(getAssets(), "font/iransans.ttf");
        iransansLight = Typeface.createFromAsset(getAssets(), "font/iransans_light.ttf");
        iransansMedium = Typeface.createFromAsset(getAssets(), "font/iransans_medium.ttf");

        // getScreenSize reads resources, so this must follow the line that assigns it.
        screenSize = getScreenSize();

        // The saved session values below are read from this store at start; with nothing saved,
        // token and memberName are empty strings and isCodeRegister is false.
        prefs = new SecurePreferences(context, "YOUR_PREFS_PASSWORD", "SecurePrefs");

        token = prefs.getString("token", "");

        memberName = prefs.getString("memberName", "");

        defaultMenu = new ArrayList<>();

        isCodeRegister = prefs.getBoolean("isCodeRegister", false);

        // One queue for the whole process, so each request does not start worker threads of its own.
        requestQueue = Volley.newRequestQueue(context);
    }

    private void setLocale() {
        Locale locale = new Locale("fa");
        Configuration configuration = resources.getConfiguration();
        DisplayMetrics displayMetrics = resources.getDisplayMetrics();
        // API 17 added Configuration.setLocale; older versions can only set the public locale
        // field.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            configuration.setLocale(locale);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
                // On API 25 and later only G.resources is replaced by the fa-configured resources,
                // while G.context keeps its original configuration, so localized text should be
                // read through G.resources.
                resources = context.createConfigurationContext(configuration).getResources();
            } else {
                resources.updateConfiguration(configuration, displayMetrics);
            }
        } else {
            configuration.locale = locale;
            resources.updateConfiguration(configuration, displayMetrics);
        }
    }

    public static boolean isOnline() {
        ConnectivityManager connectivityManager = (ConnectivityManager) G.context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Gives false when there is no active network, otherwise whether that network is connected
        // or connecting.
        return connectivityManager.getActiveNetworkInfo() != null &&
                connectivityManager.getActiveNetworkInfo().isConnectedOrConnecting();
    }

    /**
     * Maps density to a bucket name: below 320 gives xhdpi, and 320 to 479 gives xxhdpi. For
     * example, 420 dpi gives xxhdpi and 480 dpi or more gives xxxhdpi.
     */
    public static String getScreenSize() {
        String size;
        int density = resources.getDisplayMetrics().densityDpi;
        if (density < 320) {
            size = "xhdpi";
        } else if (density >= 320 && density < 480) {
            size = "xxhdpi";
        } else if (density >= 480 && density < 640) {
            size = "xxxhdpi";
        } else {
            size = "xxxhdpi";
        }
        return size;
    }

    public static void tryAgain() {
        // Each toast helper reads its text from G.resources, so it follows the fa locale, and uses
        // the application context, so no Activity is needed; Toast must be called from a thread
        // with a Looper, such as the main thread.
        Toast.makeText(G.context, G.resources.getString(R.string.PleaseTryAgain), Toast.LENGTH_SHORT).show();
    }

    public static void checkInternet() {
        Toast.makeText(G.context, G.resources.getString(R.string.PleaseCheckYourInternetConnection), Toast.LENGTH_SHORT).show();
    }

    public static void completeForm() {
        Toast.makeText(G.context, G.resources.getString(R.string.PleaseCompleteForm), Toast.LENGTH_SHORT).show();
    }

    public static void incorrectLogin() {
        Toast.makeText(G.context, G.resources.getString(R.string.IncorrectFormLogin), Toast.LENGTH_SHORT).show();
    }

    public static void installedCode() {
        Toast.makeText(G.context, G.resources.getString(R.string.installed_code), Toast.LENGTH_SHORT).show();
    }

    public static void repeatedCode() {
        Toast.makeText(G.context, G.resources.getString(R.string.repeated_code), Toast.LENGTH_SHORT).show();
    }
}
