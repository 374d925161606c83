/*
 * Tests the main screen: the drawer and its menu, how the WebView client treats pages, downloads
 * and certificate and load errors, the offline screen, the back key, fonts, and WebView history
 * across recreation. Robolectric's WebView loads nothing, so page events are fed straight to the
 * client the app set on G.webView. Results are read from the shadow (last loaded URL, reload and
 * goBack counts), from started intents and from toasts.
 */
package com.calnotec.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.calnotec.webview.config.Define;
import com.calnotec.webview.config.G;
import com.calnotec.webview.view.activity.ActivityMain;
import com.calnotec.webview.view.fragment.FragmentLogin;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Proxy;
import java.time.Duration;

public class MainScreenTest extends App {

    /** Lets a second pass frame by frame, drawing the window as a device would, so the drawer's slide runs. */
    void settle() {
        // Sixty 16 ms steps move the looper clock about 960 ms; drawing the decor view into an
        // offscreen bitmap after each step gives the drawer's animation its frames.
        View window = main.getWindow().getDecorView();
        Canvas canvas = new Canvas(Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888));
        for (int frame = 0; frame < 60; frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            window.draw(canvas);
        }
    }

    boolean drawerOpen() {
        return ActivityMain.drawerLayout.isDrawerOpen(ActivityMain.DRAWER_GRAVITY);
    }

    @Test
    public void drawerMenuAndToolbarIcon() {
        Toolbar toolbar = main.findViewById(R.id.toolbar);
        // The navigation toggle has no id, so every ImageButton child of the toolbar is clicked to
        // reach it.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) toolbar.getChildAt(i).performClick();
        }
        settle();
        assertTrue(drawerOpen());

        // Row 1 of the guest menu is About us; its icon is fetched from the portal's icons path,
        // and the wait ends once the ImageView has a drawable.
        assertEquals("About us", App.menuTitles().get(1));
        View row = ((RecyclerView) App.drawer().findViewById(R.id.recyclerMenu)).getChildAt(1);
        ImageView icon = row.findViewById(R.id.itemMenuIcon);
        App.waitFor(() -> icon.getDrawable());
        // Picking an entry loads its page into the WebView and is expected to close the drawer.
        row.performClick();
        settle();
        assertEquals(Define.URL_BASE + "about.php", shadowOf(G.webView).getLastLoadedUrl());
        assertFalse(drawerOpen());
    }

    WebViewClient client() {
        return shadowOf(G.webView).getWebViewClient();
    }

    /** The page that the next started activity was handed, or null when none was started. */
    String handedOn() {
        // Robolectric removes the intent it returns, so each call reports one started activity and
        // the next call moves on to the one after.
        Intent intent = shadowOf(main).getNextStartedActivity();
        if (intent == null) return null;
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        return intent.getDataString();
    }

    String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void pageEvents() {
        View loading = main.findViewById(R.id.layoutLoading);
        String index = Define.URL_BASE + "views/index.php";
        // The loading layout shows on a page start and hides on its finish; an ordinary portal
        // page starts no activity.
        client().onPageStarted(G.webView, index, null);
        assertEquals(View.VISIBLE, loading.getVisibility());
        assertNull(handedOn());
        client().onPageFinished(G.webView, index);
        assertEquals(View.GONE, loading.getVisibility());

        String excel = Define.URL_BASE + "excel/accounting-excel.php?year=1403";
        // An accounting export page is expected to leave the app as a VIEW intent with the same
        // URL.
        client().onPageStarted(G.webView, excel, null);
        assertEquals(excel, handedOn());

        // Downloads are handed on the same way, with the download URL as the intent's data.
        shadowOf(G.webView).getDownloadListener().onDownloadStart(Define.URL_BASE + "report.pdf", "agent", "", "application/pdf", 10);
        assertEquals(Define.URL_BASE + "report.pdf", handedOn());

        SslCertificate certificate = new SslCertificate("portal", "authority", "", "");
        // Nothing is overridden; only the toast that each error kind gives is checked.
        SslErrorHandler handler = new SslErrorHandler() {
        };
        // Untrusted and expired certificates get their own toasts, while a host mismatch falls to
        // the generic secure-connection message.
        client().onReceivedSslError(G.webView, handler, new SslError(SslError.SSL_UNTRUSTED, certificate, index));
        assertEquals("The site's certificate is not trusted", toast());
        client().onReceivedSslError(G.webView, handler, new SslError(SslError.SSL_EXPIRED, certificate, index));
        assertEquals("The site's certificate has expired", toast());
        client().onReceivedSslError(G.webView, handler, new SslError(SslError.SSL_IDMISMATCH, certificate, index));
        assertEquals("The secure connection failed", toast());

        // The proxy answers getUrl with the index page, true for isForMainFrame and false for
        // every other boolean method, and null for the rest. So the error reads as a main-frame
        // failure on that page.
        WebResourceRequest request = (WebResourceRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{WebResourceRequest.class},
                (proxy, method, args) -> method.getName().equals("getUrl") ? Uri.parse(index)
                        : method.getReturnType() == boolean.class ? method.getName().equals("isForMainFrame") : null);
        // A connection error on the main frame is expected to end in the retry toast.
        client().onReceivedError(G.webView, request, new WebResourceError() {
            @Override
            public int getErrorCode() {
                return WebViewClient.ERROR_CONNECT;
            }

            @Override
            public CharSequence getDescription() {
                return "connection refused";
            }
        });
        assertEquals("Please try again", toast());
    }

    @Test
    public void paymentIsHandedOnAndNoteFollowsItsPage() {
        String payment = "https://sadad.shaparak.ir/purchase?id=7";
        // Each pair is the page last finished and the note page expected after a payment start:
        // final-review gives action=1, increase-reminding gives action=2.
        String[][] cases = {{"final-review.php", "mobile_note.php?action=1"}, {"increase-reminding.php", "mobile_note.php?action=2"}};
        for (String[] pageAndNote : cases) {
            client().onPageFinished(G.webView, Define.URL_BASE + pageAndNote[0]);
            // The payment address is handed to an outside viewer, and the WebView is sent to the
            // note for the page finished before it.
            client().onPageStarted(G.webView, payment, null);
            assertEquals(payment, handedOn());
            assertEquals(Define.URL_BASE + pageAndNote[1], shadowOf(G.webView).getLastLoadedUrl());
        }

        // Loading about.php moves the last URL away from the loop's note, so an unchanged value
        // below shows that no note followed a payment from a page that has none.
        G.webView.loadUrl(Define.URL_BASE + "about.php");
        client().onPageFinished(G.webView, Define.URL_BASE + "about.php");
        client().onPageStarted(G.webView, payment, null);
        assertEquals(payment, handedOn());
        assertEquals(Define.URL_BASE + "about.php", shadowOf(G.webView).getLastLoadedUrl());
    }

    @Test
    public void offlineScreenRetriesThenCloses() {
        String about = Define.URL_BASE + "about.php";

        // The shadow's reload and goBack counts carry over between passes. In the second pass the
        // offline try again finds one reload left from the first pass. The online try again then
        // goes back instead of reloading, so the reload count stays at one.
        for (boolean canGoBack : new boolean[]{false, true}) {
            setOnline(false);
            client().onPageStarted(G.webView, about, null);
            App.waitFor(() -> ActivityMain.fragmentManager.getBackStackEntryCount() == 1);
            View tryAgain = App.top().findViewById(R.id.btnTryAgain);
            // Offline, try again only repeats the connection toast and the screen stays open.
            tryAgain.performClick();
            assertEquals("Please check your internet connection", toast());
            assertEquals(canGoBack ? 1 : 0, shadowOf(G.webView).getReloadInvocations());
            assertEquals(0, shadowOf(G.webView).getGoBackInvocations());

            setOnline(true);
            shadowOf(G.webView).setCanGoBack(canGoBack);
            // Online, try again goes back when the WebView can and reloads otherwise.
            tryAgain.performClick();
            assertEquals(canGoBack ? 1 : 0, shadowOf(G.webView).getGoBackInvocations());
            assertEquals(1, shadowOf(G.webView).getReloadInvocations());
            // After the page finishes, the offline screen is still up at 400 ms and gone by 500
            // ms.
            client().onPageFinished(G.webView, about);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
            assertEquals(1, ActivityMain.fragmentManager.getBackStackEntryCount());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            assertEquals(0, ActivityMain.fragmentManager.getBackStackEntryCount());
        }
    }

    @Test
    public void backKeyAtEachStep() {
        // A key other than back is not consumed.
        assertFalse(main.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        App.open(new FragmentLogin());
        ActivityMain.toggleDrawer();
        settle();

        // Offline, the first back closes the open drawer and reports that it took the key; the
        // next back leaves the login screen in place.
        setOnline(false);
        assertTrue(back());
        settle();
        assertFalse(drawerOpen());
        back();
        assertEquals(1, ActivityMain.fragmentManager.getBackStackEntryCount());

        setOnline(true);
        // Online, back pops the login screen.
        back();
        assertEquals(0, ActivityMain.fragmentManager.getBackStackEntryCount());

        G.webView.loadUrl(Define.URL_BASE + "about.php");
        shadowOf(G.webView).setCanGoBack(true);
        // On a page with history, back steps the WebView back instead of closing the activity.
        back();
        assertEquals(1, shadowOf(G.webView).getGoBackInvocations());
        assertFalse(main.isFinishing());

        G.webView.loadUrl(Define.URL_BASE + "views/index.php");
        // On the index page back does not go back, though canGoBack is still true; instead it
        // starts the exit window. Idling for EXIT_LIMIT lets that window run out, so the next
        // press starts a new one and only the press after it finishes the activity.
        back();
        assertEquals(1, shadowOf(G.webView).getGoBackInvocations());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Define.EXIT_LIMIT));
        back();
        assertFalse(main.isFinishing());
        back();
        assertTrue(main.isFinishing());
    }

    @Test
    public void widgetsTakeTheirFontStyle() {
        View login = App.open(new FragmentLogin());
        // assertSame checks that each widget holds the very Typeface instance kept in G. The
        // toolbar title and login button take the medium face, the check box the light one, and
        // the inputs and links the regular one.
        assertSame(G.iransansMedium, ((TextView) login.findViewById(R.id.toolbarTitle)).getTypeface());
        assertSame(G.iransansMedium, ((TextView) login.findViewById(R.id.btnLogin)).getTypeface());
        assertSame(G.iransansLight, ((TextView) login.findViewById(R.id.chkRememberMe)).getTypeface());
        assertSame(G.iransans, ((TextView) login.findViewById(R.id.edtUsername)).getTypeface());
        assertSame(G.iransans, ((TextView) login.findViewById(R.id.btnRegister)).getTypeface());
    }

    @Test
    public void recreatedScreenRestoresWebViewHistory() {
        G.webView.loadUrl(Define.URL_BASE + "about.php");
        // The history entry gives the saved state a page to bring back; after recreate a new
        // WebView is expected and it must reopen about.php.
        shadowOf(G.webView).pushEntryToHistory(Define.URL_BASE + "about.php");
        WebView before = G.webView;

        controller.recreate();
        assertNotSame(before, G.webView);
        assertEquals(Define.URL_BASE + "about.php", G.webView.getUrl());
    }
}
