/*
 * Builds JSON requests for a remote device-management service and sends them through one Volley
 * request queue per instance. The constructor finishes the create and delete endpoint URLs by
 * appending the signed-in identity provider's name. `deleteExistingDevice` and
 * `addNewDeviceToGoogleActions` only build a request body and hand it to
 * `sendToFillfulmentServer`. That method posts the body with an Authorization header and turns the
 * service's "result" field, or a network error, into a confirmation dialog on the stored context.
 * `requestWeather` is a plain GET whose listeners are supplied by the caller.
 */
package com.valsaRia;

import android.content.Context;
import android.util.Log;

import com.Login.AppHelper;
import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.valsaRia.Device.Blind.DialogHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RestApiClient {

    /**
     * Gives a tag such as "SSSS RestApiClient", so this class's log lines can be filtered by the
     * shared prefix.
     */
    private final String TAG = "SSSS " + this.getClass().getSimpleName();

    /**
     * These constants are matched against the "result" string of a POST response to choose which
     * confirmation dialog to show.
     */
    public static final String DEVICE_CREATATION_SUCCESSFUL = "Added";
    public static final String DEVICE_DELETION_SUCCESSFUL = "Deleted";

    public static final String TYPE_LIGHT = "Light";
    public static final String TYPE_SHADE = "Shade";

    private Context context;

    private RequestQueue queue;

    /**
     * Both endpoints end in an "idp=" query parameter whose value the constructor appends. They
     * are per-instance fields, so each new client appends the suffix exactly once.
     */
    private String endPointCreateDevices = com.ServerURLs.at("https://smarthome-backend.example/smarthome/create?idp=");
    private String endPointDeleteDevices = com.ServerURLs.at("https://smarthome-backend.example/smarthome/delete?idp=");


    public RestApiClient(Context context) {
        this.context = context;
        // The queue is built from the application context. The context passed in is kept in its
        // own field, because response callbacks use it to show dialogs.
        queue = Volley.newRequestQueue(context.getApplicationContext());

        // With a provider enum value named Cognito, the URL ends in "idp=cognito". The identity
        // provider must already be set before construction, because `toString` on a null provider
        // throws `NullPointerException` here.
        endPointCreateDevices += AppHelper.getIdentityProvider().toString().toLowerCase();
        endPointDeleteDevices += AppHelper.getIdentityProvider().toString().toLowerCase();
    }

    /**
     * Sends a GET with no body to whatever URL the caller gives. Parsing and error handling belong
     * entirely to the two listeners, which Volley calls on the main thread.
     */
    public void requestWeather(String url, Response.Listener<JSONObject> onSuccessListener, Response.ErrorListener onErrorListener) {
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET,
                url,
                null,
                onSuccessListener,
                onErrorListener);

        queue.add(request);
    }


    /**
     * The body carries only the user and device IDs, with `isMultiDevices` false. A "Deleted"
     * result later shows the removal dialog.
     */
    public void deleteExistingDevice(String userID, String deviceID) {

        JSONObject body = new JSONObject();

        try {
            body.put("userId", userID);
            body.put("deviceId", deviceID);
            body.put("isMultiDevices", false);

            Log.d(TAG, "sendingPostRequest: " + body.toString());


            sendToFillfulmentServer(body, endPointDeleteDevices);


        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Registers one device with the service. `hubID`, `macAddress` and `type` are sent only inside
     * `customData`, which the service gets back for that device.
     */
    public void addNewDeviceToGoogleActions(String userID, String hubID, String deviceName, String deviceID
            , String macAddress, String emailUsername, String type) {

        JSONObject body = new JSONObject();
        JSONObject data = new JSONObject();

        try {
            data.put("id", deviceID);
            // The top-level device type and the single `OnOff` trait are fixed here. The `type`
            // argument does not change them; it goes only into `customData.deviceType`.
            data.put("type", "action.devices.types.FIREPLACE");
            List<String> traitsList = new ArrayList<>();
            traitsList.add("action.devices.traits.OnOff");
            JSONArray traits = new JSONArray(traitsList);
            data.put("traits", traits);
            data.put("name", deviceName);
            data.put("willReportState", true);


            // New devices are always reported as switched off and online.
            JSONObject states = new JSONObject();
            states.put("on", false);
            states.put("online", true);
            data.put("states", states);

            JSONObject customData = new JSONObject();
            customData.put("hub", hubID);
            customData.put("deviceID", deviceID);
            customData.put("deviceType", type);
            // Every device added through this method is sent as channel 0 with `isMultiChannel`
            // false.
            customData.put("channel", 0);
            customData.put("isMultiChannel", false);
            customData.put("conMac", macAddress);
            data.put("customData", customData);



            body.put("userId", userID);
            body.put("email_username", emailUsername);
            body.put("data", data);
            body.put("isMultiDevices", false);
            Log.d(TAG, "sendingPostRequest: " + body.toString());


            sendToFillfulmentServer(body, endPointCreateDevices);


        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Posts a body to the given endpoint asynchronously and reports the outcome through dialogs on
     * `context`. Nothing is returned to the caller.
     */
    private void sendToFillfulmentServer(JSONObject body, String endPoint) {
        Log.d(TAG, "sendingPostRequest: " + body.toString());

        JsonObjectRequest postRequest = new JsonObjectRequest(Request.Method.POST, endPoint, body,
                new Response.Listener<JSONObject>()
                {
                    @Override
                    public void onResponse(JSONObject response) {
                        // response
                        Log.d(TAG, "--------------------------\n");
                        Log.d(TAG, "onResponse: " + response.toString());
                        String result = null;
                        try {
                            // If the response has no "result" key, `getString` throws a
                            // `JSONException`. It is caught below, so no dialog appears.
                            result = response.getString("result");
                            Log.d(TAG, "onResponse: result=" + result);

                            // "Added" and "Deleted" each show their own dialog. Any other result
                            // value is only logged.
                            if (result.equals(DEVICE_CREATATION_SUCCESSFUL))
                                DialogHandler.displayConfirmation(context, "Google Assistant Enabled","Please head to Google assistant setting page for account linking.");
                            else if (result.equals(DEVICE_DELETION_SUCCESSFUL))
                                DialogHandler.displayConfirmation(context, "Google Assistant Disabled","This device has been removed from Google Assistant.");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener()
                {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // error
                        Log.e(TAG, "######\nonErrorResponse: " + error.toString());
                        // Every Volley failure (timeout, no connection, or an HTTP error status)
                        // shows the error text together with a suggestion to sign in again.
                        DialogHandler.displayConfirmation(context, "Something went wrong", error.toString() + "\n\nPlease log out and then try again");
                    }
                }
        ) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String>  headers = new HashMap<String, String>();

                String accessToken = AppHelper.getAccessTokenString();
                AppHelper.SignInIdentityProvider idp = AppHelper.getIdentityProvider();

                // With the token "abc", a null or Cognito provider sends "Bearer abc". Any other
                // provider sends the bare "abc".
                if ( idp == null || idp == AppHelper.SignInIdentityProvider.Cognito)
                    headers.put("Authorization", "Bearer " + accessToken);
                else
                    headers.put("Authorization", accessToken);

                return headers;
            }
        };
        queue.add(postRequest);
    }
}
