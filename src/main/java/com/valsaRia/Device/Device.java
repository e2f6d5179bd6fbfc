/*
 * Defines the base model that every device kind in the app shares. It holds identity, connection,
 * channel and battery fields, and static regex tables that map an advertised device name to a type
 * string, a JSON remote type, a battery description and a model series. toChildrenType turns a
 * plain Device into the subclass chosen by its model and type. showInAdapter keeps the list row
 * view so the spinner and animation methods can reach it later. The async entry points store a
 * context, BLE helper and listener that the battery steps and batteryCheck need, and
 * reserializable drops them again before serialization.
 */
package com.valsaRia.Device;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.CONFIG;
import com.valsaRia.Device.BleAsyncInterface.BleAsyncTaskCompleteListener;
import com.valsaRia.Device.BleAsyncInterface.BleTaskStepCompleteListener;
import com.valsaRia.Device.Blind.Blind;
import com.valsaRia.Device.Blind.BlindECF;
import com.valsaRia.Device.Blind.BlindMKT;
import com.valsaRia.Device.Blind.BlindMultiChannel;
import com.valsaRia.Device.Blind.BlindSKB;
import com.valsaRia.Device.Blind.BlindSSN;
import com.valsaRia.Device.Blind.BlindSSV;
import com.valsaRia.Device.Blind.BlindValor;
import com.valsaRia.Device.Blind.BlindWB2;
import com.valsaRia.Device.NsdAsyncInterface.NsdAsyncInterface;
import com.valsaRia.Device.Thermostat.Thermostat;
import com.valsaRia.Device.WeatherHideTests.Weather;
import com.valsaRia.Kotlin.TapNGoActivity;
import com.valsaRia.R;
import com.valsaRia.Zone;
import com.valsaRia.ZoneContentsActivity;
import com.torvoto.ViewHelper.CustomFontsLoader;
import com.torvoto.commands.BleCommand;
import com.torvoto.commands.BleInstrDoer;
import com.torvoto.commands.BleInstructions;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

/**
 * <h3>Device</h3>
 * <ol>
 * <li>
 *     Device is the parent class of all the devices in this app; subclasses provide the device specific behaviour.</li>
 * </ol>
 */
public class Device implements Serializable, DeviceInterface, BleTaskStepCompleteListener {

    /**
     * Context for the toast and the low-battery dialog. It is set by onGridClickAsynctask and both
     * deviceViewAsyncTask overloads and cleared by reserializable, so bleBattCheckSteps and
     * batteryCheck need one of those calls first.
     */
    public Context mContext;

    // Used by devices that use NSD
    public NsdAsyncInterface nsdAsyncInterface;
    /**
     * Host address handed to the NSD overload of deviceViewAsyncTask. reserializable leaves it
     * set, unlike the NSD interface beside it.
     */
    public String nsdServiceHostAddress;

    private static final String TAG = "Device";

    public static final String TASK_IDX_EMPTY_FOR_SCHEDULE = "";
    /**
     * Task tag that bleBattCheckSteps passes to bleCommandListApplyStep along with the battery
     * query.
     */
    public static final String TASK_IDX_BATTCHECK = "Task_BattCheck";
    public static final String TASK_ZONECONTENTS_CLICK ="Task_ZoneCont_Click";


    /**
     * Declared as a HashMap but built as a LinkedHashMap, so decideTypeByName walks the patterns
     * in the order they are put below. That order decides which of several overlapping patterns
     * wins.
     */
    private static HashMap<String, String> attributes = new LinkedHashMap<>();
    /**
     * A plain HashMap, so iteration order is unspecified. The result still does not depend on
     * order, because the keyed patterns are disjoint: each BEC key fixes a different fifth letter,
     * BND, HUB and WB2 are separate prefixes, and "generic" matches only that literal name.
     */
    private static HashMap<String, String> nameToTypeinJson;
    /**
     * A LinkedHashMap, so the narrower "BEC-[UT].*" is tried before the catch-all "BEC-.*". The
     * "default" entry supplies the value returned when no pattern matches.
     */
    private static HashMap<String, String> nameToBatteryType;
    /**
     * Static, so one indoor temperature is shared by every Device: setInside_Temperature on any
     * instance changes what all instances return.
     */
    public static float inside_temp;



