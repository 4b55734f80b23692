// Stand-in for com.facebook.accountkit.ui.AccountKitActivity (Facebook Account Kit, a shut-down service not served by any
// registry): a plain screen built in code with a phone number field and a button. An empty number is refused (the screen
// stays); otherwise the result carries the authorization code "phone:" + the number without spaces, dashes, dots or brackets.
package com.facebook.accountkit.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.facebook.accountkit.AccessToken;
import com.facebook.accountkit.AccountKit;

public class AccountKitActivity extends Activity {
    public enum ResponseType {
        CODE,
        TOKEN
    }

    public static final String ACCOUNT_KIT_ACTIVITY_CONFIGURATION = "AccountKitConfiguration";
    /** Result extras read by AccountKit.loginResultWithIntent. */
    public static final String RESULT_AUTHORIZATION_CODE = "AccountKitAuthorizationCode";
    public static final String RESULT_ERROR = "AccountKitError";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int padding = (int) (24 * getResources().getDisplayMetrics().density);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(padding, padding, padding, padding);

        final EditText phone = new EditText(this);
        phone.setHint("Phone number");
        phone.setInputType(InputType.TYPE_CLASS_PHONE);
        layout.addView(phone);

        Button next = new Button(this);
        next.setText("Next");
        next.setOnClickListener(v -> {
            String number = phone.getText().toString().replaceAll("[\\s\\-.()]", "");
            if (number.isEmpty()) {
                phone.setError("Enter your phone number");
                return;
            }
            String code = "phone:" + number;
            AccountKit.setCurrentAccessToken(new AccessToken(code));
            setResult(RESULT_OK, new Intent().putExtra(RESULT_AUTHORIZATION_CODE, code));
            finish();
        });
        layout.addView(next);
        setContentView(layout);
    }
}
