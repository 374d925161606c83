/*
 * Shows the login form and sends the typed credentials as a JSON POST through the shared Volley
 * queue in G. A reply that passes every check stores the member name and token in G, also in
 * preferences when remember-me is ticked, and refreshes the drawer's menu and header. It then pops
 * the top back-stack entry and loads the site in the shared G.webView with the token. The
 * forgot-password and register links also pop that entry and point G.webView at their own pages.
 * All three actions first hide the soft keyboard.
 */
package com.calnotec.webview.view.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.calnotec.webview.R;
import com.calnotec.webview.config.Define;
import com.calnotec.webview.config.G;
import com.calnotec.webview.model.ItemMenu;
import com.calnotec.webview.ui.CalnotecButton;
import com.calnotec.webview.ui.CalnotecCheckBox;
import com.calnotec.webview.ui.CalnotecEditText;
import com.calnotec.webview.ui.CalnotecTextView;
import com.calnotec.webview.view.activity.ActivityMain;
import com.wang.avi.AVLoadingIndicatorView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentLogin extends FragmentBase {
    View view;
    AVLoadingIndicatorView avLoading;
    Toolbar toolbar;
    CalnotecTextView btnForgetPassword, btnRegister;
    CalnotecEditText edtUsername, edtPassword;
    CalnotecCheckBox chkRememberMe;
    CalnotecButton btnLogin;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The view must be inflated before init, and init must run before setToolbar and setClick,
        // because both use the widget fields that init fills.
        view = inflater.inflate(R.layout.fragment_login, container, false);
        init();
        setToolbar(toolbar, G.resources.getString(R.string.Login), Define.TOOLBAR_BACK, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The toolbar back arrow pops the top back-stack entry at once.
                ActivityMain.fragmentManager.popBackStackImmediate();
            }
        });
        setClick();
        return view;
    }

    /**
     * Fills every widget field from the inflated view; each listener set in setClick reads these
     * fields.
     */
    private void init(){
        toolbar = view.findViewById(R.id.toolbar);
        btnForgetPassword = view.findViewById(R.id.btnForgetPassword);
        btnRegister = view.findViewById(R.id.btnRegister);
        edtUsername = view.findViewById(R.id.edtUsername);
        edtPassword = view.findViewById(R.id.edtPassword);
        chkRememberMe = view.findViewById(R.id.chkRememberMe);
        btnLogin = view.findViewById(R.id.btnLogin);
        avLoading = view.findViewById(R.id.avLoading);
    }

    private void setClick(){
        btnForgetPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The window token of btnLogin closes the keyboard for the whole window, so it
                // works whichever field had focus.
                InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.hideSoftInputFromWindow(btnLogin.getWindowToken(), 0);
                // Acts only when exactly one entry is on the back stack: popping it leaves the web
                // view showing, then G.webView loads the recovery page. With any other count the
                // tap only hides the keyboard.
                if (ActivityMain.fragmentManager.getBackStackEntryCount() == 1){
                    ActivityMain.fragmentManager.popBackStackImmediate();
                    G.webView.loadUrl(Define.URL_BASE + Define.URL_RECOVERY);
                }
            }
        });

        btnRegister.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.hideSoftInputFromWindow(btnLogin.getWindowToken(), 0);
                // Same one-entry rule as the forgot-password link, but G.webView loads the
                // register page instead.
                if (ActivityMain.fragmentManager.getBackStackEntryCount() == 1){
                    ActivityMain.fragmentManager.popBackStackImmediate();
                    G.webView.loadUrl(Define.URL_BASE + Define.URL_REGISTER);
                }
            }
        });

        btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String username = edtUsername.getText().toString();
                String password = edtPassword.getText().toString();
                InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.hideSoftInputFromWindow(btnLogin.getWindowToken(), 0);

                // If the device is offline, G.checkInternet runs. If either field is empty,
                // G.completeForm runs. In both cases no request is sent.
                if (G.isOnline()){
                    if (!username.isEmpty() && !password.isEmpty()){
                        try {
                            // The spinner is shown and the button disabled so a second tap cannot
                            // queue a duplicate request; both listeners below undo this.
                            avLoading.smoothToShow();
                            btnLogin.setEnabled(false);
                            JSONObject param = new JSONObject();
                            param.put("username", username);
                            param.put("password", password);
                            // Posts {"username":…, "password":…} to URL_BASE + API_LOGIN; the
                            // reply is parsed as a JSON object.
                            JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, Define.URL_BASE + Define.API_LOGIN, param, new Response.Listener<JSONObject>() {
                                @Override
                                public void onResponse(JSONObject response) {
                                    // The UI is restored before any parsing, so the spinner hides
                                    // and the button comes back even when the JSON checks below
                                    // fail or throw.
                                    avLoading.smoothToHide();
                                    btnLogin.setEnabled(true);
                                    try {
                                        // Expected reply: {"status":true,
                                        // "response":{"msg":"success",
                                        // "person":{"name","family","token"},
                                        // "menu":[{"title","icon","url"}, …]}}. A false or missing
                                        // status, or a missing response, msg or person, leads to
                                        // G.incorrectLogin. msg is lower-cased first, so "Success"
                                        // also passes.
                                        if (response.has("status") && response.getBoolean("status")){
                                            if (response.has("response")){
                                                JSONObject responseObj = response.getJSONObject("response");

                                                if (responseObj.has("msg") && responseObj.getString("msg").toLowerCase().equals("success")){
                                                    if (responseObj.has("person")){
                                                        JSONObject person = responseObj.getJSONObject("person");

                                                        // If person lacks any of name, family or token,
                                                        // G.tryAgain runs instead of incorrectLogin.
                                                        if (person.has("name") && person.has("family") && person.has("token")){
                                                            // The drawer is found by its tag and later read
                                                            // through getView, so it must be attached and have
                                                            // its view by the time a reply arrives.
                                                            FragmentDrawer fgDrawer = (FragmentDrawer) ActivityMain.fragmentManager.findFragmentByTag("fgDrawer");
                                                            // Name "A" with family "B" gives memberName "A B".
                                                            G.memberName = person.getString("name") + " " + person.getString("family");
                                                            G.token = person.getString("token");

                                                            // Only a ticked box persists the session. Otherwise
                                                            // the token lives only in G and is gone once G is
                                                            // reset.
                                                            if (chkRememberMe.isChecked()){
                                                                SharedPreferences.Editor editor = G.prefs.edit();
                                                                editor.putString("token", G.token);
                                                                editor.putString("memberName", G.memberName);
                                                                editor.apply();
                                                            }

                                                            // An entry missing title, icon or url is skipped. If
                                                            // no entry survives, or "menu" is absent, the drawer
                                                            // keeps its current menu.
                                                            if (responseObj.has("menu")){
                                                                ArrayList<ItemMenu> itemMenus = new ArrayList<>();
                                                                JSONArray menuObjectArray = responseObj.getJSONArray("menu");

                                                                for (int i = 0; i < menuObjectArray.length(); i++) {
                                                                    JSONObject menuObject = menuObjectArray.getJSONObject(i);
                                                                    if (menuObject.has("title") && menuObject.has("icon") &&  menuObject.has("url")){
                                                                        ItemMenu itemMenu = new ItemMenu();
                                                                        itemMenu.setTitle(menuObject.getString("title"));
                                                                        itemMenu.setIcon(menuObject.getString("icon"));
                                                                        itemMenu.setUrl(menuObject.getString("url"));
                                                                        itemMenus.add(itemMenu);
                                                                    }
                                                                }
                                                                if (itemMenus.size() > 0)
                                                                    fgDrawer.setItemMenus(itemMenus);
                                                            }

                                                            // The header reads "<memberName> <Welcome>"; the
                                                            // first header is shown and the second hidden.
                                                            // logout in FragmentWebview reverses all three
                                                            // steps.
                                                            CalnotecTextView txtMemberName = fgDrawer.getView().findViewById(R.id.txtMemberName);
                                                            txtMemberName.setText(G.memberName + " " + G.resources.getString(R.string.Welcome));
                                                            
                                                            LinearLayout linearLayutFirstHeader = fgDrawer.getView().findViewById(R.id.linearLayutFirstHeader);
                                                            linearLayutFirstHeader.setVisibility(View.VISIBLE);

                                                            LinearLayout linearLayutSecondHeader = fgDrawer.getView().findViewById(R.id.linearLayutSecondHeader);
                                                            linearLayutSecondHeader.setVisibility(View.GONE);

                                                            // isAdded skips the navigation if this fragment was
                                                            // removed while the request was in flight. The token
                                                            // goes to the site as a query parameter.
                                                            if (isAdded() && ActivityMain.fragmentManager.getBackStackEntryCount() == 1){
                                                                ActivityMain.fragmentManager.popBackStackImmediate();
                                                                G.webView.loadUrl(Define.URL_BASE + Define.API_SITE + "?token=" + G.token);
                                                            }
                                                        } else {
                                                            G.tryAgain();
                                                        }
                                                    } else {
                                                        G.incorrectLogin();
                                                    }
                                                } else {
                                                    G.incorrectLogin();
                                                }
                                            } else {
                                                G.incorrectLogin();
                                            }
                                        } else {
                                            G.incorrectLogin();
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                        G.incorrectLogin();
                                    }
                                }
                            }, new Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError error) {
                                    // Network failures and timeouts show the retry message instead
                                    // of the incorrect-login one.
                                    avLoading.smoothToHide();
                                    btnLogin.setEnabled(true);
                                    G.tryAgain();
                                }
                            });
                            // Each attempt waits 8000 ms, and one retry is allowed, so there are
                            // at most two attempts. The retry's timeout grows by the default
                            // backoff multiplier.
                            request.setRetryPolicy(new DefaultRetryPolicy(8000, 1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                            // Volley does not cache this reply.
                            request.setShouldCache(false);
                            G.requestQueue.add(request);
                        } catch (Exception ex){
                            ex.printStackTrace();
                            G.tryAgain();
                        }
                    } else {
                        G.completeForm();
                    }
                } else {
                    G.checkInternet();
                }
            }
        });
    }
}