    static  {
        // Keys are Java regexes tested with String.matches, so each must match the whole
        // advertised name. Values are the type strings that toChildrenType switches on. Example:
        // "HZN-Z01" reaches "HZN-Z(.*)" before "HZN-(.*)" and gives "Toggle Momentary", while
        // "HZN-101" gives "Toggle".
        attributes.put("H&G-(\\d.*)", "Log Fire");
        attributes.put("BEC-([DEFU].*)", "Blind MultiChannel");
        attributes.put("BND-[M].*", "Blind MultiChannel");
        attributes.put("HUB-.*", "WiFi Hub");
        attributes.put("BEC-[T].*", "Blind");
        // Catch-all for BEC names not taken above. "BEC-B2" misses the D/E/F/U, M and T patterns
        // and ends here as "Blind".
        attributes.put("BEC-(.*)", "Blind");
        attributes.put("BND-[S].*", "Blind");
        attributes.put("BND-[A].*", "Blind");
        attributes.put("HZN-Z(.*)", "Toggle Momentary");
        attributes.put("HZN-(.*)", "Toggle");
        attributes.put("TST-(.*)", "Thermostat");
        attributes.put("IGTST(.*)", "Thermostat");
        attributes.put("iGloo SMT-.*", "Thermostat_wifi_only");
        attributes.put("Demo(.*)", "Demo");
        attributes.put("GIG-(\\d*)", "Switch");


        attributes.put("WB2-[I].*", "Blind");
        attributes.put("FBM-.*", "Blind");      //  FireBug
        attributes.put("S44-.*", "Blind");      //  Star Track
        attributes.put("S23-.*", "Blind");      //  Star Track
        attributes.put("B44-.*", "Blind");      //  Star Track
        attributes.put("S42-.*", "Blind");      //  Star Track
        attributes.put("MRT-.*", "Valor");      //  Valor
        attributes.put("SKB-.*", "Sky Smart");      //  Sky Smart
        attributes.put("SSN-.*", "SSN");      //  Sky Smart New
        attributes.put("WB2-.*", "Weather Smart");

        // toChildrenType has no case for "Mertik" or "Switch", so these devices stay base Device
        // objects unless their model is "Mertik Series".
        attributes.put("MKT-.*", "Mertik");

        attributes.put("ECF-.*", "Eco Fire");

        attributes.put("SSV-.*", "SSV");

        nameToTypeinJson = new HashMap<>();

        nameToTypeinJson.put("BEC-A.*","Somfy1Channel");
        nameToTypeinJson.put("BEC-T.*", "Tube1Channel");
        nameToTypeinJson.put("BEC-B.*", "Becker2Channel");
        nameToTypeinJson.put("BEC-C.*", "Becker3Channel");
        nameToTypeinJson.put("BEC-D.*", "Somfy4Channel");
        nameToTypeinJson.put("BEC-U.*", "Viva4Channel");
        nameToTypeinJson.put("BEC-E.*", "Becker5Channel");
        nameToTypeinJson.put("BEC-F.*", "Becker6Channel");
        nameToTypeinJson.put("BEC-M.*", "Matura1Channel");
        nameToTypeinJson.put("BND-.*", "SpettMann");
        nameToTypeinJson.put("HUB-.*", "HUB");

        nameToTypeinJson.put("WB2-.*", "valsaRia");

        // The "generic" key exists so decideJsonTypeByName can read the fallback value. As a regex
        // it matches only the literal name "generic".
        nameToTypeinJson.put("generic","GenericRemote");


        nameToBatteryType = new LinkedHashMap<>();
        // Order example: "BEC-U7" matches this line first and gets the CR 2032 text, while
        // "BEC-A7" falls through to "BEC-.*" and gets CR 2430.
        nameToBatteryType.put("BEC-[UT].*", "A CR 2032 COIN CELL BATTERY");
        nameToBatteryType.put("BEC-[ED].*", "A CR 2430 COIN CELL BATTERY");
        nameToBatteryType.put("BEC-.*", "A CR 2430 COIN CELL BATTERY");
        nameToBatteryType.put("BND-.*","A CR 2430 COIN CELL BATTERY");

        nameToBatteryType.put("H&G-.*","3 x AAA BATTERIES");
        nameToBatteryType.put("default", "NEW BATTERIES");
    }

    /**
     * -1 marks an ID not yet assigned. The four-argument constructor leaves both IDs at -1, and
     * the copy constructor copies whatever the source holds.
     */
    private int zoneID = -1, deviceID = -1;
    /**
     * state starts as "Off". switchState toggles it, and showInAdapter colours a demo
     * multi-channel row magenta for any value other than "Off".
     */
    private String name, type, state = "Off", deviceAddress, password, description, model;
    private String deviceMake;
    private boolean isConnected;
    /**
     * Used as a 0/1 flag. The four-argument constructor sets 0, and showInAdapter shows the Wi-Fi
     * icon only when it equals 1 and neither the BLE nor the cloud branch applies.
     */
    private int isCloudInternetConnected;
    /**
     * Stored as text, with "Off" set by the four-argument constructor. It is separate from
     * isCloudConnected(), which returns false in this class.
     */
    private String isCloudConnected;
    /**
     * BLE connection slot. -1, set by the four-argument constructor, means no slot.
     */
    private int indexBLEConnection;

    /**
     * Receives task results: onActionCommandsTaskComplete on a failed step and onBattTaskComplete
     * from batteryCheck. It must be set through an async entry point before either path runs.
     */
    public BleAsyncTaskCompleteListener bleAsyncTaskCompleteListener;
    public BleInstrDoer bleInstrDoer;
    /**
     * Defaults to this device. The field initializer runs for every constructor, so a copy made by
     * the copy constructor points at itself, not at its source.
     */
    public BleTaskStepCompleteListener bleTaskStepCompleteListener = this;
    /**
     * Filled from the name by decideBattTypeByName in both constructors. setName does not refresh
     * it, so a renamed device keeps the battery text of its first name.
     */
    private String replaceBatteryType="";
    private long last_accessed;

