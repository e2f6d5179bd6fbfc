package com.Network;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * The app's one Volley request queue, made on first use from the application context so that
 * it outlives the screens that send requests.
 */
public class MyVolley {
    private static MyVolley instance;
    private final RequestQueue requestQueue;

    private MyVolley(Context context) {
        // The application context keeps the queue from holding the first caller's activity.
        requestQueue = Volley.newRequestQueue(context.getApplicationContext());
    }

    /**
     * Synchronized, so two first callers cannot build two queues. The context of any later caller
     * is ignored.
     */
    public static synchronized MyVolley getInstance(Context context) {
        if (instance == null) {
            instance = new MyVolley(context);
        }
        return instance;
    }

    public <T> void addToRequestQueue(Request<T> request) {
        requestQueue.add(request);
    }
}
