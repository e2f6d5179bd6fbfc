/*
 * Runs one blocking request per call on a new HttpURLConnection and returns the reply body as
 * text. Connecting and waiting for data are each limited to 15 seconds. Any exception, and any
 * status other than 200, gives "", so "" stands for failure and for an empty body alike.
 */
package com.Network;

import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Blocking HTTP calls for background tasks: a form POST and a GET, each returning the reply body
 * as text, or "" when the call fails or the server answers with an error status.
 */
public class HttpURLi {
    private static final String TAG = "HttpURLi";
    private static final int TIMEOUT_MS = 15000;

    public String performPostCall(String requestURL, HashMap<String, String> postDataParams) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(requestURL).openConnection();
            conn.setReadTimeout(TIMEOUT_MS);
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setRequestMethod("POST");
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            byte[] body = formEncode(postDataParams).getBytes(StandardCharsets.UTF_8);
            try (OutputStream os = conn.getOutputStream()) {
                // The whole body is written before the status is read; closing the stream ends the
                // request body.
                os.write(body);
            }
            return readReply(conn);
        } catch (Exception e) {
            Log.e(TAG, "performPostCall " + requestURL + ": " + e);
            return "";
        } finally {
            // Disconnecting in finally releases the connection on every path, including the early
            // "" return.
            if (conn != null) conn.disconnect();
        }
    }

    public String performGetCall(String requestURL) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(requestURL).openConnection();
            conn.setReadTimeout(TIMEOUT_MS);
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setRequestMethod("GET");
            return readReply(conn);
        } catch (Exception e) {
            Log.e(TAG, "performGetCall " + requestURL + ": " + e);
            return "";
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    private static String readReply(HttpURLConnection conn) throws Exception {
        int code = conn.getResponseCode();
        // Only 200 counts as success; 201 or 204 also give "" and are logged.
        if (code != HttpURLConnection.HTTP_OK) {
            Log.e(TAG, "HTTP " + code + " from " + conn.getURL());
            return "";
        }
        StringBuilder sb = new StringBuilder();
        try (InputStream in = conn.getInputStream();
             BufferedReader br = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            String line;
            while ((line = br.readLine()) != null) {
                // Lines are joined with '\n' and their terminators dropped, so "a\r\nb\n" comes
                // back as "a\nb".
                if (sb.length() > 0) sb.append('\n');
                sb.append(line);
            }
        }
        return sb.toString();
    }

    private static String formEncode(HashMap<String, String> params) throws Exception {
        StringBuilder sb = new StringBuilder();
        // Pairs come in HashMap order, which need not match insertion order. A null value is sent
        // as an empty one. For example, {name: "a b"} encodes to "name=a+b".
        for (Map.Entry<String, String> e : params.entrySet()) {
            if (sb.length() > 0) sb.append('&');
            sb.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
              .append(URLEncoder.encode(e.getValue() == null ? "" : e.getValue(), "UTF-8"));
        }
        return sb.toString();
    }
}
