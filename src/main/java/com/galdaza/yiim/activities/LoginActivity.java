/*
 * Entry screen that signs a user in with Snapchat through Snap Kit; a terms switch controls
 * whether the Snap login button is clickable. A successful Snap login calls getUserDetails. It
 * fetches the Snap external id and exchanges it for an app token with getToken, sending the device
 * locale's country and language. The token goes into Session. A returned user with a username is
 * signed in and sent to MainActivity, any other answer with a body goes to OnBoardingActivity, and
 * the screen closes. A response without a body is handled as a ban: a dialog appears that can
 * draft an unban email.
 */
package com.galdaza.yiim.activities;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;

import com.google.gson.Gson;
import com.klinker.android.link_builder.Link;
import com.klinker.android.link_builder.LinkBuilder;
import com.snapchat.kit.sdk.SnapLogin;
import com.snapchat.kit.sdk.core.controller.LoginStateController;
import com.snapchat.kit.sdk.login.models.MeData;
import com.snapchat.kit.sdk.login.models.UserDataResponse;
import com.snapchat.kit.sdk.login.networking.FetchUserDataCallback;
import com.galdaza.yiim.R;
import com.galdaza.yiim.facebookAccountKit.AccountKitMain;
import com.galdaza.yiim.model.TokenBody;
import com.galdaza.yiim.model.User;
import com.galdaza.yiim.net.IUserRemoteService;
import com.galdaza.yiim.net.ServiceGenerator;
import com.galdaza.yiim.utils.objects.CustomDialog;
import com.galdaza.yiim.utils.prefs.Session;

