/*
 * Holds a parsed weather report whose nested classes mirror its nested objects. It exposes a few
 * values from the main block and from the first weather entry.
 */
package com.valsaRia.Device.DataGson;

import android.util.Log;

public class WeatherData {
    private OWsys sys;
    private String base;
    private OWmain main;
    private int cod;
    private OWwind wind;
    private OWrain rain;
    private long dt;
    private OWweather[] weather;
    private long id;
    private OWclouds clouds;
    private String name;
    private OWcoord coord;

    public static String TAG="SSS WeatherData";

    /**
     * Truncates the float toward zero, so 21.7 becomes 21 and -3.6 becomes -3. main must not be
     * null, because it is logged first.
     */
    public int getTemp(){
        Log.d(TAG, "getTemp: main = "+main.toString());
        return (int)main.getTemp();
    }
    /**
     * This getter and the next two read only the first weather entry. An empty array throws
     * ArrayIndexOutOfBoundsException, and a missing one throws NullPointerException.
     */
    public int getWeatherID(){
        return weather[0].getId();
    }

    public String getDescription(){
        return weather[0].getDescription();
    }

    public String getWeatherIcon(){ return weather[0].getIcon(); }

    public long getDt(){
        return  dt;
    }




    static class OWweather {
        int id;
        String main;
        String description;
        String icon;

        public int getId() {
            return id;
        }
        public String getDescription() {
            return description;
        }
        public String getIcon() {
            return icon;
        }
    }

    static class OWmain {
        float temp;
        int humidity;
        float pressure;
        float sea_level;
        float grnd_level;
        float temp_min;
        float temp_max;

        public float getTemp(){
            return temp;
        }


    }

    static class OWrain{
        int _3h;
    }

    static class OWsys{
        int type;
        int id;
        float message;
        String country;
        long sunrise;
        long sunset;


    }

    static class OWcoord{
        double lon;
        double lat;

    }

    static class OWwind{
        float speed;
        float deg;
    }

    static class OWclouds{
        int all;
    }
}
