// Stand-in for the Facebook SDK's LoginButton: a button that opens the Facebook login screen
// (request code 64206) and routes its reply, through the CallbackManager, to the registered
// callback.
package com.facebook.login.widget;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.util.AttributeSet;
import android.widget.Button;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.util.ArrayList;
import java.util.List;

public class LoginButton extends Button {
    private final List<String> readPermissions = new ArrayList<>();

    public LoginButton(Context context) {
        this(context, null);
    }

    public LoginButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (getText() == null || getText().length() == 0) setText("Continue with Facebook");
        // Once an access token exists, the SDK's button turns into a log-out button. This stub's
        // button always starts a login when clicked.
        setOnClickListener(v -> {
            Context c = getContext();
            while (c instanceof ContextWrapper && !(c instanceof Activity)) c = ((ContextWrapper) c).getBaseContext();
            Intent login = new Intent("com.facebook.LOGIN");
            login.putStringArrayListExtra("permissions", new ArrayList<>(readPermissions));
            ((Activity) c).startActivityForResult(login, LoginManager.LOGIN_REQUEST_CODE);
        });
    }

    public void setReadPermissions(List<String> permissions) {
        readPermissions.clear();
        readPermissions.addAll(permissions);
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        ((LoginManager.CallbackManagerImpl) callbackManager).callback = callback;
    }
}
