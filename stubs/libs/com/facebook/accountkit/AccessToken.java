// Stand-in for com.facebook.accountkit.AccessToken (Facebook Account Kit, a shut-down service not served by any registry):
// the token AccountKit.getCurrentAccessToken gives after a login on the stand-in AccountKitActivity.
package com.facebook.accountkit;

public class AccessToken {
    private final String token;

    public AccessToken(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