    //Multi-Channel
    private int channel;
    private String dealer;
    private String channel1_name;
    private int isChannel1;
    private String channel2_name;
    private int isChannel2;
    private String channel3_name;
    private int isChannel3;
    private String channel4_name;
    private int isChannel4;
    private String channel5_name;
    private int isChannel5;
    /**
     * Percentage from the last battery check. It is 0 until set, which showInAdapter draws as the
     * lowest battery icon.
     */
    private int battery_level;

    public int rssi = -999; // -999 when unknown
    /**
     * Row view kept by showInAdapter. It is null before that call and after reserializable, so the
     * spinner methods test it first.
     */
    private View adapterView;

    private boolean is_Alexa_enabled;



    /**
     * Regex for Wi-Fi device IDs. It is wider than the "iGloo SMT-.*" key in attributes.
     */
    public static String WIFI_DEVICE_ID_PATTERN =  "iGloo.*";

    /**
     * Device types without Bluetooth support
     */
    public static HashSet<String> NoBluetoohSupDev = new HashSet<>();

    static {
        // Entries are type strings, such as the "Thermostat_wifi_only" and "Demo" values in
        // attributes, not name patterns.
        NoBluetoohSupDev.add("Weather");
        NoBluetoohSupDev.add("Thermostat_wifi_only");
        NoBluetoohSupDev.add("Demo");
        NoBluetoohSupDev.add("Unknown");
    }

    /**
     * Regexes for names of devices reached over NSD. isDeviceUsingNSD tests them in list order,
     * and "set_me_up" matches only that exact name.
     */
    public static ArrayList<String> NSD_SERVICE_NAME_PATTERNS = new ArrayList<>();

    static {
        NSD_SERVICE_NAME_PATTERNS.add("IGTST(.*)");
        NSD_SERVICE_NAME_PATTERNS.add("TSW-(.*)");
        NSD_SERVICE_NAME_PATTERNS.add("set_me_up");
    }

    /**
     * Model names by device name pattern
     */

    public static HashMap<String, String> modelNameMap = new HashMap<>();

    static {
        // Keys come from TapNGoActivity and serve as regexes in getModelName. Several keys share
        // one series name, which getModelList collapses.
        modelNameMap.put(TapNGoActivity.Companion.getSSN_FORMAT(), "Sky Smart Series");
        modelNameMap.put(TapNGoActivity.Companion.getSSV_FORMAT(), "Sky Smart Series");
        modelNameMap.put(TapNGoActivity.Companion.getSKB_FORMAT(), "Sky Smart Series");

        modelNameMap.put(TapNGoActivity.Companion.getECF_FORMAT(), "Eco Fire Series");

        modelNameMap.put(TapNGoActivity.Companion.getMRT_FORMAT(), "Mertik Series");

        modelNameMap.put(TapNGoActivity.Companion.getWEATHER_SMART_FORMAT(), "Weather Smart Series");

        modelNameMap.put(TapNGoActivity.Companion.getFBM_FORMAT(), "Firebug Series");
        modelNameMap.put(TapNGoActivity.Companion.getB44_FORMAT(), "B44 Series");

        modelNameMap.put(TapNGoActivity.Companion.getS44_FORMAT(), "S44 Series");
        modelNameMap.put(TapNGoActivity.Companion.getS42_FORMAT(), "S42 Series");
        modelNameMap.put(TapNGoActivity.Companion.getS23_FORMAT(), "S23 Series");
        modelNameMap.put(TapNGoActivity.Companion.getMERTIK_FORMAT(), "Mertik Series");
    }

    /**
     * The copy keeps identity, channels, cloud setting and battery level. rssi resets to -999 and
     * adapterView stays null. The battery type is recomputed
     * from the name rather than copied.
     */
    public Device(Device device) {
        zoneID = device.getZoneID();
        deviceID = device.getDeviceID();
        deviceAddress = device.getDeviceAddress();
        deviceMake = device.getDeviceMake();
        name = device.getName();
        type = device.getType();
        this.description = device.getDescription();
        model = device.getModel();
        state = device.getState();
        last_accessed = device.getLast_accessed();
        password = device.getPassword();

        // Connection and cloud flags are copied as they stand. The context, listeners, BLE helper
        // and NSD fields are not copied, so the copy needs a fresh async entry call before it runs
        // any task.
        isConnected = device.isConnected();
        isCloudInternetConnected = device.isCloudInternetConnected();
        isCloudConnected = device.getIsCloudConnected();
        indexBLEConnection = device.getIndexBLEConnection();

        channel = device.getChannel();

        description = device.getDescription();
        dealer = device.getDealer();

        channel1_name = device.getChannel1_name();
        isChannel1 = device.getIsChannel1();
        channel2_name = device.getChannel2_name();
        isChannel2 = device.getIsChannel2();
        channel3_name = device.getChannel3_name();
        isChannel3 = device.getIsChannel3();
        channel4_name = device.getChannel4_name();
        isChannel4 = device.getIsChannel4();
        channel5_name = device.getChannel5_name();
        isChannel5 = device.getIsChannel5();

        is_Alexa_enabled = device.isIs_Alexa_enabled();
        battery_level = device.getBattery_level();

        // Recomputed from the copied name, which therefore must not be null because matches is
        // called on it.
        replaceBatteryType = decideBattTypeByName(name);
    }

