package com.valsaRia;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import com.CONFIG;
import com.Login.LoginActivity;
import com.Network.MyVolley;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;

/**
 * Shows an animated logo, records device info, then opens LoginActivity after a delay.
 */
public class SplashScreenActivity extends Activity {
    private Context mContext=this;
    SimpleDraweeView logoView;
    int logoFlag=0;
    private final Handler handler = new Handler();
    private final Runnable moveScreen = this::moveScreen;
    private boolean loginStarted;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Fresco must be initialised before setContentView inflates the SimpleDraweeView in the
        // layout, or inflation fails.
        Fresco.initialize(mContext);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash_screen);
        // LoginActivity starts after 1000 ms. This activity is not finished, so Back returns to
        // it. Leaving it (or turning the phone) within that second cancels the start (onStop);
        // coming back starts the second again (onRestart).
        handler.postDelayed(moveScreen, 1000);

        logoView = (SimpleDraweeView) findViewById(R.id.splashScreenLogo);
        logoView.setImageURI(Uri.parse("res:/" + R.drawable.splash_logo));

        // The controller reloads the same URI with setAutoPlayAnimations so an animated logo
        // plays; a plain setImageURI would not start it.
        DraweeController logoController = Fresco.newDraweeControllerBuilder()
                .setUri(Uri.parse("res:/" + R.drawable.splash_logo))
                .setAutoPlayAnimations(true)
                .build();
        logoView.setController(logoController);

        // Called for its side effect of creating the shared instance early; the returned value is
        // not used.
        MyVolley.getInstance(getApplicationContext());
        String uuid = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        int sdkVer = Build.VERSION.SDK_INT;
        Log.e("Initial ", "onCreate: uuid: "+uuid );
        // ANDROID_ID and the SDK level are stored in CONFIG.MOBILE_INFO before any later screen
        // needs them.
        CONFIG.MOBILE_INFO.init(uuid, sdkVer);
    }

    @Override
    protected void onStop() {
        super.onStop();
        handler.removeCallbacks(moveScreen);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (!loginStarted) handler.postDelayed(moveScreen, 1000);
    }

    public void moveScreen(){
        loginStarted = true;
        Intent i = new Intent(SplashScreenActivity.this, LoginActivity.class);
        startActivity(i);
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.splash_screen, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