import com.amplitude.api.Amplitude;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class LoginActivity extends AppCompatActivity {

    /**
     * The Snapchat login button.
     */
    private View mLoginButton;
    /**
     * Lower layout that hosts the login button.
     */
    private View mLowerLayout;
    /**
     * Listener for changes to the user's login state.
     */
    private LoginStateController.OnLoginStateChangedListener mLoginStateChangedListener;
    /**
     * The user's snapchat information
     */
    MeData meData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Shares its layout with AddExternalIdActivity; SnapLogin.getButton places the Snap Kit
        // button into lowerLayout.
        setContentView(R.layout.activity_welcome_facebook);

        mLowerLayout = findViewById(R.id.lowerLayout);
        mLoginButton = SnapLogin.getButton(this, (ViewGroup) mLowerLayout);
        // Opens a second sign-in path that does not use Snap Kit. This activity is not finished,
        // so it stays on the back stack under AccountKitMain.
        findViewById(R.id.never).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(getApplicationContext(), AccountKitMain.class));
            }
        });

        // Only onLoginSucceeded moves the flow on. Failure and logout are only logged, and the
        // Snap button stays available for another attempt.
        mLoginStateChangedListener = new LoginStateController.OnLoginStateChangedListener() {
            @Override
            public void onLoginSucceeded() {
                Log.d("SnapkitLogin", "Login was successful");
                getUserDetails();
            }

            @Override
            public void onLoginFailed() {
                Log.d("SnapkitLogin", "Login was unsuccessful");
            }

            @Override
            public void onLogout() {
                Log.d("SnapkitLogin", "User logged out");
            }
        };

        // Paired with the removal in onDestroy; both calls must use this same listener instance.
        SnapLogin.getLoginStateController(this).addOnLoginStateChangedListener(mLoginStateChangedListener);


        SwitchCompat termsSwitch = (SwitchCompat) findViewById(R.id.terms_switch);
        TextView textView = (TextView) findViewById(R.id.terms_text);

        Link cgu = new Link("CGU");
        Link tou = new Link("Terms of Use");

        setUpLink(cgu);
        setUpLink(tou);

        // Styles each occurrence of the two phrases in terms_text. No per-link click is set, so
        // taps reach the TextView handler below.
        LinkBuilder.on(textView).addLink(cgu).addLink(tou).build();


        // Checked enables clicks on the Snap button and unchecked disables them. Until the first
        // toggle, the button keeps the state the SDK gave it.
        termsSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            mLoginButton.setClickable(isChecked);
        });

        // Tapping the text bounces it and opens the terms page. An exception from startActivity is
        // printed instead of crashing the screen.
        textView.setOnClickListener(view -> {
            textView.startAnimation(AnimationUtils.loadAnimation(this, R.anim.bounce_small));
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://app.example/read/terms")));
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Removing the listener before super.onDestroy stops later login events from reaching a
        // destroyed activity.
        SnapLogin.getLoginStateController(this).removeOnLoginStateChangedListener(mLoginStateChangedListener);
        super.onDestroy();
    }

    /**
     * The normal and highlighted colours are the same, so pressing a link shows only the 0.4 alpha
     * highlight.
     */
    private void setUpLink(Link link) {
        link.setTextColor(Color.parseColor("#742dd2"))
                .setTextColorOfHighlightedLink(Color.parseColor("#742dd2"))
                .setHighlightAlpha(0.4f)
                .setUnderlined(false)
                .setBold(true);
    }


    /**
     * Runs only while Snap Kit reports a logged-in user. A null response, missing me data or a
     * missing service ends the flow silently, leaving this screen open.
     */
    private void getUserDetails() {
        if (SnapLogin.isUserLoggedIn(this)) {
            Log.d("SnapkitLogin", "The user is logged in");
            // Of the requested avatar, display name and external id, only the external id is used.
            SnapLogin.fetchUserData(this, "{me{bitmoji{avatar},displayName,externalId}}", null, new FetchUserDataCallback() {
                @Override
                public void onSuccess(UserDataResponse userDataResponse) {
                    if (userDataResponse == null || userDataResponse.getData() == null) {
                        return;
                    }
                    meData = userDataResponse.getData().getMe();

                    if (meData == null) {
                        return;
                    }

                    String lang = Locale.getDefault().getLanguage();
                    String country = Locale.getDefault().getCountry();

                    IUserRemoteService service = ServiceGenerator.Companion.getUserService();

                    String externalId = userDataResponse.getData().getMe().getExternalId();

                    if (service != null) {
                        // For example, a device with a French locale sends getToken(externalId,
                        // "FR", "fr"), because getCountry gives upper case and getLanguage lower
                        // case.
                        Call<TokenBody> call = service.getToken(externalId, country, lang);
                        call.enqueue(new Callback<TokenBody>() {
                            @Override
                            public void onResponse(Call<TokenBody> call, Response<TokenBody> response) {
                                TokenBody tokenBody = response.body();
                                if (tokenBody != null) {

                                    // The token is saved before the branch, so it is in Session
                                    // whichever screen opens next.
                                    Session.Companion.setToken(tokenBody.getToken());
                                    User user = tokenBody.getUser();
                                    // A user without a username has not finished onboarding yet
                                    if (user != null && user.getUsername() != null) {
                                        try {
                                            // The is_returning property is "true" here and "false"
                                            // in the else branch, so the same event tells the two
                                            // paths apart. A JSONException only skips the event;
                                            // sign-in still continues.
                                            JSONObject jsonObject = new JSONObject("{ \"is_returning\" : \"true\" }");
                                            Amplitude.getInstance().logEvent("Verify Account", jsonObject);
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }

                                        // The user is stored in Session before MainActivity
                                        // starts.
                                        Session.Companion.signIn(tokenBody.getUser());
                                        startActivity(new Intent(getApplicationContext(), MainActivity.class));
                                    } else {
                                        try {
                                            JSONObject jsonObject = new JSONObject("{ \"is_returning\" : \"false\" }");
                                            Amplitude.getInstance().logEvent("Verify Account", jsonObject);
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                        // At this point the token is saved but signIn has not been
                                        // called, so onboarding starts with a token and no
                                        // signed-in user.
                                        startActivity(new Intent(getApplicationContext(), OnBoardingActivity.class));
                                    }
                                    // Finishing after either startActivity removes this screen
                                    // from the back stack, so Back does not return to login.
                                    finish();
                                } else {
                                    // No token body: the account is treated as banned; the error body names the user
                                    TokenBody banBody = new Gson().fromJson(response.errorBody().charStream(), TokenBody.class);
                                    // The dialog is created through runOnUiThread. Its left button
                                    // (BAN_OK) has an empty handler here, and its right button
                                    // (BAN_ASK_DEBAN) drafts the unban email.
                                    runOnUiThread(() -> new CustomDialog().show(LoginActivity.this, getString(R.string.BAN_TITLE),
                                            getString(R.string.BAN_DESC),
                                            R.string.BAN_OK,
                                            R.string.BAN_ASK_DEBAN,

                                            R.color.md_black_1000,
                                            R.color.yiim_blue, new CustomDialog.ButtonListener() {
                                                @Override
                                                public void onClickRightBtn() {
                                                    String email = "contact@app.example";

                                                    String[] recipients = new String[]{email};

                                                    // If the error body parsed to nothing, the right
                                                    // button does nothing.
                                                    if (banBody != null) {
                                                        // Strips the fixed prefix to leave the username. For
                                                        // example, "[400] Banned: sample_user" becomes
                                                        // "sample_user", giving the subject "[APP ANDROID]
                                                        // Unban @sample_user".
                                                        String username = banBody.getErrorMessage().replace("[400] Banned: ", "");

                                                        Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
                                                        emailIntent.putExtra(Intent.EXTRA_SUBJECT,
                                                                "[APP ANDROID] Unban @" + username);
                                                        emailIntent.putExtra(Intent.EXTRA_TEXT,
                                                                "from @" + username);
                                                        emailIntent.putExtra(Intent.EXTRA_EMAIL, recipients);
                                                        // ACTION_SENDTO with a bare mailto: URI limits the
                                                        // chooser to email apps; the recipient comes from
                                                        // EXTRA_EMAIL.
                                                        emailIntent.setData(Uri.parse("mailto:"));
                                                        Intent chooserIntent = Intent.createChooser(emailIntent, null);
                                                        startActivity(chooserIntent);
                                                    }
                                                }

                                                @Override
                                                public void onClickLeftBtn() {

                                                }
                                            }));
                                }
                            }

                            @Override
                            public void onFailure(Call<TokenBody> call, Throwable t) {
                                // A network or conversion failure is only printed. The Snap login
                                // stays done and this screen stays open.
                                t.printStackTrace();
                            }
                        });
                    }
                }

                @Override
                public void onFailure(boolean isNetworkError, int statusCode) {
                    // statusCode is logged alongside the message; isNetworkError is not used.
                    Log.d("SnapkitLogin", "No user data fetched " + statusCode);
                }
            });
        }
    }

    /**
     * Revokes the auth token that the Snap Kit SDK holds for this user.
     */
    private void signOutUser() {
        Log.d("SnapkitLogin", "The user is unlinking their profile");
        SnapLogin.getAuthTokenManager(this).revokeToken();
    }
}
