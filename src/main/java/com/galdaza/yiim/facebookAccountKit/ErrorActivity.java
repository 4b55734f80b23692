/*
 * Shows the Account Kit login error passed in the intent extra, or a placeholder string when none
 * was sent, with a button that logs out of Account Kit and closes the screen.
 */
package com.galdaza.yiim.facebookAccountKit;

import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.facebook.accountkit.AccountKit;
import com.facebook.accountkit.AccountKitError;
import com.galdaza.yiim.R;

public class ErrorActivity extends AppCompatActivity {

    public static final String HELLO_TOKEN_ACTIVITY_ERROR_EXTRA = "HELLO_TOKEN_ACTIVITY_ERROR_EXTRA";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_error);

        Button button = findViewById(R.id.LOGOUT_TITLE);
        button.setOnClickListener(v -> {
            AccountKit.logOut();
            finish();
        });

        // The key is the one AccountKitMain uses when it starts this screen; a missing extra gives
        // null and the placeholder.
        AccountKitError error = getIntent().getParcelableExtra(HELLO_TOKEN_ACTIVITY_ERROR_EXTRA);
        TextView textView = findViewById(R.id.error);
        if (textView != null) {
            if (error != null) {
                textView.setText(error.toString());
            } else {
                textView.setText(R.string.na);
            }
        }
    }
}
