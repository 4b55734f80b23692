// Stand-in for com.snapchat.kit.sdk.login.models.UserDataResponse (Snap Kit, not served by any registry): what fetchUserData answers.
package com.snapchat.kit.sdk.login.models;

public class UserDataResponse {
    private final UserData data;

    public UserDataResponse(UserData data) {
        this.data = data;
    }

    public UserData getData() {
        return data;
    }
}
