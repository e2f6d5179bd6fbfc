/*
 * Shared constants and a little global state for the app: intervals, intent extra keys, device
 * type names, model lists, battery thresholds and retry limits. Most values are compile-time
 * constants. MOBILE_INFO, TYPE_MODELS and NETWORK_AVAILABLE are mutable statics shared across the
 * process, and TYPE_MODELS is filled once when DEVICE_MODELS is first loaded.
 */
package com;

import java.util.HashMap;

public class CONFIG {

    public static final int CLOUD_SCAN_INTERVAL = 5000;

    /**
     * FLAME and FIREBUG both equal "Blind", so this array holds "Blind" twice alongside the
     * multi-channel, demo and thermostat names.
     */
    public static final String[] WIFIABLE_DEVICE_TYPES = new String[]{
            DEVICE_TYPES.FLAME,
            DEVICE_TYPES.FIREBUG,
            DEVICE_TYPES.BLIND_MC,
            DEVICE_TYPES.DEMO,
            DEVICE_TYPES.THERMOSTAT};


    public static final String LOG_LOGINTEST = "login";
    public static final int pop_lasting = 8000;


    public static abstract class INTERVALS {
        public static final long ANIAMTION_DURATION = 500L;
        public static final long INITIAL_SAFE = 1000L;
        public static final long WEATHER_VALID = 3600L;
        public static final long BLE_SCAN_PERIOD = 4000L;
        public static final long BLE_SCAN_PERIOD_ADD_DEVICE_PAGE = 20000L;
        public static final long BLE_SCAN_PERIOD_DEVICE_LIST_PAGE = 10000L;
        public static final long BLE_SCAN_INTERVAL = 1000L;
        public static final long BLIND_UPLIMIT_WHITE_TIME = 10000L;

        public static final long NSD_SCAN_INTERVAL = 2000L;
    }



    // Holds the mobile device's UUID and API version
    public static abstract class MOBILE_INFO {
        /**
         * Both fields keep their defaults until init is called, so readers must run after it.
         */
        public static String UUID = "";
        public static int API_VERSION;

        public static void init(String UUID_in, int API_in) {
            MOBILE_INFO.UUID = UUID_in;
            MOBILE_INFO.API_VERSION = API_in;
        }
    }

    // URLs that are used to connect to the server

    public static abstract class URLS {
        public static final String LOGIN_URL = "LoginConfirmPost.php";
        public static final String REGISTER_URL = "RegisterPost.php";
        public static final String TEST_URL = "Test.php";
    }

    // Attributes used in a login attempt
    public static abstract class LOGIN_ATTRIBUTES {
        public static final String KEY_userID = "userID";
        public static final String KEY_password = "password";
        public static final String KEY_useremail = "useremail";
        public static final String KEY_error = "error";
        public static final String ERROR_Duplicate ="Duplicate Emailaddress";
        public static final String ERROR_UnlinkDB = "Failed to connect to MySQL";
        public static final String ERROR_NoInsert = "Unable to INSERT User Record";
        public static final String ERROR_Registered = "Registered";
    }

    public static abstract class DEFAULT_VALS {
        public static final int DEFAULT_CHANNEL = 0;
    }

    // Model options for each device type
    public static abstract class DEVICE_MODELS {
        public static final String[] FLAME_MODELS = new String[]{"Fireplace","Firepit","Other"};
        public static final String[] FIREBUG_MODELS = new String[]{"Fireplace","Firepit","Other"};
        public static final String[] VALOR_MODELS =   new String[]{"Fireplace","Firepit","Other"};
        public static final String[] BLIND_MODELS = new String[]{"Fireplace","Firepit","Other"};

        /**
         * Keyed by device type string. FLAME, FIREBUG and BLIND are all "Blind", so those three
         * puts share one key, and the map ends up with four entries: Blind, Valor, Sky Smart and
         * Weather Smart.
         */
        public static HashMap<String, String[]> TYPE_MODELS = new HashMap<String, String[]>();

