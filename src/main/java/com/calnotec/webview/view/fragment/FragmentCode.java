/*
 * Screen for entering a registration code, opened from the drawer onto the back stack.
 * onCreateView inflates the layout, looks up the drawer fragment through ActivityMain's static
 * fragment manager, and sets a back toolbar that pops the back stack. Tapping the button hides the
 * keyboard, then either shows a toast for an empty code or posts the code through the shared
 * Volley queue. The button stays disabled until a response or error arrives. The server answers
 * with an integer under response: 0 and 1 both count as registered, and anything else asks the
 * user to try again.
 */
package com.calnotec.webview.view.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.calnotec.webview.R;
import com.calnotec.webview.config.Define;
import com.calnotec.webview.config.G;
import com.calnotec.webview.ui.CalnotecButton;
import com.calnotec.webview.ui.CalnotecEditText;
import com.calnotec.webview.view.activity.ActivityMain;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends the entered code with the device's ANDROID_ID. On success it marks the code as registered
 * in prefs, hides the drawer's register row and, if this screen is still open, returns to the
 * previous screen.
 */
public class FragmentCode extends FragmentBase {

    View view;
    CalnotecEditText edtCode;
    CalnotecButton btnCode;
    Toolbar toolbar;
    /**
     * Found by the tag fgDrawer; its view holds the register-code row that is hidden on success.
     */
    FragmentDrawer drawer;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_code, container, false);

        init();
        setToolbar(
                toolbar,
                G.resources.getString(R.string.register_code),
                Define.TOOLBAR_BACK,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Removes this screen, which FragmentDrawer added with addToBackStack.
                        ActivityMain.fragmentManager.popBackStackImmediate();
                    }
                }
        );
        setClick();
        return view;
    }

    private void init() {
        edtCode = view.findViewById(R.id.edtCode);
        btnCode = view.findViewById(R.id.btnCode);
        toolbar = view.findViewById(R.id.toolbar);
        drawer = (FragmentDrawer) ActivityMain.fragmentManager.findFragmentByTag("fgDrawer");
    }

    private void setClick() {
        btnCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String code = edtCode.getText().toString();
                InputMethodManager inputMethodManager =
                        (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                // The keyboard is hidden before the empty check, so it closes even when only the
                // toast follows.
                inputMethodManager.hideSoftInputFromWindow(btnCode.getWindowToken(), 0);

                if(!code.isEmpty()) {
                    try {
                        // Disabled so repeated taps can't queue duplicate requests; both listeners
                        // enable it again.
                        btnCode.setEnabled(false);

                        // Sent with the code as deviceCode to identify this device.
                        String deviceCode = Settings.Secure.getString(getContext().getContentResolver(),
                                Settings.Secure.ANDROID_ID);

                        JSONObject param = new JSONObject();
                        param.put("code", code);
                        param.put("deviceCode", deviceCode);

                        JsonObjectRequest request = new JsonObjectRequest(
                                Request.Method.POST,
                                Define.URL_BASE + Define.API_CODE,
                                param,
                                new Response.Listener<JSONObject>() {
                                    @Override
                                    public void onResponse(JSONObject response) {
                                        // Enabled first, so the button is usable whatever the
                                        // parse result.
                                        btnCode.setEnabled(true);
                                        try {
                                            if(response.has("status") && response.getBoolean("status") &&
                                                    response.has("response")) {

                                                SharedPreferences.Editor editor = G.prefs.edit();
                                                // getInt also accepts a numeric string; a
                                                // non-numeric value throws JSONException and ends in
                                                // tryAgain.
                                                int status = response.getInt("response");

                                                switch (status) {
                                                    // Cases 0 and 1 run the same steps and differ only
                                                    // in the G message shown.
                                                    case 0:
                                                        // Repeated code
                                                        editor.putBoolean("isCodeRegister", true);
                                                        editor.apply();
                                                        LinearLayout linearLayout = drawer
                                                                .getView().findViewById(R.id.linearLayoutRegisterCode);
                                                        linearLayout.setVisibility(View.GONE);
                                                        G.repeatedCode();
                                                        // The response may arrive after the user has left
                                                        // this screen; isAdded keeps the pop from removing
                                                        // an entry that belongs to another screen.
                                                        if (isAdded()) ActivityMain.fragmentManager.popBackStackImmediate();
                                                        break;
                                                    case 1:
                                                        // Installed code
                                                        editor.putBoolean("isCodeRegister", true);
                                                        editor.apply();
                                                        LinearLayout ll = drawer
                                                                .getView().findViewById(R.id.linearLayoutRegisterCode);
                                                        ll.setVisibility(View.GONE);
                                                        G.installedCode();
                                                        if (isAdded()) ActivityMain.fragmentManager.popBackStackImmediate();
                                                        break;
                                                    // Any other value, for example 2, leaves the code
                                                    // unregistered and the button ready for another try.
                                                    default:
                                                        G.tryAgain();
                                                        break;
                                                }
                                            } else {
                                                // A false status or a missing response also ends
                                                // here.
                                                G.tryAgain();
                                            }
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                            G.tryAgain();
                                        }
                                    }
                                },
                                new Response.ErrorListener() {
                                    @Override
                                    public void onErrorResponse(VolleyError error) {
                                        btnCode.setEnabled(true);
                                        G.tryAgain();
                                    }
                                }
                        );
                        // Same policy as the splash request: an 8000 ms timeout and one retry, so
                        // up to about 24 s in total.
                        request.setRetryPolicy(new DefaultRetryPolicy(8000, 1, 1.0f));
                        request.setShouldCache(false);
                        G.requestQueue.add(request);
                    } catch (Exception e) {
                        e.printStackTrace();
                        G.tryAgain();
                    }
                } else {
                    // Empty code: no request is sent and the button stays enabled.
                    Toast.makeText(G.context, R.string.insert_install_code, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

}
