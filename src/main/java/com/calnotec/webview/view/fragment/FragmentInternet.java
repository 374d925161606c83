/*
 * Offline screen whose try-again button reports a return online to a registered listener.
 */
package com.calnotec.webview.view.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.calnotec.webview.R;
import com.calnotec.webview.config.G;
import com.calnotec.webview.ui.CalnotecButton;

public class FragmentInternet extends FragmentBase {

    /**
     * Optional; while null, a successful retry notifies nobody.
     */
    OnChangeStatusListener onChangeStatusListener;
    View view;
    CalnotecButton btnTryAgain;

    public void setOnChangeStatusListener(OnChangeStatusListener listener) {
        onChangeStatusListener = listener;
    }

    /**
     * Called here only with true; this class never reports going offline.
     */
    interface OnChangeStatusListener {
        void onChange(boolean online);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_internet, container, false);

        init();
        setClick();
        return view;
    }

    private void init() {
        btnTryAgain = view.findViewById(R.id.btnTryAgain);
    }

    private void setClick() {
        btnTryAgain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Online: tell the listener. Still offline: hand over to G.checkInternet.
                if(G.isOnline()) {
                    if(onChangeStatusListener != null)
                        onChangeStatusListener.onChange(true);
                } else {
                    G.checkInternet();
                }
            }
        });
    }

}
