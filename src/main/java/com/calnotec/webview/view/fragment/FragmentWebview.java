/*
 * Hosts the app's single WebView and publishes it as G.webView, so the login and drawer code can
 * drive it; JavaScript is on and caching is off. It first loads the site with the current G.token.
 * A WebViewClient shows an animated loading overlay for each page and opens FragmentInternet when
 * a load starts offline. It clears the stored session when the logout URL starts, and hands some
 * URLs and all downloads to external apps. lastPage and isReload carry state between page-start,
 * page-finish and the connectivity callback.
 */
package com.calnotec.webview.view.fragment;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.webkit.DownloadListener;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.calnotec.webview.R;
import com.calnotec.webview.config.Define;
import com.calnotec.webview.config.G;
import com.calnotec.webview.ui.CalnotecTextView;
import com.calnotec.webview.view.activity.ActivityMain;

public class FragmentWebview extends FragmentBase {
    View view;
    WebSettings webSettings;
    Toolbar toolbar;
    LinearLayout layoutLoading, innerLayoutLoading;
    /**
     * URL of the last finished page, empty until one finishes. It decides which page follows a
     * hand-off to an external app.
     */
    String lastPage;
    /**
     * Set by the connectivity callback in errorPage and cleared by the next onPageFinished.
     */
    boolean isReload = false;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // init must publish G.webView before setWebview configures it and starts the first load.
        view = inflater.inflate(R.layout.fragment_webview, container, false);
        init();
        setWebview();
        setToolbar(toolbar, G.resources.getString(R.string.Calnotec), Define.TOOLBAR_MENU, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActivityMain.toggleDrawer();
            }
        });
        return view;
    }

    private void init(){
        lastPage = "";
        // Overwrites the static reference each time this view is created; other fragments always
        // reach the latest one.
        G.webView = view.findViewById(R.id.webView);
        webSettings = G.webView.getSettings();
        toolbar = view.findViewById(R.id.toolbar);
        layoutLoading = view.findViewById(R.id.layoutLoading);
        innerLayoutLoading = view.findViewById(R.id.innerLayoutLoading);
    }

    private void setWebview(){
        webSettings.setJavaScriptEnabled(true);
        // No-cache mode plus clearing the cache, including disk files, means every page is fetched
        // from the network.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        G.webView.clearCache(true);
        G.webView.setWebChromeClient(new WebChromeClient(){

        });

        G.webView.setWebViewClient(new WebViewClient(){
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Defers to the default, so the WebView loads every link itself.
                return super.shouldOverrideUrlLoading(view, request);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // The overlay is shown and animated at each page start and hidden again in
                // onPageFinished.
                layoutLoading.setVisibility(View.VISIBLE);
                setAnimation();
                if (!G.isOnline()){
                    errorPage();
                } else {
                    // Exact match only. The local session is cleared first, then the load
                    // continues so the server's logout page loads.
                    if (url.equals(Define.URL_BASE + Define.API_LOGOUT)){
                        logout();
                        super.onPageStarted(view, url, favicon);
                    } else {
                        // Matching URLs open in an external app through ACTION_VIEW, and super is
                        // not called.
                        if (url.contains("excel/accounting-excel.php")){
                            Intent i = new Intent(Intent.ACTION_VIEW);
                            i.setData(Uri.parse(url));
                            startActivity(i);
                        } else if (url.contains("https://sadad.shaparak.ir")){
                            Intent i = new Intent(Intent.ACTION_VIEW);
                            i.setData(Uri.parse(url));
                            startActivity(i);
                            G.webView.stopLoading();

                            if (lastPage.contains("final-review.php")){
                                G.webView.loadUrl(Define.URL_BASE + "mobile_note.php?action=1");
                            } else if (lastPage.contains("increase-reminding.php")){
                                G.webView.loadUrl(Define.URL_BASE + "mobile_note.php?action=2");
                            }
                        } else {
                            super.onPageStarted(view, url, favicon);
                        }
                    }
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // lastPage changes only when a page finishes, never when one starts.
                lastPage = url;
                layoutLoading.setVisibility(View.GONE);
                // After a reload triggered by the connectivity callback, the top back-stack entry
                // is popped 500 ms after the page finishes.
                if (isReload){
                    isReload = false;
                    G.handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            ActivityMain.fragmentManager.popBackStackImmediate();
                        }
                    },500);
                }
            }

            // The untrusted and expired cases get their own messages; every other SSL error uses
            // the generic one. The default super implementation cancels the load, and the toast
            // follows.
            public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
                String message = getString(R.string.error_in_ssl);
                switch (error.getPrimaryError()) {
                    case SslError.SSL_UNTRUSTED:
                        message = getString(R.string.error_in_ssl_trust);
                        break;

                    case SslError.SSL_EXPIRED:
                        message = getString(R.string.error_in_ssl_expire);
                        break;
                }
                super.onReceivedSslError(view, handler, error);
                Toast.makeText(G.context, message, Toast.LENGTH_LONG).show();
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                // Each reported load error shows a short retry toast.
                Toast.makeText(G.context, G.resources.getString(R.string.PleaseTryAgain), Toast.LENGTH_SHORT).show();
           }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                super.onReceivedHttpError(view, request, errorResponse);
            }
        });

        G.webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent,
                                        String contentDisposition, String mimetype,
                                        long contentLength) {
                // Downloads are not saved by the WebView; the URL is passed to an external app
                // through ACTION_VIEW.
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));
                startActivity(i);
            }
        });

        G.webView.loadUrl(Define.URL_BASE + Define.API_SITE + "?token=" + G.token);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the WebView's state into the fragment's bundle; onActivityCreated reads it back.
        G.webView.saveState(outState);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs after onCreateView, so G.webView is already set when the saved state is restored.
        G.webView.restoreState(savedInstanceState);
    }

    /**
     * Opens FragmentInternet. Its status callback sets isReload, then goes back if there is
     * history or else reloads. onPageFinished then pops the top back-stack entry.
     */
    private void errorPage(){
        FragmentInternet fragmentInternet = new FragmentInternet();
        fragmentInternet.setOnChangeStatusListener(new FragmentInternet.OnChangeStatusListener() {
            @Override
            public void onChange(boolean isOnline) {
                isReload = true;
                if (G.webView.canGoBack()){
                    G.webView.goBack();
                } else {
                    G.webView.reload();
                }
            }
        });
        ActivityMain.openFragment(fragmentInternet, true);
    }

    private void setAnimation(){
        AnimationSet set = new AnimationSet(true);

        // Slides down from a third of the inner layout's height above its place while fading in,
        // both over 500 ms. A height of 300 px starts the slide at -100 px. Before layout the
        // height is 0, so only the fade shows.
        Animation trAnimation = new TranslateAnimation(0, 0, innerLayoutLoading.getHeight() * -1 / 3, 0);
        trAnimation.setDuration(500);
        set.addAnimation(trAnimation);

        Animation fadeAnimation = new AlphaAnimation(0, 1);
        fadeAnimation.setDuration(500);
        set.addAnimation(fadeAnimation);

        // setAnimation does not start the set at once; it begins when the view is next drawn.
        innerLayoutLoading.setAnimation(set);
    }

    /**
     * Reverses a login. It removes the saved token and name, empties G's copies and the header
     * text, and swaps the two headers' visibility. It restores G.defaultMenu only if that menu has
     * entries.
     */
    private void logout(){
        FragmentDrawer fgDrawer = (FragmentDrawer) ActivityMain.fragmentManager.findFragmentByTag("fgDrawer");
        SharedPreferences.Editor editor = G.prefs.edit();
        editor.remove("token");
        editor.remove("memberName");
        editor.apply();
        G.token = "";
        G.memberName = "";
        CalnotecTextView txtMemberName = fgDrawer.getView().findViewById(R.id.txtMemberName);
        txtMemberName.setText("");

        LinearLayout linearLayutFirstHeader = fgDrawer.getView().findViewById(R.id.linearLayutFirstHeader);
        linearLayutFirstHeader.setVisibility(View.GONE);

        LinearLayout linearLayutSecondHeader = fgDrawer.getView().findViewById(R.id.linearLayutSecondHeader);
        linearLayutSecondHeader.setVisibility(View.VISIBLE);

        if (G.defaultMenu.size() > 0){
            fgDrawer.setItemMenus(G.defaultMenu);
        }
    }
}
