/*
 * Gives fragments one way to set up a toolbar: a custom title view plus a navigation icon and its
 * click action.
 */
package com.calnotec.webview.view.fragment;

import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.calnotec.webview.R;
import com.calnotec.webview.config.Define;
import com.calnotec.webview.config.G;
import com.calnotec.webview.ui.CalnotecTextView;

public class FragmentBase extends Fragment{

    protected void setToolbar(Toolbar toolbar, String title, int mode, View.OnClickListener onClickListener) {
        // Clears the built-in title so only the custom toolbarTitle text shows.
        toolbar.setTitle("");
        CalnotecTextView toolbarTitle = toolbar.findViewById(R.id.toolbarTitle);
        toolbarTitle.setText(title);
        // Any mode other than TOOLBAR_MENU gets the back icon.
        if(mode == Define.TOOLBAR_MENU)
            toolbar.setNavigationIcon(ContextCompat.getDrawable(G.context, R.drawable.ic_menu));
        else  // TOOLBAR_BACK
            toolbar.setNavigationIcon(ContextCompat.getDrawable(G.context, R.drawable.ic_back));
        toolbar.setNavigationOnClickListener(onClickListener);
    }

}
