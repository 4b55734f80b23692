/*
 * Shows a welcome screen where the user must turn on a terms switch before the connect button
 * starts a phone-number Account Kit login, with runtime permissions requested first when needed.
 * The login result returns in onActivityResult, and its authorization code is sent with the device
 * language and country to the user service. A returned token is stored in Session, and the user
 * goes to MainActivity when the server knows a username, otherwise to OnBoardingActivity. A reply
 * without a body is shown as a ban dialog that can draft an unban email. Permission listeners wait
 * in a map keyed by request code until onRequestPermissionsResult claims them.
 */
package com.galdaza.yiim.facebookAccountKit;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;

import com.amplitude.api.Amplitude;
import com.facebook.accountkit.AccountKit;
import com.facebook.accountkit.AccountKitLoginResult;
import com.facebook.accountkit.ui.AccountKitActivity;
import com.facebook.accountkit.ui.AccountKitConfiguration;
import com.facebook.accountkit.ui.LoginType;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.gson.Gson;
import com.klinker.android.link_builder.Link;
import com.klinker.android.link_builder.LinkBuilder;
import com.galdaza.yiim.R;
import com.galdaza.yiim.activities.MainActivity;
import com.galdaza.yiim.activities.OnBoardingActivity;
import com.galdaza.yiim.model.TokenBody;
import com.galdaza.yiim.model.User;
import com.galdaza.yiim.net.IUserRemoteService;
import com.galdaza.yiim.net.ServiceGenerator;
import com.galdaza.yiim.utils.objects.CustomDialog;
import com.galdaza.yiim.utils.prefs.Session;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class AccountKitMain extends AppCompatActivity {
    /**
     * A deferred next step; onLogin chains these so each step runs the one it wraps when it
     * finishes.
     */
    private interface OnCompleteListener {
        void onComplete();
    }

    /**
     * Request code for the next permission prompt; it starts at 99 and grows by one per prompt, so
     * two prompts get 99 and 100 and their listeners never share a map key.
     */
    private int nextPermissionsRequestCode = 99;
    /**
     * Listeners waiting on a permission answer, keyed by request code; an entry leaves the map
     * when the answer arrives or the rationale is declined, so each listener runs at most once.
     */
    private final Map<Integer, OnCompleteListener> permissionsListeners = new HashMap();
    /**
     * Mirrors the terms switch; the connect button only starts login while this is true, and it
     * starts false until the switch is turned on.
     */
    private boolean connectClickable = false;
    Context context;
    /**
     * Overlay shown while the authorization code is exchanged and hidden again on a ban reply or a
     * network failure.
     */
    FrameLayout loader;
    /**
     * Tags the Account Kit login activity so onActivityResult can ignore results from anything
     * else.
     */
    private static final int FRAMEWORK_REQUEST_CODE = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);

        FrameLayout frameLayout = findViewById(R.id.frameLayout);
        context = this;

        // The status bar is made white; on API 23 and up the light-status-bar flag is added to the
        // existing flags so the status icons turn dark and stay visible on white.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                frameLayout.setSystemUiVisibility(frameLayout.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.md_white_1000));
        }

        // An existing Account Kit token skips straight to onboarding; the savedInstanceState check
        // stops a rotation from opening it a second time. This activity is not finished, so it
        // stays beneath it.
        if (AccountKit.getCurrentAccessToken() != null) {
            if(savedInstanceState == null){
                startActivity(new Intent(this, OnBoardingActivity.class));
            }
        }

        final TextView connexion = findViewById(R.id.connexion);
        final SwitchCompat switchCompat = findViewById(R.id.terms_switch);

        TextView textView = findViewById(R.id.terms_text_view);

        Link termsCGU = new Link("CGU");
        Link termsOfUse = new Link("Terms of Use");

        setUpLink(termsCGU);
        setUpLink(termsOfUse);

        // Both phrases get the same style from setUpLink and become links inside the terms text.
        LinkBuilder.on(textView)
                .addLink(termsCGU)
                .addLink(termsOfUse)
                .build();

        // Tapping the terms text opens the terms page in a browser; the catch keeps a device with
        // no app for the URL from crashing this screen.
        textView.setOnClickListener(view -> {
            Animation animation = AnimationUtils.loadAnimation(AccountKitMain.this, R.anim.bounce_small);
            textView.startAnimation(animation);
            try{
                String url = "http://company.example/read/terms";
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));
                startActivity(i);
            } catch (Exception e){
                e.printStackTrace();
            }
        });

        connexion.setOnClickListener(v -> {
            Animation animation = AnimationUtils.loadAnimation(AccountKitMain.this, R.anim.bounce_small);
            connexion.startAnimation(animation);

            // With the switch on, login starts 200 ms later so the bounce can play first;
            // otherwise the switch wobbles to draw the eye to the terms.
            if(connectClickable){
                new Handler().postDelayed(this::onLogin, 200);
            } else {
                Animation wobble = AnimationUtils.loadAnimation(AccountKitMain.this, R.anim.wobble);
                switchCompat.startAnimation(wobble);
            }
        });

        loader = findViewById(R.id.loader);

        // The connect button fades to half opacity while the terms are not accepted and back to
        // full when they are, over 400 ms.
        switchCompat.setOnCheckedChangeListener((buttonView, isChecked) -> {
            connectClickable = isChecked;
            connexion.animate().alpha(connectClickable ? 1 : 0.5f)
                    .setDuration(400);
        });
    }

    /**
     * Styles the Link in place: purple, bold, not underlined, with the same colour when
     * highlighted so only the 0.4 highlight alpha shows a press.
     */
    private void setUpLink(Link termsCGU) {
        termsCGU.setTextColor(Color.parseColor("#742dd2"))
                .setTextColorOfHighlightedLink(Color.parseColor("#742dd2"))
                .setHighlightAlpha(0.4f)
                .setUnderlined(false)
                .setBold(true);
    }

    @Override
    protected void onActivityResult(
            final int requestCode,
            final int resultCode,
            final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results for any other request code are not login results and are left alone.
        if (requestCode != FRAMEWORK_REQUEST_CODE)
            return;

        AccountKitLoginResult loginResult = AccountKit.loginResultWithIntent(data);
        // A null result or a user cancel leaves the welcome screen as it is, with no message.
        if (loginResult == null || loginResult.wasCancelled())
            return;

        // A login error opens ErrorActivity, which reads the error back from this parcelable
        // extra.
        if (loginResult.getError() != null) {
            Intent detailIntent = new Intent(this, ErrorActivity.class);
            detailIntent.putExtra(
                    ErrorActivity.HELLO_TOKEN_ACTIVITY_ERROR_EXTRA,
                    loginResult.getError());
            startActivity(detailIntent);
        } else {
            final String authorizationCode = loginResult.getAuthorizationCode();
            // onLogin asks for the CODE response type, so a code is expected here; without one
            // nothing further happens.
            if (authorizationCode != null) {
                loader.setVisibility(View.VISIBLE);

                // Send authorization code to server to get access token
                final String lang = Locale.getDefault().getLanguage();
                final String country = Locale.getDefault().getCountry();

                IUserRemoteService iUserRemoteService = ServiceGenerator.Companion.getUserService();
                if (iUserRemoteService != null) {
                    iUserRemoteService.getTokenCode(authorizationCode, country, lang)
                        .enqueue(new Callback<TokenBody>() {
                            @Override
                            public void onResponse(
                                    @NonNull Call<TokenBody> call,
                                    @NonNull Response<TokenBody> r) {

                                // Retrofit gives a null body for non-2xx replies, so a null body
                                // is handled as a refused login rather than a success.
                                TokenBody body = r.body();

                                if(body != null){
                                    // The token is stored for both routes below, before either
                                    // next screen starts.
                                    Session.Companion.setToken(body.getToken());

                                    User user = body.getUser();
                                    // A user with a username counts as returning and is signed in
                                    // and sent to the main screen; anyone else goes to onboarding.
                                    // The Amplitude event records which case happened.
                                    if(user != null && user.getUsername() != null){
                                        try{
                                            Amplitude.getInstance().logEvent("Verify Account",
                                                    new JSONObject("{ \"is_returning\" : \"true\" }"));
                                        }catch (JSONException e){e.printStackTrace();}

                                        Session.Companion.signIn(body.getUser());
                                        AccountKitMain.this.startActivity(new Intent(getApplicationContext(), MainActivity.class));
                                    } else {
                                        try{
                                            Amplitude.getInstance().logEvent("Verify Account",
                                                    new JSONObject("{ \"is_returning\" : \"false\" }"));
                                        }catch (JSONException e){e.printStackTrace();}

                                        AccountKitMain.this.startActivity(new Intent(getApplicationContext(), OnBoardingActivity.class));
                                    }
                                    // Finishing removes the welcome screen so pressing back from
                                    // either destination does not return to login.
                                    finish();
                                } else {
                                    // The loader and dialog are view changes, so they are posted
                                    // to the UI thread. The error body names the banned user.
                                    TokenBody banBody = new Gson().fromJson(r.errorBody().charStream(), TokenBody.class);
                                    AccountKitMain.this.runOnUiThread(() -> {
                                        loader.setVisibility(View.GONE);
                                        CustomDialog dialog = new CustomDialog();
                                        dialog.show(
                                                AccountKitMain.this.context,
                                                AccountKitMain.this.getString(R.string.BAN_TITLE),
                                                AccountKitMain.this.getString(R.string.BAN_DESC),
                                                R.string.BAN_OK,
                                                R.string.BAN_ASK_DEBAN,
                                                R.color.md_black_1000,
                                                R.color.yiim_blue,
                                                new CustomDialog.ButtonListener() {
                                                    @Override
                                                    public void onClickRightBtn() {

                                                        final String[] addresses = new String[] {"contact@company.example"};

                                                        if(banBody != null){
                                                            // The username is what remains of the error message
                                                            // once the fixed ban prefix is removed; for "[400]
                                                            // Banned: user1" the subject becomes "[APP ANDROID]
                                                            // Unban @user1".
                                                            String username = banBody.getErrorMessage().replace("[400] Banned: ", "");

                                                            Intent intent = new Intent(Intent.ACTION_SENDTO);
                                                            intent.putExtra(Intent.EXTRA_SUBJECT, "[APP ANDROID] Unban " + "@" + username);
                                                            intent.putExtra(Intent.EXTRA_TEXT, "from " + "@" + username);
                                                            intent.putExtra(Intent.EXTRA_EMAIL, addresses);

                                                            // ACTION_SENDTO with a mailto: URI limits the
                                                            // chooser to email apps, while the recipients come
                                                            // from EXTRA_EMAIL.
                                                            intent.setData(Uri.parse("mailto:"));
                                                            Intent chooser = Intent.createChooser(intent, null);
                                                            AccountKitMain.this.startActivity(chooser);
                                                        }
                                                    }

                                                    // The left button adds no action of its own here.
                                                    @Override
                                                    public void onClickLeftBtn() {}
                                                }
                                        );
                                    });
                                }
                            }

                            @Override
                            public void onFailure(Call<TokenBody> call, Throwable t) {
                                t.printStackTrace();
                                // The loader goes away, so the connect button can be tapped again.
                                AccountKitMain.this.runOnUiThread(() -> {
                                    loader.setVisibility(View.GONE);
                                    Toast.makeText(AccountKitMain.this, R.string.error_occured, Toast.LENGTH_SHORT).show();
                                });
                            }
                        });
                }
            }
        }
    }

    /**
     * Builds a phone-number login that returns an authorization code, then runs a chain of steps
     * ending in startActivityForResult with FRAMEWORK_REQUEST_CODE.
     */
    private void onLogin() {
        final Intent intent = new Intent(this, AccountKitActivity.class);
        AccountKitConfiguration.AccountKitConfigurationBuilder builder =
                new AccountKitConfiguration.AccountKitConfigurationBuilder(
                        LoginType.PHONE,
                        AccountKitActivity.ResponseType.CODE);
        final AccountKitConfiguration configuration =
                builder.build();
        intent.putExtra(
                AccountKitActivity.ACCOUNT_KIT_ACTIVITY_CONFIGURATION,
                configuration);
        OnCompleteListener onCompleteListener =
                () -> startActivityForResult(intent, FRAMEWORK_REQUEST_CODE);

        // Each needed permission request wraps the previous step, so they run before the login screen
        if (configuration.isReceiveSMSEnabled() && !canReadSmsWithoutPermission()) {
            // The SMS prompt is added only when Play services is not available, because
            // canReadSmsWithoutPermission is true exactly when it is.
            final OnCompleteListener onReadSmsCompleteListener =
                    onCompleteListener;
            onCompleteListener = () -> requestPermissions(
                    Manifest.permission.RECEIVE_SMS,
                    R.string.permissions_receive_sms_title,
                    R.string.permissions_receive_sms_message,
                    onReadSmsCompleteListener);
        }

        // Wrapped last, so it runs first: with both conditions true the order is phone-state
        // prompt, then SMS prompt, then the login screen.
        if (configuration.isReadPhoneStateEnabled() && !isGooglePlayServicesAvailable()) {
            final OnCompleteListener onReadPhoneStateCompleteListener =
                    onCompleteListener;
            onCompleteListener = () -> requestPermissions(
                    Manifest.permission.READ_PHONE_STATE,
                    R.string.permissions_read_phone_state_title,
                    R.string.permissions_read_phone_state_message,
                    onReadPhoneStateCompleteListener);
        }

        // Starts the chain; if a permission is refused at any step the chain stops there and the
        // login screen is not opened.
        onCompleteListener.onComplete();
    }

    /**
     * True only when Play services reports SUCCESS for this context; any other status, such as
     * missing or out of date, gives false.
     */
    private boolean isGooglePlayServicesAvailable() {
        final GoogleApiAvailability googleApi = GoogleApiAvailability.getInstance();
        return googleApi.isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS;
    }

    /**
     * Performs the same check as isGooglePlayServicesAvailable, so it is true exactly when Play
     * services reports SUCCESS.
     */
    private boolean canReadSmsWithoutPermission() {
        final GoogleApiAvailability googleApi = GoogleApiAvailability.getInstance();
        return googleApi.isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS;
    }

    /**
     * Callers pass the title resource as rationaleTitleId and the message resource as
     * rationaleMessageId.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private void requestPermissions(
            final String permission,
            final int rationaleTitleId,
            final int rationaleMessageId,
            final OnCompleteListener listener) {
        // Before API 23 permissions are granted at install time, so the next step runs at once.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            if (listener != null) {
                listener.onComplete();
            }
            return;
        }
        checkRequestPermissions(permission, rationaleTitleId, rationaleMessageId, listener);
    }

    private void checkRequestPermissions(
            final String permission,
            final int rationaleTitleId,
            final int rationaleMessageId,
            final OnCompleteListener listener) {
        // Already granted: go straight to the next step without using a request code or storing a
        // listener.
        if (checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
            if (listener != null) {
                listener.onComplete();
            }
            return;
        }

        // The listener is stored before any prompt so onRequestPermissionsResult can find it by
        // this code.
        final int requestCode = nextPermissionsRequestCode++;
        permissionsListeners.put(requestCode, listener);
        // After an earlier denial a rationale dialog comes first; Yes sends the real request with
        // the same code, and No drops the listener so the chain ends there.
        if (shouldShowRequestPermissionRationale(permission)) {
            new AlertDialog.Builder(this)
                    .setTitle(rationaleTitleId)
                    .setMessage(rationaleMessageId)
                    .setPositiveButton(android.R.string.yes, (dialog, which) ->
                            requestPermissions(
                                    new String[] { permission },
                                    requestCode)
                    )
                    .setNegativeButton(android.R.string.no, (dialog, which) -> {
                        permissionsListeners.remove(requestCode);
                    })
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .show();
        } else {
            requestPermissions(new String[] { permission }, requestCode);
        }
    }

    @Override
    public void onRequestPermissionsResult(
            final int requestCode,
            final String[] permissions,
            final int[] grantResults) {
        // Removing the entry makes each listener fire at most once; an empty grantResults, as from
        // an interrupted request, or a denial drops it and the chain stops.
        final OnCompleteListener listener = permissionsListeners.remove(requestCode);
        if (listener != null && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            listener.onComplete();
        }
    }
}
