package com.calnotec.webview;

import android.os.Bundle;
import android.webkit.WebBackForwardList;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * Robolectric's WebView throws on restoreState(null), which a real WebView answers with null, as
 * FragmentWebview expects on a first start.
 */
@Implements(WebView.class)
public class ShadowRestoringWebView extends ShadowWebView {

    @Implementation
    @Override
    protected WebBackForwardList restoreState(Bundle inState) {
        return inState == null ? null : super.restoreState(inState);
    }
}
