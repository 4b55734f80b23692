// Stand-in for Snap Kit's AuthTokenManager (not served by any registry; returned by SnapLogin.getAuthTokenManager):
// revokeToken() signs this install out of the stand-in SnapLogin and tells the listeners (onLogout).
package com.snapchat.kit.sdk.core.networking;

import android.content.Context;

import com.snapchat.kit.sdk.SnapLogin;

public class AuthTokenManager {
    private final Context context;

    public AuthTokenManager(Context context) {
        this.context = context;
    }

    public void revokeToken() {
        SnapLogin.signOut(context);
    }
}
