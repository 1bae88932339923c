// Stand-in for the Facebook login screen, which can't be had here: a plain local sign-in form
// built in code; OK returns the typed account and the asked permissions, back cancels.
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

public class FacebookActivity extends Activity {

    /** String ArrayList extra: the permissions asked for (in) and granted (out). */
    public static final String EXTRA_PERMISSIONS = "com.facebook.permissions";

    /** String extra: the signed-in account as JSON (id, name, email, birthday, gender). */
    public static final String EXTRA_ACCOUNT = "com.facebook.account";

    private EditText nameField;
    private EditText emailField;
    private EditText birthdayField;
    private EditText genderField;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);

        nameField = addField(layout, "Nome", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME);
        emailField = addField(layout, "E-mail", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        birthdayField = addField(layout, "Anivers\u00e1rio (MM/dd/yyyy)", InputType.TYPE_CLASS_TEXT);
        genderField = addField(layout, "G\u00eanero (male/female)", InputType.TYPE_CLASS_TEXT);

        Button okButton = new Button(this);
        okButton.setText("Entrar");
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishWithAccount();
            }
        });
        layout.addView(okButton);

        setContentView(layout);
    }

    @Override
    public void onBackPressed() {
        setResult(RESULT_CANCELED);
        finish();
    }

    private EditText addField(LinearLayout layout, String hint, int inputType) {
        EditText field = new EditText(this);
        field.setHint(hint);
        field.setInputType(inputType);
        field.setSingleLine(true);
        layout.addView(field);
        return field;
    }

    private void finishWithAccount() {
        String name = nameField.getText().toString().trim();
        String email = emailField.getText().toString().trim();
        String birthday = birthdayField.getText().toString().trim();
        String gender = genderField.getText().toString().trim();

        // The account id is made locally as "fb-" plus the hash of the email, or of the name when
        // the email is empty, whereas the SDK gets the id from Facebook.
        String id = "fb-" + Math.abs((email.isEmpty() ? name : email).hashCode());

        JSONObject account = new JSONObject();
        try {
            account.put("id", id);
            account.put("name", name);
            account.put("email", email);
            account.put("birthday", birthday);
            account.put("gender", gender);
        } catch (JSONException e) {
            // Keys and values are plain strings, so this does not happen.
        }

        // Every permission asked for is returned as granted, whereas the real login lets the user
        // decline some.
        ArrayList<String> permissions = getIntent().getStringArrayListExtra(EXTRA_PERMISSIONS);
        if (permissions == null) {
            permissions = new ArrayList<String>();
        }

        Intent result = new Intent();
        result.putExtra(EXTRA_ACCOUNT, account.toString());
        result.putStringArrayListExtra(EXTRA_PERMISSIONS, permissions);
        setResult(RESULT_OK, result);
        finish();
    }
}
