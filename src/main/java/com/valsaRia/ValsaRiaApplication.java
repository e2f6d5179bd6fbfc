package com.valsaRia;

import android.app.Application;
import android.util.Log;

import com.PreferenceHelper;
import com.amplifyframework.AmplifyException;
import com.amplifyframework.auth.cognito.AWSCognitoAuthPlugin;
import com.amplifyframework.core.Amplify;

/**
 * The app's Application class (named in the manifest): sets up what the whole process shares
 * before the first screen starts.
 */
public class ValsaRiaApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        PreferenceHelper.init(this);
        // Sign-in: Amplify with the Cognito auth plugin, from res/raw/amplifyconfiguration.json.
        try {
            // The plugin must be added before configure. Amplify refuses plugins once it is
            // configured.
            Amplify.addPlugin(new AWSCognitoAuthPlugin());
            Amplify.configure(getApplicationContext());
        } catch (AmplifyException e) {
            // A failure is only logged, and the app goes on starting.
            Log.e("ValsaRiaApplication", "Could not initialize Amplify", e);
        }
    }
}
