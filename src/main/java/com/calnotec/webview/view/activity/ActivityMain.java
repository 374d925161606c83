/*
 * Hosts the main screen: a drawer layout over a fragment container that gets the web view fragment
 * on first creation. onCreate stores the fragment manager and drawer layout in static fields, so
 * fragments can call openFragment and toggleDrawer without an activity reference. It then fills
 * the drawer fragment's headers and menu from the splash screen's list. Back closes the drawer,
 * pops pushed fragments, steps back in web history, and finally needs a second press to finish.
 */
package com.calnotec.webview.view.activity;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.calnotec.webview.R;
import com.calnotec.webview.config.Define;
import com.calnotec.webview.config.G;
import com.calnotec.webview.model.ItemMenu;
import com.calnotec.webview.ui.CalnotecTextView;
import com.calnotec.webview.view.fragment.FragmentDrawer;
import com.calnotec.webview.view.fragment.FragmentWebview;

import java.util.ArrayList;

public class ActivityMain extends AppCompatActivity {

    /**
     * Drawer side used by toggleDrawer and onKeyDown; START follows the layout direction, so under
     * the forced RTL layout it is the right edge.
     */
    public static final int DRAWER_GRAVITY = Gravity.START;
    public static FragmentManager fragmentManager;
    public static DrawerLayout drawerLayout;
    public ArrayList<ItemMenu> itemMenus;
    /**
     * Armed by the first exit-eligible back press and cleared EXIT_LIMIT ms later; being static,
     * it is shared by all instances.
     */
    private static boolean canExit = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        init();
        forceRTL();
        // Only on a fresh start: after recreation the fragment manager restores its fragments, and
        // adding here again would stack a second web view fragment.
        if (savedInstanceState == null) openFragment(new FragmentWebview(), false);
    }

    private void init() {
        fragmentManager = getSupportFragmentManager();
        drawerLayout = findViewById(R.id.drawerLayout);

        Bundle bundle = getIntent().getExtras();
        // ActivitySplash's intent carries ItemMenus even when the list is empty, so a launch from
        // there takes this branch.
        if (!bundle.isEmpty()) {
            itemMenus = (ArrayList<ItemMenu>) bundle.getSerializable("ItemMenus");

            FragmentDrawer fgDrawer = (FragmentDrawer) fragmentManager
                    .findFragmentByTag("fgDrawer");
            // Logged in means both token and member name are non-empty; ActivitySplash clears both
            // when the server reports isLogin false, which selects the second header.
            if (!"".equals(G.token) && !"".equals(G.memberName)) {
                CalnotecTextView txtMemberName = fgDrawer.getView()
                        .findViewById(R.id.txtMemberName);
                txtMemberName.setText(G.memberName + " " + G.resources.getString(R.string.Welcome));

                LinearLayout linearLayout = fgDrawer.getView()
                        .findViewById(R.id.linearLayutFirstHeader);
                linearLayout.setVisibility(View.VISIBLE);
            } else {
                LinearLayout linearLayout = fgDrawer.getView()
                        .findViewById(R.id.linearLayutSecondHeader);
                linearLayout.setVisibility(View.VISIBLE);
            }
            fgDrawer.setItemMenus(itemMenus);

            // The register-code row shows only while no code is registered.
            if (!G.isCodeRegister) {
                LinearLayout linearLayout = fgDrawer.getView()
                        .findViewById(R.id.linearLayoutRegisterCode);
                linearLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void forceRTL() {
        // setLayoutDirection exists from API 17; older devices keep the default direction.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            this.getWindow().getDecorView()
                    .setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        }
    }

    /**
     * Adds rather than replaces, so the new fragment is layered over the current one; with
     * addToBackStack, back or popBackStackImmediate removes it again. Needs fragmentManager, which
     * onCreate sets.
     */
    public static void openFragment(Fragment fragment, boolean addToBackStack) {
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.setCustomAnimations(R.anim.in, R.anim.out, R.anim.pop_in, R.anim.pop_out);
        fragmentTransaction.add(R.id.frmContainer, fragment);
        if (addToBackStack) fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }

    public static void toggleDrawer() {
        if (drawerLayout.isDrawerOpen(DRAWER_GRAVITY))
            drawerLayout.closeDrawer(DRAWER_GRAVITY);
        else
            drawerLayout.openDrawer(DRAWER_GRAVITY);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Checked in order: an open drawer only closes; when offline nothing more happens;
            // when online, pushed fragments pop before web history is used.
            if (drawerLayout.isDrawerOpen(DRAWER_GRAVITY)) {
                drawerLayout.closeDrawer(DRAWER_GRAVITY);
            } else if (G.isOnline()) {
                if (fragmentManager.getBackStackEntryCount() > 0)
                    fragmentManager.popBackStackImmediate();
                else {
                    // The index page under URL_BASE acts as the web root: there back asks to exit
                    // instead of stepping back.
                    if (G.webView.canGoBack() && !G.webView.getUrl().contains(Define.URL_BASE + "views/index.php"))
                        G.webView.goBack();
                    else
                        ShowExit();
                }
            }
            // Back is always consumed, so the system never finishes the activity on back by itself.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * The first press arms canExit for EXIT_LIMIT ms; a second press inside that window finishes
     * the activity.
     */
    private void ShowExit() {
        if (canExit) finish();
        canExit = true;
        G.handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                canExit = false;
            }
        }, Define.EXIT_LIMIT);
    }

}
