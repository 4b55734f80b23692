// Stand-in for com.facebook.accountkit.AccountKitLoginResult (Facebook Account Kit, a shut-down service not served by any
// registry): what AccountKit.loginResultWithIntent reads from the result of the stand-in AccountKitActivity.
package com.facebook.accountkit;

public class AccountKitLoginResult {
    private final String authorizationCode;
    private final AccountKitError error;
    private final boolean cancelled;

    public AccountKitLoginResult(String authorizationCode, AccountKitError error, boolean cancelled) {
        this.authorizationCode = authorizationCode;
        this.error = error;
        this.cancelled = cancelled;
    }

    public boolean wasCancelled() {
        return cancelled;
    }

    public AccountKitError getError() {
        return error;
    }

    public String getAuthorizationCode() {
        return authorizationCode;
    }
}
