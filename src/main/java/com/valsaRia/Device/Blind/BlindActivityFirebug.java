/*
 * Drives a screen for a fire-control device reached over Bluetooth or WiFi: the on and off buttons
 * send ON and OFF commands, and a flame image and video show the state. In Bluetooth mode,
 * onBleGattServiceDiscovered posts a timed sequence to one Handler: a STATUS query, a battery
 * query, then reads of the static reply string and of the blind's battery level to update the
 * flame and battery views. The mIsProcessing flag, set by onConnecting and cleared by onConnected,
 * makes the on, off, status and temperature methods send nothing while a previous task is pending.
 * In WiFi mode, commands are published through ioTHandler or posted with Volley instead. The
 * static setInsideTemp and realFireState let other code push sensor readings into the screen.
 */
package com.valsaRia.Device.Blind;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Typeface;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.Network.MyVolley;
import com.PreferenceHelper;
import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.valsaRia.Device.Device;
import com.valsaRia.R;
import com.valsaRia.Schedule.SchedulesActivity;
import com.valsaRia.Zone;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BlindActivityFirebug extends DeviceScreenActivity {
  private static final String STOP = "STOP";
  public static final String TESTING = "FIND2";

  /**
   * Holds the last fire-state reply; realFireState writes it and the 2-second check in
   * onBleGattServiceDiscovered reads it. Its initial value does not contain "OK+Get:000", so if no
   * reply has arrived by then, the check treats the fire as on.
   */
  private static String currentStateResponse = "empty?";

  LinearLayout batteryInfoLayout;
  ImageView battery_image;
  TextView battery_message;
  private static final String UP = "Up";
  private static final String DOWN = "DOWN";
  ProgressBar pbUpButton;
  Blind selected_blind;
  Zone zone;

  ImageButton tempUpButton;
  ImageButton tempDownButton;

  ImageButton upButton;
  ImageButton onButton;
  ImageButton offButton;
  ImageButton stopButton;

  ImageView flame;
  ImageView batteryButton;

  ImageButton settingButton;

  TextView outsideTemp;

  /**
   * Always stores the latest reading converted to Fahrenheit, whatever the display mode is; only
   * the text in insideTemp follows the Celsius/Fahrenheit preference.
   */
  static double insideSensorTemperature;
  /**
   * This is static so that the static setInsideTemp can reach it, which means onCreate must have
   * assigned it before any reading arrives.
   */
  static TextView insideTemp;

  private Context mContext = this;
  private List<Device> devicess = new ArrayList<>();

  @Override
  protected void onCreateHelper() {
    setContentView(R.layout.activity_blind_firebug);
  }


  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    Log.v(TESTING, "Called Firebug class");

    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    ((WifiManager) mContext.getSystemService(WIFI_SERVICE)).setWifiEnabled(true);

    ImageView screenLogo = findViewById(R.id.screenLogoId);
    tvTitle = findViewById(R.id.blind_title);
    outsideTemp = findViewById(R.id.outsideTemp);
    TextView outsideTempLabel = (TextView) findViewById(R.id.outsideTempLabel);
    TextView onLabel = (TextView) findViewById(R.id.onLabel);
    TextView settingLabel = (TextView) findViewById(R.id.settingLabel);
    insideTemp = findViewById(R.id.insideTemp);

    screenLogo.setAlpha(100);
    Typeface custom_font = Typeface.createFromAsset(mContext.getAssets(), "fonts/Roboto-Regular.ttf");

    tvTitle.setTypeface(custom_font);
    onLabel.setTypeface(custom_font);
    settingLabel.setTypeface(custom_font);
    outsideTemp.setTypeface(custom_font);
    settingLabel.setTypeface(custom_font);
    outsideTempLabel.setTypeface(custom_font);

    //set the device title
    tvTitle.setText(selected_dev.getDescription());

    tempUpButton = (ImageButton) findViewById(R.id.tempUpButton);
    tempDownButton = (ImageButton) findViewById(R.id.tempDownButton);

    onButton = (ImageButton) findViewById(R.id.bBlindUpButton);
    offButton = (ImageButton) findViewById(R.id.offButton);
    stopButton = (ImageButton) findViewById(R.id.bBlindStopButton);

    settingButton = (ImageButton) findViewById(R.id.settingButton);

    flame = (ImageView) findViewById(R.id.flame);
    batteryButton = (ImageView) findViewById(R.id.batteryButton);

    //initialize the blind
    selected_blind = new Blind(selected_dev.getDeviceID(), selected_dev);

    //get zone
    Intent intent = getIntent();
    // The launching Intent must carry a Zone under the "Zone" key, because zone.getZoneID() is
    // called on it directly.
    zone = (Zone) intent.getSerializableExtra("Zone");

    //get all devices in this zone
    deviceDB.open();
    Log.d("test", String.valueOf(zone.getZoneID()));
    // The database is opened and closed around this single query, so it is not left open.
    devicess = deviceDB.getAllDevicesByZone(zone.getZoneID());
    deviceDB.close();

    // WiFi mode clears the processing flag and hides the stop button. Bluetooth mode marks the
    // screen busy, and that flag stays set until onInsideTempTaskComplete clears it after the
    // services are discovered.
    if (TELE_MOD_CURNT == TELE_MOD_WIFI) {
      cloudUIModeInit();
    } else if (TELE_MOD_CURNT == TELE_MOD_BLUETOOTH) {
      onConnecting(pbUpButton);
    }

    roomTemperature = -404;


    batteryInfoLayout = findViewById(R.id.batteryInfoPageLayout);
    battery_image = findViewById(R.id.battery_image);
    battery_message = findViewById(R.id.batteryMessage);

    // The flame starts in the off view, and only the UI variant is used here so that no OFF
    // command goes to the device before its real state is known.
    turnOffFireFlameUI();
  }

  private final int DifferenceOfTemperature = 2;

  @Override
  public void onResume() {
    // The waiting screen shown below keeps the controls covered until onBleGattServiceDiscovered
    // hides it, so a screen in WiFi mode keeps it visible.
    super.onResume();

    WifiManager wifi =
        (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    if (wifi != null) wifi.setWifiEnabled(true);

    //till the user gives the command, the battery page be closed.
    batteryInfoLayout.setVisibility(View.GONE);

    //till the user gives the command, the waiting page be visible.
    waitingscreenLayout.setVisibility(View.VISIBLE);

    //load temperature mode
    if (PreferenceHelper.read("Is_Fahrenheit_Mode", true)) {
      // Fahrenheit is the default when the preference has never been written.
      rdbFah.setChecked(true);
    } else {
      rdbCel.setChecked(true);
    }

  }


  @Override
  public void onBackPressed() {
    Log.d(TAG, "onBackPressed: ");
    // Each press closes one overlay, checked in the order cloud, battery, settings, and the
    // activity is left only when none of them is visible.
    if (cloudPage.getVisibility() == View.VISIBLE) {
      cloudPage.setVisibility(View.GONE);
      return;
    }
    //close battery page
    if (batteryInfoLayout.getVisibility() == View.VISIBLE) {
      batteryInfoLayout.setVisibility(View.GONE);
      return;
    }
    // close setting page
    if (settingPage.getVisibility() == View.VISIBLE) {
      settingPage.setVisibility(View.GONE);
      return;
    }

    super.onBackPressed();
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);

    // Request code 1 is the one bGeoFenceButtonOnClick uses when it starts ThermoPopupActivity.
    if (requestCode == 1) {
      if (resultCode == Activity.RESULT_OK) {
        String s = data.getStringExtra("thermoStateBtnClickStatus");
        if (s != null) {
          // Only these four values change the stop button icon; any other string, or a missing
          // extra, leaves it as it is.
          if (s.equals("blue")) {
            stopButton.setImageResource(R.drawable.blue_thermo_icon);
          } else if (s.equals("orange")) {
            stopButton.setImageResource(R.drawable.orange_thermo_icon);
          } else if (s.equals("green")) {
            stopButton.setImageResource(R.drawable.green_thermo_icon);
          } else if (s.equals("red")) {
            stopButton.setImageResource(R.drawable.red_thermo_icon);
          }
        }
      }
    }
  }


  Handler insideTemperatureHandler = new Handler();
  Runnable runnable_insideT;
  /**
   * Every step of the post-discovery sequence is posted to this handler. Each delay counts from
   * discovery, not from the step before, so the steps run at 500, 1000, 2000 and 6000 ms.
   */
  Handler handler = new Handler();
  Handler handler2 = new Handler();

  private final int timeInterval = 3000;


  @Override
  public void onBleGattServiceDiscovered() {
    super.onBleGattServiceDiscovered();
    if (bleInstrDoer != null) {

      // Sends the inside-temperature request first; this is skipped when the screen is in WiFi
      // mode.
      connectingOperationBle("Task_InsideTempCheck");

      // Calling this directly runs onConnected, which clears mIsProcessing set by onConnecting in
      // onCreate. Without it, checkFireState at 500 ms would find the screen busy and send no
      // STATUS request.
      onInsideTempTaskComplete(85);

      waitingscreenLayout.setVisibility(View.GONE);
      getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);

      // this will check the on/off state of the fire
      handler.postDelayed(new Runnable() {
        @Override
        public void run() {
          // Sends STATUS only if the link is connected and no task is pending; the reply is
          // expected to reach realFireState before the check at 2000 ms.
          checkFireState();
        }
      }, 500);


      // this will send the appropriate UI animation after receiving the response
      handler.postDelayed(new Runnable() {
        @Override
        public void run() {
          // Any reply containing "OK+Get:000" counts as off, and everything else, including no
          // reply at all, counts as on. Only the UI variants are used, so showing the state sends
          // no command back.
          if (currentStateResponse.contains("OK+Get:000")) {
            Log.v("QQQ", "Fire state was off!");
            turnOffFireFlameUI();
          } else {
            Log.v("QQQ", "Fire state was on!");
            turnOnFireFlameUI();
          }
        }
      }, 2000);


      // battery check request
      handler.postDelayed(new Runnable() {
        @Override
        public void run() {
          // This request goes straight to connectingOperationBle and does not check mIsProcessing,
          // so it is sent even while the STATUS query is pending.
          connectingOperationBle("Task_BattCheck");
          Log.v("BBB", "Battery Checking request sent.");

        }
      }, 1000);

      // battery check
      handler.postDelayed(new Runnable() {
        @Override
        public void run() {
          Log.v("BBB", "The battery level is " + selected_blind.getBattery_level());
          // The threshold is strict: a level of 59 shows the low-battery image and the replacement
          // message, while 60 shows battery good.
          if (selected_blind.getBattery_level() < 60) {

            batteryButton.setImageResource(R.drawable.battery_low);
            battery_image.setImageResource(R.drawable.battery_low);
            battery_message.setText(battery_replacement_message);

          } else {
            batteryButton.setImageResource(R.drawable.battery_good);
            battery_image.setImageResource(R.drawable.battery_good);
            battery_message.setText("Battery health is good.");
          }
        }
      }, 6000);


      // The same hide-and-clear as above is repeated after the posts are queued, with the same
      // effect.
      waitingscreenLayout.setVisibility(View.GONE);
      getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
    } else {
      Log.e(TAG, "onBleGattServiceDiscovered : bleInstrDoer is null in activity of"
          + selected_blind.getName());
    }
  }

  @Override
  public void onBattTaskComplete(int batteryLevel) {
    // Only a level between 0 and 100 inclusive is written to the database; either way the
    // processing flag is cleared.
    if (batteryLevel >= 0 && batteryLevel <= 100) {
      deviceDB.open();
      deviceDB.updateDevice(selected_blind);
      deviceDB.close();
    }
    onConnected();
  }

  @Override
  public void onInsideTempTaskComplete(int temp) {
    onConnected();
  }

  @Override
  public void onActionCommandsTaskComplete(boolean isSucceed, String commandDescription) {
    // Both outcomes clear the processing flag so the buttons work again; a failure also shows the
    // Bluetooth warning.
    if (isSucceed) {
      onConnected();
    } else {
      onConnected();
      bleFailureWarning();
    }
  }


  public void bTimerButtonOnClick(View view) {
    Intent intent = new Intent(mContext, SchedulesActivity.class);
    intent.putExtra("Zone", zone);
    intent.putExtra("Device", new Device(selected_dev));
    // The service is unregistered before SchedulesActivity starts.
    unRegisterService();
    mContext.startActivity(intent);
  }

  public void bGeoFenceButtonOnClick(View view) {
    Intent i = new Intent(mContext, ThermoPopupActivity.class);
    // The result comes back in onActivityResult under request code 1.
    startActivityForResult(i, 1);
  }


  /**
   * Posts the blind command for the given direction. The alert is shown on success, after
   * processing is cleared; an error shows a toast.
   */
  public void connectingOperationInternet(final String direction) {
    // Marks the screen busy until the response or the error arrives, and both listeners call
    // onConnected.
    onConnecting(pbUpButton);
    final HashMap<String, String> postParas;

    // The Blind turns the direction into the POST form fields, which getParams returns as they
    // are.
    postParas = selected_blind.commandToPostParas(direction);

    Log.d(TAG, "getParams: " + postParas.toString());

    StringRequest stringRequest =
        new StringRequest(Request.Method.POST, Device.getServerDBUri().toString(),
            new Response.Listener<String>() {
              @Override
              public void onResponse(String response) {
                onConnected();
                // The alert appears only after a successful response; pressing its OK button runs
                // onBackPressed, which closes an open overlay or leaves the screen.
                internetCommandAlert(direction);
              }
            }, new Response.ErrorListener() {
          @Override
          public void onErrorResponse(VolleyError error) {
            if (error != null) {
              // A failed request shows a toast and never shows the alert.
              Toast.makeText(mContext, "Network Operation failed. Please check Internet " +
                  "connection", Toast.LENGTH_SHORT).show();
              Log.e(TAG, "onErrorResponse: " + error.getMessage());
            }
            Log.e(TAG, "onErrorResponse: volley: " + error.getMessage());
            onConnected();
          }
        }) {
          @Override
          protected Map<String, String> getParams() throws AuthFailureError {
            return postParas;
          }
        };
    MyVolley.getInstance(this).addToRequestQueue(stringRequest);
  }

  private void internetCommandAlert(String direction) {
    String message = "\"" + direction + "\" command sent to remote Via Wifi.";
    AlertDialog.Builder builder = new AlertDialog.Builder(this);

    builder.setTitle("Wifi command sent");
    builder.setMessage(message);
    builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int which) {
        BlindActivityFirebug.this.onBackPressed();
      }
    });
    builder.show();
  }

  /*
   * call this method to execute action
   *
   */
  @Override
  protected void connectingOperationBle(String actionCode) {
    // In WiFi mode every Bluetooth action code is dropped here, so the callers need no mode check
    // of their own.
    if (isOnWifiMode) {
      Log.d(TAG, "connectingOperationBle: wifi mode Ignore Ble Commands");
      return;
    }
    Log.v(TESTING,"connectingOperationBle , start do work FOR "+actionCode);
    // The blind runs the action asynchronously with the shared bleInstrDoer. The task-complete
    // overrides in this class each end by calling onConnected.
    selected_blind.deviceViewAsyncTask(mContext, bleInstrDoer, bleAsyncTaskCompleteListener,
        actionCode);
  }

  @Override
  public void startProcessingUI() {
    super.startProcessingUI();
  }


  @Override
  public void endProcessingUI() {
    super.endProcessingUI();
    // Ending the processing UI also clears mIsProcessing.
    onConnected();

  }

  @Override
  public void cloudUIModeInit() {
    onConnected();
    // The stop button is hidden in WiFi mode.
    stopButton.setVisibility(View.INVISIBLE);
  }

  private void onConnecting(ProgressBar pb) {
    // Only the flag is set; the on, off, status and temperature methods check it before they send
    // anything.
    mIsProcessing = true;
  }


  @Override
  protected void onConnected() {
    // Besides clearing the flag, this turns WiFi on again each time a task ends.
    mIsProcessing = false;

    ((WifiManager) mContext.getSystemService(WIFI_SERVICE)).setWifiEnabled(true);
  }



  public static void setInsideTemp(float temp) {
    // The input is in Celsius. For example, 22.3 becomes 72.14 °F.
    double temp_F = (temp) * 1.8 + 32;
    double temp_C = (temp);
    insideSensorTemperature = temp_F;
    Log.v("BLINDX", "Received temp from sensor:" + insideSensorTemperature);
    double displayTemp;
    if (PreferenceHelper.read("Is_Fahrenheit_Mode", true)) {
      displayTemp = temp_F;
    } else {
      displayTemp = temp_C;
    }
    // The value is rounded up before display: 72.14 °F shows as 73, and in Celsius mode 22.3 shows
    // as 23.
    insideTemp.setText(String.valueOf((int) Math.ceil(displayTemp)));
  }

  private int roomTemperature;

  private String battery_replacement_message = "Battery health is critical.\n A CR2450 coin cell " +
      "battery is required.";

  public static void realFireState(String position) {
    // Only the value is stored; the 2-second check in onBleGattServiceDiscovered reads it later
    // and updates the flame.
    currentStateResponse = position;
    Log.v("QQQ", "RECEIVED response:" + currentStateResponse + " vs OK+Get:000");
  }

  public void toastOnScreen(String message) {
    Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
  }

  public void onButtonOnClick(View view) {
    Log.v(TESTING,"on button click!");
    turnOnFireFlame();
  }

  public void offButtonOnClick(View view) {
    Log.v(TESTING, "offButtonOnClick: ");
    turnOffFireFlame();
  }


  @Override
  protected void onPause() {
    insideTemperatureHandler.removeCallbacks(runnable_insideT);
    super.onPause();
  }

  public void turnOffFireFlame() {
    // The command variants update the view and then send to the device. The UI-only variants below
    // change the view alone, so they are safe to use when mirroring a reported state.
    flame.setBackgroundResource(0);
    videoview.setVisibility(View.GONE);
    fireOffCommand();
  }

  public void turnOffFireFlameUI() {
    flame.setBackgroundResource(0);
    videoview.setVisibility(View.GONE);
  }

  public void turnOnFireFlame() {
    flame.setBackgroundResource(R.drawable.flame_center);
    videoview.start();
    videoview.setVisibility(View.VISIBLE);
    fireOnCommand();
  }

  public void turnOnFireFlameUI() {
    flame.setBackgroundResource(R.drawable.flame_center);
    videoview.start();
    videoview.setVisibility(View.VISIBLE);
  }

  public void fireOnCommand() {
    Log.v(TESTING, "FIRE!");
    if (TELE_MOD_CURNT == TELE_MOD_BLUETOOTH) {
      // In Bluetooth mode the command is silently dropped if the link is down or a task is
      // pending, even though the flame view has already changed.
      if (getmIsConnected() && !mIsProcessing) {
        onConnecting(pbUpButton);
        connectingOperationBle("ON");
      }
    } else if (isOnWifiMode) {
      // When the WiFi flag is set, the command goes through ioTHandler rather than the Volley
      // POST.
      ioTHandler.publish("ON");

    }
  }

  public void fireOffCommand() {
    Log.v(TESTING, "FIRE OFF!");
    if (TELE_MOD_CURNT == TELE_MOD_BLUETOOTH) {
      if (getmIsConnected() && !mIsProcessing) {
        onConnecting(pbUpButton);
        connectingOperationBle("OFF");
      }
    } else if (isOnWifiMode) {
      ioTHandler.publish("OFF");
    }
  }


  public void checkTemperature() {
    Log.v(TESTING,": checkTemperature " + (getmIsConnected() && !mIsProcessing));
    if (TELE_MOD_CURNT == TELE_MOD_BLUETOOTH) {
      if (getmIsConnected() && !mIsProcessing) {
        Log.v(TESTING,": CHECKING TEMP!");
        onConnecting(pbUpButton);
        connectingOperationBle("Task_InsideTempCheck");
      }
    } else if (TELE_MOD_CURNT == TELE_MOD_WIFI) {
      // In WiFi mode this posts the "Up" command through connectingOperationInternet, which shows
      // the command-sent alert on success.
      connectingOperationInternet(UP);
    }
  }

  public void checkFireState() {
    Log.v(TESTING,": checkFireState " + (getmIsConnected() && !mIsProcessing));
    if (TELE_MOD_CURNT == TELE_MOD_BLUETOOTH) {
      if (getmIsConnected() && !mIsProcessing) {
        Log.v(TESTING,": CHECKING STATE!");
        onConnecting(pbUpButton);
        connectingOperationBle("STATUS");
      }
    } else if (TELE_MOD_CURNT == TELE_MOD_WIFI) {
      // Same WiFi path as checkTemperature: it posts "Up" instead of querying the state.
      connectingOperationInternet(UP);
    }
  }

  public void batteryButtonOnClick(View view) {
    // The battery page is not shown in WiFi mode, because the battery level is only fetched over
    // Bluetooth.
    if (isOnWifiMode) {
      return;
    }
    batteryInfoLayout.setVisibility(View.VISIBLE);
  }

  public void cancelInBatteryInfoButtonOnClick(View view) {
    batteryInfoLayout.setVisibility(View.GONE);
  }
}