    /**
     * Builds an unsaved device: both IDs stay -1, state is "Off", there is no BLE slot and cloud
     * is off. name must be non-null because the battery text is derived from it.
     */
    public Device(String deviceMake, String name, String type, String model) {
        this.type = type;
        this.deviceMake = deviceMake;
        this.name = name;
        this.model = model;

        isConnected = false;
        isCloudInternetConnected = 0;
        indexBLEConnection = -1;
        isCloudConnected = "Off";
        replaceBatteryType = decideBattTypeByName(name);
    }


    /**
     * Maps an advertised name to a type string through the attributes table. Example: "BEC-T3"
     * misses "BEC-([DEFU].*)", "BND-[M].*" and "HUB-.*", then matches "BEC-[T].*" and returns
     * "Blind".
     */
    public static String decideTypeByName(String _name) {
        //WB2 may get confused by 'generic naming' so put this exception here
        if(_name.matches("WB2-[I].*")) {
            return attributes.get("WB2-[I].*");
        }

        // Several patterns overlap, for example "BEC-[T].*" and "BEC-(.*)", or "HZN-Z(.*)" and
        // "HZN-(.*)". The first key in insertion order wins, so the narrower pattern is put first.
        for (String type_reg : attributes.keySet()) {
           if (_name.matches(type_reg)) {
               Log.d("SSS ", "decideTypeByName matches with " + type_reg);
               return attributes.get(type_reg);
           }
        }
        // attributes has no "Unknown" key, so a name that matches no pattern yields null here.
        return attributes.get("Unknown");
    }

    /**
     * Picks the remote type written to JSON for a name. A BEC name whose fifth letter has no key,
     * such as "BEC-X1", falls back to "Becker1Channel", and any other unmatched name gets
     * "GenericRemote".
     */
    public static String decideJsonTypeByName(String _name) {
        Log.e(TAG, "decideJsonTypeByName: name: "+ _name);
        for(String type_reg: nameToTypeinJson.keySet()) {
            Log.e(TAG, "decideJsonTypeByName: type_reg: "+ type_reg);
            if(_name.matches(type_reg)) {
                Log.e(TAG, "decideJsonTypeByName: chosen type: "+ type_reg );
                return nameToTypeinJson.get(type_reg);
            }
        }
        if(_name.matches("BEC-.*")) {
            return "Becker1Channel";
        }else if(_name.matches("BND-.*")) {
            return "SpettMann";
        }
        Log.d(TAG, "decideTypeByName : generic type");
        return nameToTypeinJson.get("generic");
    }

    /**
     * Replaces a plain Device with the subclass chosen by its model or type, passing the device's
     * ID and the device itself to the subclass constructor. The model is checked first, so "Mertik
     * Series" yields BlindMKT whatever the type. getModel() and getType() must be non-null because
     * equals and the string switch dereference them. Types with no case, such as "Demo" or
     * "Switch", come back as the same instance.
     */
    public static Device toChildrenType (Device d) {
        if (d.getModel().equals("Mertik Series")) {
            return new BlindMKT(d.getDeviceID(), d);
        }

        Log.e(TAG, "toChildrenType "+d);
        switch (d.getType()) {
            case "Blind":
                d = new Blind(d.getDeviceID(), d);
                break;
            case "SSN":
                d = new BlindSSN(d.getDeviceID(), d);
                break;
            case "SSV":
                d = new BlindSSV(d.getDeviceID(), d);
                break;
            case "Sky Smart":
                d = new BlindSKB(d.getDeviceID(), d);
                break;
            case "Valor":
                d = new BlindValor(d.getDeviceID(), d);
                break;
            case "Eco Fire":
                d = new BlindECF(d.getDeviceID(), d);
                break;
            case "Weather Smart":
                d = new BlindWB2(d.getDeviceID(),d);
                break;
            case "Weather":
                d = new Weather(d);
                break;
            case "Toggle": d = new Toggle(d); break;
            case "Toggle Momentary": d = new ToggleMomentary(d); break;
            case "Log Fire": d = new LogFire(d.getDeviceID(), d); break;
            case "Thermostat": d = new Thermostat(d); break;
            // Both "WiFi Hub", the value attributes gives HUB names, and "Hub" lead to
            // WifiController.
            case "WiFi Hub": case "Hub": d = new WifiController(d.getDeviceID(), d); break;
            case "Blind MultiChannel": d = new BlindMultiChannel(d.getDeviceID(), d); break;
        }
        return d;
    }

    // Battery type named in the low battery warning
    public static String decideBattTypeByName(String _name) {
        for (String type_reg : nameToBatteryType.keySet()) {
            if (_name.matches(type_reg)) {
                return nameToBatteryType.get(type_reg);
            }
        }
        // Reached when no pattern matches. Example: "HZN-5" matches none of the BEC, BND or H&G
        // patterns and gets "NEW BATTERIES".
        return nameToBatteryType.get("default");
    }

