package com.valsaRia.Device.WeatherHideTests;

import android.content.Context;
import android.net.Uri;

import com.ServerURLs;
import com.Network.MyVolley;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.gson.Gson;
import com.torvoto.db.DeviceDB;
import com.valsaRia.Device.DataGson.WeatherData;
import com.valsaRia.Device.Device;
import com.valsaRia.R;
import com.valsaRia.Zone;

import org.json.JSONObject;

/**
 * The weather of a zone, kept as a pseudo-device of type "Weather" in the devices table (every
 * new zone gets one). Its row holds the last current-weather report for the zone's position:
 * state = temperature in whole °C, channel = weather condition id, description = condition text
 * ("Unavailable" when the last fetch failed), password = condition icon code, last access = time
 * of the report.
 */
public class Weather extends Device {

    public static final String UNAVAILABLE = "Unavailable";

    /** The weather host's current-weather service (OpenWeatherMap's form of request and reply). */
    private static final String WEATHER_URL = "https://weather.example/data/2.5/weather";

    public Weather(Device device) {
        super(device);
    }

    /** Asks the weather host for the current weather at the zone's location (a place name). */
    public void updateWeather(Context context, Zone zone, Response.Listener<JSONObject> onSuccess,
                              Response.ErrorListener onError) {
        // The place name is encoded so spaces and commas can't break the query. units=metric makes
        // the reply's temperature °C, which is what state holds.
        String url = ServerURLs.at(WEATHER_URL + "?q=" + Uri.encode(zone.getLocation()) + "&units=metric");
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, null, onSuccess, onError);
        MyVolley.getInstance(context).addToRequestQueue(request);
    }

    /** Keeps a current-weather reply (JSON text) in this device and its row. */
    public void saveWeather(Context context, String weatherJson) {
        WeatherData data = new Gson().fromJson(weatherJson, WeatherData.class);
        // The temperature goes into state, and getWeatherFahrenheit parses it back with
        // Integer.parseInt.
        setState(String.valueOf(data.getTemp()));
        setChannel(data.getWeatherID());
        setDescription(data.getDescription());
        setPassword(data.getWeatherIcon());
        // The report time comes in seconds. The 1000L makes the product a long, so the
        // milliseconds can't overflow int.
        setLast_accessed(data.getDt() * 1000L);
        save(context);
    }

    /** Marks the weather as unavailable; the last temperature known is kept. */
    public void saveUnavailableInfo(Context context) {
        setDescription(UNAVAILABLE);
        // With no report, the time of the failed fetch is stored instead.
        setLast_accessed(System.currentTimeMillis());
        save(context);
    }

    private void save(Context context) {
        DeviceDB deviceDB = new DeviceDB(context);
        deviceDB.open();
        deviceDB.updateDeviceWeather(this);
        deviceDB.close();
    }

    /** The temperature in °C, e.g. "21°". */
    public String getWeatherDegree() {
        return getState() + "°";
    }

    /** The temperature in °F, e.g. "70°" for 21 °C. */
    public String getWeatherFahrenheit() {
        // The integer multiply runs first, then a double divide: 21 * 9 = 189, 189 / 5.0 = 37.8, +
        // 32 = 69.8, which rounds to 70.
        return Math.round(Integer.parseInt(getState()) * 9 / 5.0 + 32) + "°";
    }

    /**
     * The icon of the current condition (clear, clouds, or rain/snow/storm) in the given colour,
     * "blue", "red" or "white" (any other colour gives white).
     */
    public int getWeatherImageId(String colour) {
        int condition = getChannel();
        // Condition 800 is clear. 200 to 699 are storm, drizzle, rain and snow, and every other id
        // (700s, 801 and up) shows clouds.
        boolean clear = condition == 800;
        boolean precipitation = condition >= 200 && condition < 700;
        // A switch on a String throws for a null colour.
        switch (colour) {
            case "blue":
                return clear ? R.drawable.weather_clear_blue : precipitation ? R.drawable.weather_rain_blue : R.drawable.weather_clouds_blue;
            case "red":
                return clear ? R.drawable.weather_clear_red : precipitation ? R.drawable.weather_rain_red : R.drawable.weather_clouds_red;
            default:
                return clear ? R.drawable.weather_clear_white : precipitation ? R.drawable.weather_rain_white : R.drawable.weather_clouds_white;
        }
    }
}
