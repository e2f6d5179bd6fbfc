/*
 * Runs registration and login requests against a remote server off the main thread, showing a
 * modal progress dialog while each runs. Each public method shows the dialog created in the
 * constructor, then starts an AsyncTask that posts the user's email and password to a server
 * script and parses the JSON reply. On the main thread, the task dismisses the dialog and hands
 * its result to the caller's callback.
 */
package com.Login;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.Network.HttpURLi;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ServerRequests {
    /**
     * 1000 * 15 milliseconds, i.e. 15 seconds.
     */
    public static final int CONNECTION_TIMEOUT = 1000 * 15;
    /**
     * Script names such as RegisterPost.php are appended directly to this value to form each
     * request URL.
     */
    public static final String SERVER_ADDRESS = com.ServerURLs.at("https://appserver.example/");
    public static String TAG = "login";

    ProgressDialog progressDialog;

    public ServerRequests(Context context) {
        progressDialog = new ProgressDialog(context);
        // Not cancelable, so the user cannot close the dialog while a request runs; only
        // onPostExecute dismisses it.
        progressDialog.setCancelable(false);
        progressDialog.setTitle("Processing");
        progressDialog.setMessage("Please wait...");
    }


    public void storeUserDataInBackground(User user, GetRegisterCallBack getRegisterCallBack) {
        progressDialog.show();
        new storeUserDataAsyncTask(user, getRegisterCallBack).execute();
    }

    public void fetchUserDataInBackground(User user, GetUserCallBack userCallBack) {
        progressDialog.show();
        Log.d(TAG, "fetchUserDataInBackground show the dialog");
        new fetchUserDataAsyncTask(user, userCallBack).execute();
    }


    /**
     * Yields the server's "error" string, or a local message when the reply is an empty JSON
     * object.
     */
    public class storeUserDataAsyncTask extends AsyncTask<Void, Void, String> {
        User user;
        GetRegisterCallBack callBack;
        String errmsg = null;
        public storeUserDataAsyncTask(User user, GetRegisterCallBack getRegisterCallBack) {
            this.user = user;
            this.callBack = getRegisterCallBack;
        }

        @Override
        protected String doInBackground(Void... params) {
            Log.d(TAG, "doInBackground:link:" + SERVER_ADDRESS + "RegisterPost.php");
            HttpURLi httPost = new HttpURLi();
            HashMap<String, String> encodedParams = new HashMap<String, String>();
            encodedParams.put("password", user.getPassword());
            encodedParams.put("useremail", user.getUserEmail());
            String jsonuser = httPost.performPostCall(SERVER_ADDRESS + "RegisterPost.php", encodedParams);
            Log.d(TAG, "doInBackground,jsonuser:" + jsonuser);
            try {
                JSONObject jsonObject = new JSONObject(jsonuser);
                Log.d(TAG, "doInBackground :in the middle...");
                // An empty object {} gives the fixed message; otherwise getString throws
                // JSONException if "error" is absent, leaving errmsg null.
                if(jsonObject.length() != 0) {
                    Log.d(TAG, "doInBackground " + jsonObject.toString());
                     errmsg = jsonObject.getString("error");
                    Log.d(TAG, "doInBackground " + errmsg);
                } else {
                    errmsg = "JSONOBj is null";
                }

            } catch (JSONException e) {
                e.printStackTrace();
                Log.d(TAG, "doInBackground :failed to decode the JSON obj why?");
            }
            finally {
                // Returning from finally discards any exception not caught above, so the callback
                // still fires, receiving null if errmsg was never set.
                return errmsg;
            }
        }

        @Override
        protected void onPostExecute(String errmsg) {
            super.onPostExecute(errmsg);
            // Dismissing before the callback means the callback can start another request and show
            // the dialog again.
            progressDialog.dismiss();
            callBack.done(errmsg);
        }
    }

    /**
     * Yields a User built from the login reply, or null when the reply is empty or unusable.
     */
    public class fetchUserDataAsyncTask extends AsyncTask<Void, Void, User> {
        User user;
        GetUserCallBack userCallBack;
        public fetchUserDataAsyncTask(User user, GetUserCallBack userCallBack) {
            this.user = user;
            this.userCallBack = userCallBack;
        }

        @Override
        protected User doInBackground(Void... params) {
            User returnuser = null;
            try {
                Log.d(TAG, "doInBackground:link:" + SERVER_ADDRESS + "LoginConfirmPost.php");
                HttpURLi httPost = new HttpURLi();
                HashMap<String, String> encodedParams = new HashMap<>();
                encodedParams.put("useremail", user.getUserEmail());
                encodedParams.put("password", user.getPassword());
                String jsonuser = httPost.performPostCall(SERVER_ADDRESS + "LoginConfirmPost.php", encodedParams);
                Log.d(TAG, "doInBackground,jsonuser:" + jsonuser);
                System.out.print(jsonuser);

                    // A non-JSON reply or a missing "userid" or "useremail" key throws, is caught
                    // below, and leaves returnuser null.
                    JSONObject jObject = new JSONObject(jsonuser);
                    if(jObject.length() != 0) {
                        int userid = jObject.getInt("userid");
                        String useremail = jObject.getString("useremail");
                        // The reply carries only the id and email, so the password is copied from
                        // the user that was sent.
                        returnuser = new User(userid, user.getPassword(), useremail);
                    }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return returnuser;
        }

        @Override
        protected void onPostExecute(User returnuser) {
            super.onPostExecute(returnuser);
            progressDialog.dismiss();
            // The callback receives null when login failed or the reply could not be read.
            userCallBack.done(returnuser);
        }
    }

}
