// Stand-in for com.facebook.accountkit.ui.LoginType (Facebook Account Kit, a shut-down service not served by any registry).
package com.facebook.accountkit.ui;

public enum LoginType {
    PHONE,
    EMAIL
}