    /**
     * True when the name fully matches any NSD pattern. "IGTST12" matches, while "TST-12" does
     * not.
     */
    public static boolean isDeviceUsingNSD(String _deviceName){
        for(String type_reg : NSD_SERVICE_NAME_PATTERNS){
            if(_deviceName.matches(type_reg))
                return true;
        }
        return false;
    }

    /**
     * Returns the series of the first key pattern that fully matches the name, or an empty
     * Optional. modelNameMap is a HashMap, so if a name matched more than one key, the series
     * returned would follow hash order.
     */
    public static Optional<String> getModelName (String targetName) {
        return modelNameMap.entrySet().stream()
                .filter(entry -> {
                    return targetName.matches(entry.getKey());
                })
                .map(Map.Entry::getValue)
                .findFirst();
    }

    /**
     * Returns distinct series names in natural String order. Repeated values, such as the three
     * "Sky Smart Series" entries, appear once.
     */
    public static List<String> getModelList() {
        return modelNameMap.entrySet().stream()
                .map(Map.Entry::getValue)
                .distinct()
                .sorted()
                .collect(Collectors.toList());
    }


    /**
     * Returns a new builder on each call, so one caller's query parameters never reach another
     * request. Scheme and authority pass through ServerURLs, and the path ends at
     * app/cgi-bin/s.php.
     */
    public static Uri.Builder getServerDBUri() {
        final Uri.Builder builder = new Uri.Builder();
        builder.scheme(com.ServerURLs.scheme("https"))
                .encodedAuthority(com.ServerURLs.authority("homecontrol.example"))
                .appendPath("app")
                .appendPath("cgi-bin")
                .appendPath("s.php");
        return builder;
    }

    /**
     * Built the same way as getServerDBUri, with the path app/schedule/create.php.
     */
    public static Uri.Builder getScheduleServUri(){
        final Uri.Builder builder = new Uri.Builder();
        builder.scheme(com.ServerURLs.scheme("https"))
                .encodedAuthority(com.ServerURLs.authority("homecontrol.example"))
                .appendPath("app")
                .appendPath("schedule")
                .appendPath("create.php");
        return builder;
    }

    /**
     * The schedule hooks return null here, so callers get a value only from a subclass that
     * overrides them.
     */
    @Override
    public String getScheduleDeviceName() {
        Log.e(TAG, "getScheduleDeviceName: parent method shall never be called. check code");
        return null;
    }

    @Override
    public String getScheduleCommand(String command){
        Log.e(TAG, "getScheduleCommand: parent method shall never be called. check code");
        return null;
    }

    /**
     * Offers only the TASK_IDX_EMPTY_FOR_SCHEDULE entry. The list is new on each call, so callers
     * may add to it.
     */
    @Override
    public ArrayList<String> getAvailScheduleOptions(){
        ArrayList<String> rtn = new ArrayList<>();
        rtn.add(TASK_IDX_EMPTY_FOR_SCHEDULE);
        return rtn;
    }

    /**
     * Prepare data for this instance to be serialized: drops the view, context, listeners and BLE
     * helper that the list and the async tasks attach, none of which can be serialized.
     */
    public void reserializable() {
        // bleTaskStepCompleteListener and nsdServiceHostAddress are left as they are.
        adapterView = null;
        mContext = null;
        nsdAsyncInterface = null;
        bleAsyncTaskCompleteListener = null;
        bleInstrDoer = null;
    }

