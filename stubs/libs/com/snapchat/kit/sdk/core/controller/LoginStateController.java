// Stand-in for com.snapchat.kit.sdk.core.controller.LoginStateController (Snap Kit, not served by any registry): tells the
// listeners (one list per process) when the stand-in SnapLogin signs in or out. A listener added through the controller of a
// LifecycleOwner (an activity) is dropped when that owner is destroyed, if removeOnLoginStateChangedListener has not already.
package com.snapchat.kit.sdk.core.controller;

import android.content.Context;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import java.util.ArrayList;
import java.util.List;

public class LoginStateController {
    public interface OnLoginStateChangedListener {
        void onLoginSucceeded();

        void onLoginFailed();

        void onLogout();
    }

    private static final List<OnLoginStateChangedListener> listeners = new ArrayList<>();
    private final Context context;

    public LoginStateController(Context context) {
        this.context = context;
    }

    public void addOnLoginStateChangedListener(final OnLoginStateChangedListener listener) {
        listeners.add(listener);
        if (context instanceof LifecycleOwner) {
            ((LifecycleOwner) context).getLifecycle().addObserver((LifecycleEventObserver) (source, event) -> {
                if (event == Lifecycle.Event.ON_DESTROY) listeners.remove(listener);
            });
        }
    }

    public void removeOnLoginStateChangedListener(OnLoginStateChangedListener listener) {
        listeners.remove(listener);
    }

    public void notifyLoginSucceeded() {
        for (OnLoginStateChangedListener l : new ArrayList<>(listeners)) l.onLoginSucceeded();
    }

    public void notifyLogout() {
        for (OnLoginStateChangedListener l : new ArrayList<>(listeners)) l.onLogout();
    }
}
