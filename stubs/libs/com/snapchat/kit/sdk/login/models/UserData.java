// Stand-in for com.snapchat.kit.sdk.login.models.UserData (Snap Kit, not served by any registry): the "me" part of the answer.
package com.snapchat.kit.sdk.login.models;

public class UserData {
    private final MeData me;

    public UserData(MeData me) {
        this.me = me;
    }

    public MeData getMe() {
        return me;
    }
}
