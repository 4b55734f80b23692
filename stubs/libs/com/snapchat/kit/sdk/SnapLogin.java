// Stand-in for com.snapchat.kit.sdk.SnapLogin (Snap Kit Login, not served by any registry). No sign-in service is reached: the
// button that getButton puts into the layout signs this install in as its own user, whose external id is a random id kept in
// SharedPreferences (so the same install always signs in as the same user), and tells the LoginStateController's listeners.
package com.snapchat.kit.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.snapchat.kit.sdk.core.controller.LoginStateController;
import com.snapchat.kit.sdk.core.networking.AuthTokenManager;
import com.snapchat.kit.sdk.login.models.MeData;
import com.snapchat.kit.sdk.login.models.UserData;
import com.snapchat.kit.sdk.login.models.UserDataResponse;
import com.snapchat.kit.sdk.login.networking.FetchUserDataCallback;

import java.util.Map;
import java.util.UUID;

public class SnapLogin {
    private static final String PREFS = "snap_kit_login";
    private static final String KEY_EXTERNAL_ID = "external_id";
    private static final String KEY_LOGGED_IN = "logged_in";

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static View getButton(final Context context, ViewGroup parent) {
        Button button = new Button(context);
        button.setText("Log in with Snapchat");
        button.setAllCaps(false);
        button.setTextColor(Color.BLACK);
        button.setBackgroundColor(Color.parseColor("#FFFC00"));
        button.setOnClickListener(v -> signIn(context));
        parent.addView(button, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return button;
    }

    public static LoginStateController getLoginStateController(Context context) {
        return new LoginStateController(context);
    }

    public static boolean isUserLoggedIn(Context context) {
        return prefs(context).getBoolean(KEY_LOGGED_IN, false);
    }

    /** Answers the "me" part of the query: this install's external id. */
    public static void fetchUserData(Context context, String query, Map<String, Object> variables, FetchUserDataCallback callback) {
        if (!isUserLoggedIn(context)) {
            callback.onFailure(false, 401);
            return;
        }
        callback.onSuccess(new UserDataResponse(new UserData(new MeData(externalId(context)))));
    }

    public static AuthTokenManager getAuthTokenManager(Context context) {
        return new AuthTokenManager(context);
    }

    private static String externalId(Context context) {
        SharedPreferences prefs = prefs(context);
        String id = prefs.getString(KEY_EXTERNAL_ID, null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString(KEY_EXTERNAL_ID, id).apply();
        }
        return id;
    }

    static void signIn(Context context) {
        externalId(context);
        prefs(context).edit().putBoolean(KEY_LOGGED_IN, true).apply();
        getLoginStateController(context).notifyLoginSucceeded();
    }

    public static void signOut(Context context) {
        prefs(context).edit().putBoolean(KEY_LOGGED_IN, false).apply();
        getLoginStateController(context).notifyLogout();
    }
}