        static {
            TYPE_MODELS.put(DEVICE_TYPES.FLAME, FLAME_MODELS);
            TYPE_MODELS.put(DEVICE_TYPES.FIREBUG, FIREBUG_MODELS);
            TYPE_MODELS.put(DEVICE_TYPES.VALOR, VALOR_MODELS);
            TYPE_MODELS.put(DEVICE_TYPES.SKY_SMART, BLIND_MODELS);
            TYPE_MODELS.put(DEVICE_TYPES.BLIND, BLIND_MODELS);
            TYPE_MODELS.put(DEVICE_TYPES.WEATHER_SMART, BLIND_MODELS);
        }
    }


    /**
     * AppWidgetBleService reads WIDGET_ID, DEVICE_ID and TASK from its start intent; each key must
     * match the string the sender used.
     */
    public static abstract class INTENT_TYPES {
        public static final String WIDGET_ID = "Widget ID";
        public static final String DEVICE_ID = "device_id";
        public static final String DEVICE_TITLE = "device_name";
        public static final String TASK = "TASK NAME";

        public static final String ZONE = "Zone";
        public static final String RENAME = "Rename";
        public static final String DEVICE = "Device";
        public static final String BATTERY = "Battery";
        public static final String WEATHER = "Weather";
        public  static final int CODE_RESULT_OK = 121;
        public static final int CODE_RESULT_CANCEED = 11;
    }


    public static abstract class DEVICE_TYPES {
        /*Device Types*/
        public static final String UNKNOWN = "Unknown";
        public static final String SWITCH = "Switch";
        public static final String TOGGLE = "Toggle";
        public static final String TOGGLE_MOMENTARY = "Toggle Momentary";
        public static final String DEMO = "Demo";
        public static final String ECO_FIRE = "Eco Fire";
        public static final String LOGFIRE = "Log Fire";
        public static final String WEATHER = "Weather";
        public static final String WEATHER_SMART = "Weather Smart";
        public static final String SKY_SMART = "Sky Smart";
        public static final String THERMOSTAT = "Thermostat";
        public static final String THERMOSTST_WIFIONLY = "Thermostat_wifi_only";
        public static final String VALOR = "Valor";
        public static final String MERTIK = "Mertik";

        /**
         * These share the value "Blind" with BLIND, so the three names cannot be told apart when
         * compared as strings.
         */
        public static final String FLAME = "Blind"; //Blind
        public static final String FIREBUG = "Blind";
        public static final String SELECTED_BLIND_MC = "selected_blindMC";
        /*end*/

        public static final String BLIND = "Blind";
        public static final String HUB = "WiFi Hub";
        public static final String BLIND_MC = "Blind MultiChannel";
        public static final String SSN = "SSN";
        public static final String SSV = "SSV";
        /*end*/
    }

    public static abstract class DEVICE_STATE {
        public static final String ON = "On";
        public static final String OFF = "Off";
        /**
         * Same text as DEVICE_TYPES.UNKNOWN.
         */
        public static final String BLE_ADDRESS_UNKNOWN = "Unknown";
    }

    /**
     * Thresholds in descending order, with the last two only one apart.
     */
    public static abstract class BATT_LEVELS {
        public static final int FULL_100_BATT = 92;
        public static final int THREE_QUARTER_75_BATT = 85;
        public static final int HALF_50_BATT = 78;
        public static final int QUARTER_25_BATT = 77;
    }

    public static abstract class ATTEMPTS_LIMITS{
        /**
         * AppWidgetBleService retries a failed connection this many times before showing its
         * failure toast.
         */
        public static final int BLE_CONNECTTING_ATTEMPTS_LIMIT = 100;
        public static final int BLE_GET_GATTSERVICE_ATTEMPTS_LIMIT = 8;

    }

    /**
     * A mutable global that starts as false and that any code can change.
     */
    public static boolean NETWORK_AVAILABLE = false;



}
