// Stand-in for the Account Kit phone login screen, which can't be had here: a plain phone form
// built in code whose OK returns the typed number (digits only) as the authorization code.
package com.facebook.accountkit.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.facebook.accountkit.AccountKitLoginResult;

public class AccountKitActivity extends Activity {

    public static final String ACCOUNT_KIT_ACTIVITY_CONFIGURATION = "AccountKitConfiguration";

    public enum ResponseType {
        CODE,
        TOKEN
    }

    private EditText phoneField;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Any way out of this screen other than OK counts as cancelled, and the caller always
        // finds a result extra.
        setResult(RESULT_CANCELED, resultIntent(new AccountKitLoginResult(null, null, true)));

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);

        phoneField = new EditText(this);
        phoneField.setHint("Telefone");
        phoneField.setInputType(InputType.TYPE_CLASS_PHONE);
        phoneField.setSingleLine(true);
        layout.addView(phoneField);

        Button okButton = new Button(this);
        okButton.setText("OK");
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String digits = phoneField.getText().toString().replaceAll("[^0-9]", "");
                finishWith(RESULT_OK, new AccountKitLoginResult(digits, null, false));
            }
        });
        layout.addView(okButton);

        setContentView(layout);
    }

    @Override
    public void onBackPressed() {
        finishWith(RESULT_CANCELED, new AccountKitLoginResult(null, null, true));
    }

    private void finishWith(int resultCode, AccountKitLoginResult loginResult) {
        setResult(resultCode, resultIntent(loginResult));
        finish();
    }

    private static Intent resultIntent(AccountKitLoginResult loginResult) {
        Intent data = new Intent();
        data.putExtra(AccountKitLoginResult.RESULT_KEY, loginResult);
        return data;
    }
}
