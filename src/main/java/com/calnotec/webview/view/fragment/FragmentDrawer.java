/*
 * Drawer content: login and register-code links plus a recycler list of menu items. ActivityMain
 * finds it by tag, fills its header rows and calls setItemMenus with the splash screen's list.
 * Both links push a new fragment onto the back stack and then toggle the drawer.
 */
package com.calnotec.webview.view.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.calnotec.webview.R;
import com.calnotec.webview.adapter.AdapterItemMenu;
import com.calnotec.webview.config.G;
import com.calnotec.webview.model.ItemMenu;
import com.calnotec.webview.ui.CalnotecTextView;
import com.calnotec.webview.view.activity.ActivityMain;

import java.util.ArrayList;

public class FragmentDrawer extends FragmentBase {

    CalnotecTextView btnLogin;
    View view;
    RecyclerView recyclerMenu;
    ArrayList<ItemMenu> itemMenus = new ArrayList<>();
    CalnotecTextView txtRegisterCode;
    LinearLayout linearLayoutRegisterCode;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_drawer, container, false);

        init();
        setClick();
        return view;
    }

    private void init() {
        btnLogin = view.findViewById(R.id.btnLogin);
        txtRegisterCode = view.findViewById(R.id.txtRegisterCode);
        linearLayoutRegisterCode = view.findViewById(R.id.linearLayoutRegisterCode);
        recyclerMenu = view.findViewById(R.id.recyclerMenu);
    }

    private void setClick() {
        btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // toggleDrawer flips the drawer state, so a tap from an open drawer closes it over
                // the new screen.
                ActivityMain.openFragment(new FragmentLogin(), true);
                ActivityMain.toggleDrawer();
            }
        });
        txtRegisterCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ActivityMain.openFragment(new FragmentCode(), true);
                ActivityMain.toggleDrawer();
            }
        });
    }

    /**
     * Needs onCreateView to have run, because recyclerMenu is looked up there. Each call builds a
     * new adapter over the given list and sets a vertical layout manager; the field holds the
     * passed list itself.
     */
    public void setItemMenus(ArrayList<ItemMenu> menus) {
        itemMenus = menus;
        AdapterItemMenu adapter = new AdapterItemMenu(itemMenus);
        recyclerMenu.setAdapter(adapter);
        recyclerMenu.setLayoutManager(new LinearLayoutManager(G.context, LinearLayoutManager.VERTICAL, false));
        adapter.notifyDataSetChanged();
    }

}
