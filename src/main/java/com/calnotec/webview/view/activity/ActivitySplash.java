/*
 * Fetches the drawer menu from the server when the splash screen opens, then hands it to
 * ActivityMain. getMenu posts the token and screen size as JSON through the shared Volley queue.
 * The response resets the login state when the server says the user is not logged in, and fills
 * two lists: the drawer items sent in the intent and default items added to G.defaultMenu. Being
 * offline, a failed request or unparsable JSON shows the try-again panel, whose button calls
 * getMenu again.
 */
package com.calnotec.webview.view.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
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

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivitySplash extends AppCompatActivity {

    CalnotecButton btnGetMenu;
    /**
     * Panel holding btnGetMenu; shown by every failure path in getMenu.
     */
    LinearLayout linearLayoutTryAgain;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        init();
        setClick();
        getMenu();
    }

    private void init() {
        btnGetMenu = findViewById(R.id.btnGetMenu);
        linearLayoutTryAgain = findViewById(R.id.linearLayoutTryAgain);
    }

    private void setClick() {
        btnGetMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getMenu();
            }
        });
    }

    private void getMenu() {
        if (G.isOnline()) {
            try {
                // Hidden before each attempt so a retry starts without the panel; the offline
                // branch, both catch blocks and the error listener show it again.
                linearLayoutTryAgain.setVisibility(View.INVISIBLE);

                JSONObject param = new JSONObject();
                param.put("token", G.token);
                param.put("screenSize", G.screenSize);

                JsonObjectRequest request = new JsonObjectRequest(
                        Request.Method.POST,
                        Define.URL_BASE + Define.API_MENU,
                        param,
                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {
                                try {
                                    ArrayList<ItemMenu> itemMenus = new ArrayList<>();
                                    // When status is false or response is missing, parsing is
                                    // skipped and ActivityMain still starts, with an empty list.
                                    if (response.has("status") &&
                                            response.getBoolean("status") &&
                                            response.has("response")) {

                                        JSONObject responseObject = response.getJSONObject("response");

                                        // A missing isLogin counts as logged out: token and
                                        // memberName are removed from prefs and from G, so
                                        // ActivityMain shows the second header.
                                        if (!responseObject.has("isLogin") ||
                                                !responseObject.getBoolean("isLogin")) {
                                            SharedPreferences.Editor editor = G.prefs.edit();
                                            editor.remove("token");
                                            editor.remove("memberName");
                                            editor.apply();
                                            G.token = "";
                                            G.memberName = "";
                                        }

                                        if (responseObject.has("menu")) {
                                            JSONArray menuObjectArray = responseObject.getJSONArray("menu");
                                            for (int i = 0; i < menuObjectArray.length(); i++) {
                                                JSONObject menuObject = menuObjectArray.getJSONObject(i);

                                                // Entries lacking any of title, icon or url are
                                                // skipped; for example, three entries with one
                                                // missing icon give two drawer items.
                                                if (menuObject.has("title") &&
                                                        menuObject.has("icon") &&
                                                        menuObject.has("url")) {
                                                    ItemMenu itemMenu = new ItemMenu();
                                                    itemMenu.setTitle(menuObject.getString("title"));
                                                    itemMenu.setIcon(menuObject.getString("icon"));
                                                    itemMenu.setUrl(menuObject.getString("url"));
                                                    itemMenus.add(itemMenu);
                                                }
                                            }
                                        }

                                        // Default entries go into the shared G.defaultMenu rather
                                        // than the intent, and are appended to whatever it already
                                        // holds.
                                        if (responseObject.has("defaultMenu")) {
                                            JSONArray defaultMenuArray = responseObject.getJSONArray("defaultMenu");
                                            for (int i = 0; i < defaultMenuArray.length(); i++) {
                                                JSONObject dMenuObject = defaultMenuArray.getJSONObject(i);

                                                if (dMenuObject.has("title") &&
                                                        dMenuObject.has("icon") &&
                                                        dMenuObject.has("url")) {
                                                    ItemMenu im = new ItemMenu();
                                                    im.setTitle(dMenuObject.getString("title"));
                                                    im.setIcon(dMenuObject.getString("icon"));
                                                    im.setUrl(dMenuObject.getString("url"));
                                                    G.defaultMenu.add(im);
                                                }
                                            }
                                        }
                                    }

                                    // finish removes the splash, so back from the main screen does
                                    // not return here.
                                    Intent i = new Intent(ActivitySplash.this, ActivityMain.class);
                                    Bundle bundle = new Bundle();
                                    bundle.putSerializable("ItemMenus", itemMenus);
                                    i.putExtras(bundle);
                                    startActivity(i);
                                    finish();
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    linearLayoutTryAgain.setVisibility(View.VISIBLE);
                                }
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                linearLayoutTryAgain.setVisibility(View.VISIBLE);
                            }
                        }
                );
                // An 8000 ms timeout with one retry and a backoff multiplier of 1.0. The retry
                // waits 8000 + 8000 × 1.0 = 16000 ms, so about 24 s can pass before the error
                // listener runs.
                request.setRetryPolicy(new DefaultRetryPolicy(8000, 1, 1.0f));
                // Turns off Volley's response cache so each attempt reaches the server instead of
                // reusing a stored reply.
                request.setShouldCache(false);
                G.requestQueue.add(request);
            } catch (Exception e) {
                e.printStackTrace();
                linearLayoutTryAgain.setVisibility(View.VISIBLE);
            }
        } else {
            linearLayoutTryAgain.setVisibility(View.VISIBLE);
        }
    }

}
