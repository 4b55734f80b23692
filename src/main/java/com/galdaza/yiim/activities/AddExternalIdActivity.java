/*
 * Screen that links a Snapchat account to the account already signed in. Switching on the terms
 * switch lets the user click the Snap Kit login button, and a successful Snap login calls
 * getUserDetails. That method fetches the user's Snap data and sends the external id through
 * patchMe with the session header. It then stores the returned user in Session and closes the
 * screen. The login-state listener is registered in onCreate and removed in onDestroy; the
 * listener field ties those two calls together.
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

import com.klinker.android.link_builder.Link;
import com.klinker.android.link_builder.LinkBuilder;
import com.snapchat.kit.sdk.SnapLogin;
import com.snapchat.kit.sdk.core.controller.LoginStateController;
import com.snapchat.kit.sdk.login.models.MeData;
import com.snapchat.kit.sdk.login.models.UserDataResponse;
import com.snapchat.kit.sdk.login.networking.FetchUserDataCallback;
import com.galdaza.yiim.R;
import com.galdaza.yiim.model.User;
import com.galdaza.yiim.model.UserInfo;
import com.galdaza.yiim.net.IUserRemoteService;
import com.galdaza.yiim.net.ServiceGenerator;
import com.galdaza.yiim.utils.prefs.Session;

import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class AddExternalIdActivity extends AppCompatActivity {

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
    private MeData meData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Uses the same layout as LoginActivity. SnapLogin.getButton places the Snap Kit button
        // into lowerLayout, so the layout itself does not declare it.
        setContentView(R.layout.activity_welcome_facebook);

        mLowerLayout = findViewById(R.id.lowerLayout);
        mLoginButton = SnapLogin.getButton(this, (ViewGroup) mLowerLayout);
        // LoginActivity uses the same view to open AccountKitMain. Here it is hidden with
        // INVISIBLE rather than GONE, so it keeps its space and the layout does not shift.
        findViewById(R.id.never).setVisibility(View.INVISIBLE);

        // Only a successful login does any work. Failure and logout are only logged, and the
        // screen stays as it is.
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

        // The listener is added to the controller that SnapLogin returns for this context, so
        // onDestroy must remove this same instance.
        SnapLogin.getLoginStateController(this).addOnLoginStateChangedListener(mLoginStateChangedListener);


        SwitchCompat termsSwitch = (SwitchCompat) findViewById(R.id.terms_switch);
        TextView textView = (TextView) findViewById(R.id.terms_text);

        Link cgu = new Link("CGU");
        Link tou = new Link("Terms of Use");

        setUpLink(cgu);
        setUpLink(tou);

        // Styles each occurrence of the two phrases in terms_text. The links only change how the
        // text looks, because the click handler below is set on the whole TextView.
        LinkBuilder.on(textView).addLink(cgu).addLink(tou).build();


        // Checking the switch enables clicks on the Snap button and unchecking disables them.
        // Before the first toggle, the button keeps whatever state the SDK gave it.
        termsSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            mLoginButton.setClickable(isChecked);
        });

        // A tap anywhere on the text bounces it and opens the terms page in an app that handles
        // VIEW. If starting that app throws, the exception is printed and the screen stays.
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
        // Removing the listener before super.onDestroy stops a later login event from calling
        // getUserDetails on a destroyed activity.
        SnapLogin.getLoginStateController(this).removeOnLoginStateChangedListener(mLoginStateChangedListener);
        super.onDestroy();
    }

    /**
     * The normal and pressed text share one colour, so a tap shows only the 0.4 alpha highlight.
     */
    private void setUpLink(Link link) {
        link.setTextColor(Color.parseColor("#742dd2"))
                .setTextColorOfHighlightedLink(Color.parseColor("#742dd2"))
                .setHighlightAlpha(0.4f)
                .setUnderlined(false)
                .setBold(true);
    }


    /**
     * Runs after a successful Snap login. If any step yields nothing (no Snap session, empty
     * response, no me data, no service), it returns quietly and the screen stays open.
     */
    private void getUserDetails() {
        if (SnapLogin.isUserLoggedIn(this)) {
            Log.d("SnapkitLogin", "The user is logged in");
            // The query asks for the bitmoji avatar, display name and external id; only the
            // external id is read below.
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


                    UserInfo userInfo = new UserInfo();
                    userInfo.setExternalId(externalId);

                    if (service != null) {
                        // Attach the Snapchat external id to the current account
                        service.patchMe(ServiceGenerator.Companion.getHeader(), userInfo).enqueue(new Callback<User>() {
                            @Override
                            public void onResponse(Call<User> call, Response<User> response) {
                                User user = response.body();

                                // An error status has no body: the signed-in user stays as it was
                                if (user != null) {
                                    Session.Companion.setUser(user);
                                }

                                // Closes the screen once the server answers with any status. The
                                // onFailure below does nothing, so after a network error the
                                // screen stays open.
                                finish();
                            }

                            @Override
                            public void onFailure(Call<User> call, Throwable t) {
                            }
                        });
                    }
                }

                @Override
                public void onFailure(boolean isNetworkError, int statusCode) {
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
