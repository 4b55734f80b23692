// Stand-in for com.snapchat.kit.sdk.login.networking.FetchUserDataCallback (Snap Kit, not served by any registry).
package com.snapchat.kit.sdk.login.networking;

import com.snapchat.kit.sdk.login.models.UserDataResponse;

public interface FetchUserDataCallback {
    void onSuccess(UserDataResponse userDataResponse);

    void onFailure(boolean isNetworkError, int statusCode);
}