    /**
     * Default implementation
     * Show the basic device item in the list adapter view
     * @param context:
     * @param adapterView: view used in list adapter that represents the DeviceListView item layout
     */
    @Override
    public void showInAdapter(Context context, View adapterView) {
        // initial configuration default
        this.adapterView = adapterView;

        // The row starts from a neutral look: the BLE icon, content wrapper, power button, degree
        // text and spinner are hidden, and the connection branches below reveal what applies.
        final LinearLayout template = adapterView.findViewById(R.id.template);
        final ImageView indicator = adapterView.findViewById(R.id.indicator);
        final ImageView bleTypeImage = adapterView.findViewById(R.id.img_ble_type);
        bleTypeImage.setVisibility(View.INVISIBLE);
        final LinearLayout blurImageView = adapterView.findViewById(R.id.blur_image_view);
        final LinearLayout deviceItemWrapper = adapterView.findViewById(R.id.device_item_wrapper);
        final LinearLayout deviceTemplate = adapterView.findViewById(R.id.template);
        deviceItemWrapper.setVisibility(View.INVISIBLE);
        TextView type = adapterView.findViewById(R.id.type);
        type.setText(getDescription());
        type.setTypeface(CustomFontsLoader.getTypeface(context, 0));
        TextView model = adapterView.findViewById(R.id.description);
        model.setText(getModel());
        model.setTypeface(CustomFontsLoader.getTypeface(context, 0));
        ImageView btnListPower = adapterView.findViewById(R.id.img_devicelist_powerButton);
        btnListPower.setVisibility(View.GONE);
        final TextView degree = adapterView.findViewById(R.id.degree);
        degree.setVisibility(View.INVISIBLE);
        degree.setTypeface(CustomFontsLoader.getTypeface(context, 0));

        final ProgressBar pbConnecting = adapterView.findViewById(R.id.pbConnecting);
        pbConnecting.setVisibility(View.INVISIBLE);

        final ImageView signalStrength = adapterView.findViewById(R.id.signal_strength);
        TextView rssiTest = adapterView.findViewById(R.id.rssi_test);

        // Battery icon bands: 92 and above shows the full icon, 85 to 91 the three-quarter icon,
        // 79 to 84 the half icon (the test is > 78), and anything lower, including the default 0,
        // the quarter icon. Example: 80 shows the half icon.
        final ImageView batteryStatus = adapterView.findViewById(R.id.img_battery_level);
        if(battery_level >= 92) {
            batteryStatus.setImageResource(R.drawable.img_battery_100_white);
        } else if(battery_level >= 85) {
            batteryStatus.setImageResource(R.drawable.img_batery_075_white);
        } else if(battery_level > 78) {
            batteryStatus.setImageResource(R.drawable.img_battery_050_white);
        } else {
            batteryStatus.setImageResource(R.drawable.img_battery_025_white);
        }

        // Exactly one connection look applies, tested in order: BLE, then cloud with network, then
        // the silver default.
        if(isConnected()) {
            //Switch to Bluetooth Mode
            bleTypeImage.setVisibility(View.VISIBLE);
            indicator.setImageResource(R.drawable.dot_blue);
            blurImageView.setVisibility(View.INVISIBLE);
            deviceItemWrapper.setVisibility(View.VISIBLE);
            rssiTest.setText("RSSI: " + this.getRssi());
            // Signal bands: -60 and above is strong, -75 to -61 medium, -100 to -76 low, and
            // anything lower shows none, which covers the -999 unknown value. Example: -70 shows
            // the medium icon.
            if(rssi >= -60){
                signalStrength.setImageResource(R.drawable.ble_range_strong);
            } else if(rssi >= -75){
                signalStrength.setImageResource(R.drawable.ble_range_med);
            } else if(rssi >= -100){
                signalStrength.setImageResource(R.drawable.ble_range_low);
            } else {
                signalStrength.setImageResource(R.drawable.ble_range_none);
            }

        } else if(isCloudConnected() && CONFIG.NETWORK_AVAILABLE) {
            //Wifi -> Green LED.
            indicator.setImageResource(R.drawable.dot_green);
        } else {
            //Default LED -> Silver
            if(isCloudInternetConnected == 1) {
                // With the Wi-Fi flag at 1 the row is revealed without BLE, showing the Wi-Fi
                // icon, a full signal icon and "N.A." because no RSSI reading applies.
                blurImageView.setVisibility(View.INVISIBLE);
                deviceItemWrapper.setVisibility(View.VISIBLE);
                bleTypeImage.setVisibility(View.VISIBLE);
                bleTypeImage.setImageResource(R.drawable.wifiimg);

                signalStrength.setImageResource(R.drawable.ble_range_strong);
                rssiTest.setText("RSSI: N.A.");
            }
            // The silver dot is set whether or not the Wi-Fi flag is 1.
            indicator.setImageResource(R.drawable.dot_silver);
        }

        // Only the "Demo" type gets extra handling here. Every other type keeps the look set
        // above.
        switch (getType()) {
            case "Demo":
                if (getName().contains("Blind multi-channel")) { // show channel number
                    // A temporary BlindMultiChannel built from this device supplies
                    // getChannel_num(). The text shows the current channel over that count minus
                    // one.
                    BlindMultiChannel blindMultiChannel = new BlindMultiChannel(getDeviceID(), this);
                    TextView value = adapterView.findViewById(R.id.value);
                    degree.setVisibility(View.INVISIBLE);
                    value.setText("C: " + getChannel() + "/" + (blindMultiChannel.getChannel_num()-1));
                    if(!getState().equals("Off")) {
                        template.setBackgroundColor(Color.MAGENTA);
                    } else {
                        template.setBackgroundColor(Color.BLACK);
                    }
                }
                break;
        }
    }

    /**
     * Does nothing when no row view is attached, as before showInAdapter or after reserializable.
     */
    public void showPBConnecting() {
        if(this.adapterView != null) {
            final ProgressBar pbConnecting = adapterView.findViewById(R.id.pbConnecting);
            pbConnecting.setVisibility(View.VISIBLE);
        }
    }

