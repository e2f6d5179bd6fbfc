package com.valsaRia;

import android.app.Application;

import com.PreferenceHelper;

/**
 * The app's Application class (named in the manifest): sets up what the whole process shares
 * before the first screen starts.
 */
public class ValsaRiaApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        PreferenceHelper.init(this);
    }
}
