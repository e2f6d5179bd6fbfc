/*
 * Collects the code sent for a password reset and the new password, then hands both back to the
 * calling screen as this activity's result. The caller passes the user's name and, when known,
 * where and how the code was delivered; the name is returned unchanged so the caller knows whose
 * reset it is finishing.
 */
package com.Login;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.valsaRia.R;

import java.io.Serializable;

/**
 * Takes the code mailed for a password reset and the new password, and returns them to
 * LoginActivity as "code" and "newPass" with the user's "name".
 */
public class ForgotPasswordActivity extends AppCompatActivity {

    private String name;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgot_password);

        Intent intent = getIntent();
        name = intent.getStringExtra("name");
        String destination = intent.getStringExtra("destination");
        Serializable deliveryMed = intent.getSerializableExtra("deliveryMed");
        TextView subtext = findViewById(R.id.textViewForgotPasswordSubtext);
        // The delivery line appears only when both extras are present; otherwise the layout's own
        // text stays. The medium can be any Serializable and is shown through its toString().
        if (destination != null && deliveryMed != null) {
            subtext.setText("A code to set a new password was sent to " + destination + " via " + deliveryMed);
        }

        Button setPassword = findViewById(R.id.forgot_password_button);
        setPassword.setOnClickListener(v -> submit());
    }

    private void submit() {
        String code = ((EditText) findViewById(R.id.editTextForgotPasswordCode)).getText().toString();
        String newPass = ((EditText) findViewById(R.id.editTextForgotPasswordPass)).getText().toString();
        TextView message = findViewById(R.id.textViewForgotPasswordMessage);
        // The checks stop at the first empty field, so only one message shows. Nothing is trimmed,
        // so a field of spaces passes. Leaving by Back returns the platform default,
        // RESULT_CANCELED with no data.
        if (code.isEmpty()) {
            message.setText("Verification code cannot be empty");
        } else if (newPass.isEmpty()) {
            message.setText("New password cannot be empty");
        } else {
            Intent result = new Intent();
            result.putExtra("newPass", newPass);
            result.putExtra("code", code);
            result.putExtra("name", name);
            setResult(Activity.RESULT_OK, result);
            finish();
        }
    }
}