    public void closePBConnecting() {
        if(this.adapterView != null) {
            final ProgressBar pbConnecting = adapterView.findViewById(R.id.pbConnecting);
            pbConnecting.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * General animation effect on the adapter view
     * @param anim: Animation Effect
     * @param duration: Animation Time
     */
    @Override
    public void animationEffects(Animation anim, long duration) {
        // adapterView must already be set by showInAdapter, since this method, unlike the spinner
        // methods, does not test it.
        anim.setDuration(duration);
        adapterView.startAnimation(anim);
    }

    @Override
    public void toDeviceActivity(Context context, ZoneContentsActivity activity, Zone zone) {
        Log.d(TAG, "toDeviceActivity :This is the Device parent class, Check if something wrong that makes you go to here.");
    }


    /**
     * Returns false in this class, so showInAdapter's green-dot branch is reached only through a
     * subclass that returns true.
     */
    public boolean isCloudConnected() {
        return false;
    }

    /**
     * Only stores the context, BLE helper and result listener for later steps. Nothing is sent in
     * this class.
     */
    @Override
    public void onGridClickAsynctask(Context mContext, BleInstrDoer bleInstrDoer, BleAsyncTaskCompleteListener bleAsyncTaskCompleteListener){
        this.mContext = mContext;
        this.bleInstrDoer = bleInstrDoer;
        this.bleAsyncTaskCompleteListener = bleAsyncTaskCompleteListener;
    }

    @Override
    public void deviceViewAsyncTask(Context mContext, BleInstrDoer bleInstrDoer, BleAsyncTaskCompleteListener bleAsyncTaskCompleteListener,final String taskIndex){
        this.mContext = mContext;
        this.bleInstrDoer = bleInstrDoer;
        this.bleAsyncTaskCompleteListener = bleAsyncTaskCompleteListener;
        // Reports step 0 with no result. In this class that call does nothing, because
        // onBleTaskStepComplete acts only on a later step without a result; an override can use
        // step 0 to start its task.
        onBleTaskStepComplete(taskIndex,0,null);
    }

    /**
     * NSD variant: stores the context, host address and NSD interface. taskIndex and params are
     * not read in this class.
     */
    @Override
    public void deviceViewAsyncTask(Context mContext, String serviceHostAddress, NsdAsyncInterface nsdAsyncInterface, String taskIndex, String... params){
        this.mContext = mContext;
        this.nsdServiceHostAddress = serviceHostAddress;
        this.nsdAsyncInterface = nsdAsyncInterface;
    }

    @Override
    public HashMap<String, String> commandToPostParas(String cmd){
        // There are no POST parameters at this level.
        return null;
    }


    /**
     * Step 0 with a null result is the start signal from deviceViewAsyncTask and is ignored here.
     * A later step arriving with a null result counts as a failure and is reported through
     * onActionCommandsTaskComplete(false, task), which needs bleAsyncTaskCompleteListener to be
     * set.
     */
    @Override
    public void onBleTaskStepComplete(String task,int step, ArrayList<String> previousResult) {
        if(step != 0 && previousResult == null){
            Log.e(TAG, "onBleTaskStepComplete: previouse result is null. step: "+step );
            bleAsyncTaskCompleteListener.onActionCommandsTaskComplete(false, task);
        }
    }

    /**
     * Step 0 sends "AT+BATT?" with the task tag TASK_IDX_BATTCHECK. The reply comes back through
     * bleTaskStepCompleteListener, which is this device unless replaced. Step 1 reads only the
     * first line of the reply and reports the level through batteryCheck.
     */
    public void bleBattCheckSteps(final int step,final ArrayList<String> previousResult){
        ArrayList<BleCommand> cmd = new ArrayList<>();
        switch (step) {
            case 0:
                cmd.add(new BleCommand("AT+BATT?", 100L));
                // Uses bleTaskStepCompleteListener rather than this, so a replaced listener gets
                // the reply. bleInstrDoer must already be set by an async entry point.
                bleInstrDoer.bleCommandListApplyStep(cmd,bleTaskStepCompleteListener,TASK_IDX_BATTCHECK,0);
                break;
            case 1:
                if (previousResult != null) {
                    // Only the first reply line is parsed, so a non-null but empty list would
                    // throw. The level is stored before batteryCheck reads it back.
                    setBattery_level(BleInstructions.extractBatteryValue(previousResult.get(0)));
                    batteryCheck(getBattery_level());
                } else {
                    // A null reply shows a short toast, and no listener callback fires on this
                    // path.
                    Toast.makeText(mContext, "Failed to perform command.", Toast.LENGTH_SHORT).show();
                }
                break;
            // Any step other than 0 or 1 is logged and ignored.
            default:
                Log.e(TAG,"bleBattCheckSteps illegal step:"+step);
                break;
        }
    }

    /**
     * Negative percentages end with no dialog and no callback. Below 77, a warning dialog names
     * replaceBatteryType and onBattTaskComplete fires only when OK is tapped; at 77 and above the
     * level is reported at once. Example: 60 waits for OK, while 80 reports immediately. mContext
     * must be set to build the dialog.
     */
    public void batteryCheck(final int percentage) {
        if (percentage < 0) {
            // negative value: nothing to report
        } else if (percentage < 77) {
            String battMsg = "THE DEVICE BATTERY IS LOW. \nPLEASE REPLACE ASAP WITH " + this.replaceBatteryType + ".";
            AlertDialog.Builder builder;
            builder = new AlertDialog.Builder(mContext);
            builder.setTitle("LOW BATTERY WARNING");
            builder.setMessage(battMsg);
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    bleAsyncTaskCompleteListener.onBattTaskComplete(percentage);
                }
            });
            builder.show();
        } else {
            bleAsyncTaskCompleteListener.onBattTaskComplete(percentage);
        }
    }




    //#Mark> Basic Get and Set
    public int getZoneID() {
        return zoneID;
    }

    public int getDeviceID() {
        return deviceID;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    /**
     * Returns the same field as getDescription.
     */
    public String getDesc() {
        return description;
    }

    public String getState() {
        return state;
    }

    public String getDeviceAddress() {
        return deviceAddress;
    }

    public String getPassword() {
        return password;
    }

    public boolean isConnected () {
        return isConnected;
    }


    public int isCloudInternetConnected () {
        return isCloudInternetConnected;
    }

    public int getIndexBLEConnection() {
        return indexBLEConnection;
    }

    public void setZoneID(int zoneID) {
        this.zoneID = zoneID;
    }

    public void setDeviceID (int deviceID) {
        this.deviceID = deviceID;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setState(String state) {
        this.state = state;
    }

    /**
     * "On" becomes "Off", and every other value, including "Off" and any unknown state, becomes
     * "On". state must be non-null because equals is called on it.
     */
    public void switchState() {
        Log.d(TAG, "switchState start: " + getState());
        if(getState().equals("On")) {
            setState("Off");
        } else if(getState().equals("Off")) {
            setState("On");
        } else {
            setState("On");
        }
        Log.d(TAG, "switchState end: " + getState());
    }


    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setDeviceAddress(String deviceAddress) {
        this.deviceAddress = deviceAddress;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setIsConnected(boolean isConnected) {
        this.isConnected = isConnected;
    }

    public void setIsCloudInternetConnected(int isCloudInternetConnected) {
        this.isCloudInternetConnected = isCloudInternetConnected;
    }

    public void setIndexBLEConnection(int indexBLEConnection) {
        this.indexBLEConnection = indexBLEConnection;
    }

    public String getDeviceMake() {
        return deviceMake;
    }

    public void setDeviceMake(String deviceMake) {
        this.deviceMake = deviceMake;
    }

    public String getIsCloudConnected() {
        return isCloudConnected;
    }

    public void setIsCloudConnected(String isCloudConnected) {
        this.isCloudConnected = isCloudConnected;
    }

    public int getChannel() {
        return channel;
    }

    public void setChannel(int channel) {
        this.channel = channel;
    }

    public String getDealer() {
        return dealer;
    }

    public void setDealer(String dealer) {
        this.dealer = dealer;
    }

    public String getChannel1_name() {
        return channel1_name;
    }

    public void setChannel1_name(String channel1_name) {
        this.channel1_name = channel1_name;
    }

    public int getIsChannel1() {
        return isChannel1;
    }

    public void setIsChannel1(int isChannel1) {
        this.isChannel1 = isChannel1;
    }

    public String getChannel2_name() {
        return channel2_name;
    }

    public void setChannel2_name(String channel2_name) {
        this.channel2_name = channel2_name;
    }

    public int getIsChannel2() {
        return isChannel2;
    }

    public void setIsChannel2(int isChannel2) {
        this.isChannel2 = isChannel2;
    }

    public String getChannel3_name() {
        return channel3_name;
    }

    public void setChannel3_name(String channel3_name) {
        this.channel3_name = channel3_name;
    }

    public int getIsChannel3() {
        return isChannel3;
    }

    public void setIsChannel3(int isChannel3) {
        this.isChannel3 = isChannel3;
    }

    public String getChannel4_name() {
        return channel4_name;
    }

    public void setChannel4_name(String channel4_name) {
        this.channel4_name = channel4_name;
    }

    public int getIsChannel4() {
        return isChannel4;
    }

    public void setIsChannel4(int isChannel4) {
        this.isChannel4 = isChannel4;
    }

    public String getChannel5_name() {
        return channel5_name;
    }

    public void setChannel5_name(String channel5_name) {
        this.channel5_name = channel5_name;
    }

    public int getIsChannel5() {
        return isChannel5;
    }

    public void setIsChannel5(int isChannel5) {
        this.isChannel5 = isChannel5;
    }

    public long getLast_accessed() {
        return last_accessed;
    }

    public void setLast_accessed(long last_accessed) {
        this.last_accessed = last_accessed;
    }

    public int getBattery_level() {
        return battery_level;
    }

    public void setBattery_level(int battery_level) {
        this.battery_level = battery_level;
    }

    /**
     * Reads and writes the static shared temperature, not a per-device value.
     */
    public float getInside_Temperature(){
        return Device.inside_temp;
    }

    public void setInside_Temperature(float inside_temperature){
        Device.inside_temp = inside_temperature;
    }

    /**
     * Returns a new list of the four prefixes whose name patterns attributes maps to "Blind".
     */
    public static ArrayList<String> getStarTrackModels(){
        ArrayList<String> models = new ArrayList<>();
        models.add("S44");
        models.add("S42");
        models.add("S23");
        models.add("B44");
        return models;
    }

    public int getRssi() {
        return rssi;
    }

    public void setRssi(int rssi) {
        this.rssi = rssi;
    }

    public boolean isIs_Alexa_enabled() {
        return is_Alexa_enabled;
    }

    public void setIs_Alexa_enabled(boolean is_Alexa_enabled) {
        this.is_Alexa_enabled = is_Alexa_enabled;
    }

    /**
     * Prints only the device ID and the Alexa flag, which is all the toChildrenType log shows of a
     * device.
     */
    @Override
    public String toString() {
        return "Device{" +
                "deviceID=" + deviceID +
                ", is_Alexa_enabled=" + is_Alexa_enabled +
                '}';
    }
}
