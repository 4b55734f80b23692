// Stand-in for com.facebook.accountkit.AccountKit (Facebook Account Kit, a shut-down service not served by any registry):
// reads the result of the stand-in AccountKitActivity; the current access token is null until a login there (kept in memory).
package com.facebook.accountkit;

import android.content.Intent;

import com.facebook.accountkit.ui.AccountKitActivity;

public class AccountKit {
    private static AccessToken currentAccessToken;

    public static AccessToken getCurrentAccessToken() {
        return currentAccessToken;
    }

    /** Called by the stand-in AccountKitActivity when a login succeeds. */
    public static void setCurrentAccessToken(AccessToken token) {
        currentAccessToken = token;
    }

    public static void logOut() {
        currentAccessToken = null;
    }

    public static AccountKitLoginResult loginResultWithIntent(Intent data) {
        if (data == null) return new AccountKitLoginResult(null, null, true);
        AccountKitError error = data.getParcelableExtra(AccountKitActivity.RESULT_ERROR);
        String code = data.getStringExtra(AccountKitActivity.RESULT_AUTHORIZATION_CODE);
        return new AccountKitLoginResult(code, error, code == null && error == null);
    }
}
