/*
 * Builds a JSON update nested as state.desired for the selected device and publishes it through
 * CloudModeAPI, passing the hub's name. publish derives a hub id from the hub name and asks
 * wifiCommandsMaker for the model-specific steps. It numbers the request with the shared static
 * counter cid and splices everything into a fixed step list. An unknown model, or an unrecognised
 * state for the series that check it, yields no middle steps.
 */
package com.valsaRia.Device.Blind;

import android.util.Log;

import com.obvatix.CloudModeAPI;
import com.valsaRia.BleTapAddDevice;
import com.valsaRia.DeviceMessenger.amazonMessenger.MQTTMessenger;

import java.util.Arrays;

public class IoTHandler {
    final String TAG = getClass().getSimpleName() + "SSS";
    private DeviceScreenActivity deviceScreenActivity;
    private String topicGetAccepted, topicGet, topicUpdate, hub_name;
    private MQTTMessenger messenger;
    private String msg = null;
    /**
     * Shared by every IoTHandler and always incremented before use, so the first request published
     * in a process carries CID 2.
     */
    public static int cid = 1;
    private int channelCountWifi = 0;

    public IoTHandler(DeviceScreenActivity deviceScreenActivity) {
        this.deviceScreenActivity = deviceScreenActivity;
    }

    public void publish(String state) {

        System.out.println(deviceScreenActivity.device_hub.getName() + " PUBLISHING... ");

        String[] deviceNameArr = deviceScreenActivity.device_hub.getName().split("-");
        System.out.println("SSS Device name arr:" + Arrays.toString(deviceNameArr));
        // The hub name must contain a '-'. The id is the second segment minus its first character,
        // so a name like X-H42 gives hub_id 42. A name without '-' throws
        // ArrayIndexOutOfBoundsException.
        String hub_id = deviceNameArr[1].substring(1);

        // May be empty. Each returned step already ends with a comma and newline, so it fits
        // between the CON step and the NAME? step.
        String core_cmd = wifiCommandsMaker(state, deviceScreenActivity.selected_dev.getModel());

        cid++; //increment cid
        // The step list always opens with CON plus the device address stripped of colons (AA:BB:CC
        // becomes AABBCC), then the model steps, then NAME? and RESET. The channel is fixed at 1,
        // and msg keeps the last built text.
        msg = "{\n" +
                "    \"state\":\n" +
                "    {\n" +
                "        \"desired\":\n" +
                "        {\n" +
                "            \"CID\"  : \"" + cid + "\",\n" +
                "            \"state\"  : \"" + state + "\",\n" +
                "           \"CMD_LST\" :\n" +
                "            {\n" +
                "                \"CMD_Name\"  : \"" + state + "\",\n" +
                "                   \"hubID\"  : \"" + hub_id + "\",\n" +
                "                  \"BT_ID\"   : \"" + deviceScreenActivity.selected_dev.getName() + "\",\n" +
                "                \"channel\"   :  1,\n" +
                "                \"CMD_steps\" :\n" +
                "                [\n" +
                "                    {\"D\" : 0, \"C\"  : \"CON" + deviceScreenActivity.selected_dev.getDeviceAddress().replace(":", "") + "\"},\n" +
                core_cmd +
                "                    {\"D\" : 0.5, \"C\"  : \"NAME?\"},\n" +
                "                    {\"D\" : 0.2, \"C\"  : \"RESET\"}\n" +
                "                ]\n" +
                "             }\n" +
                "        }\n" +
                "    }\n" +
                "}";

        System.out.println(msg + " is ready to be sent to " + deviceScreenActivity.device_hub.getName() + ". SSS");

        // The hub name is passed as the second argument, the same name the hub id was taken from.
        CloudModeAPI.INSTANCE.publish(msg, deviceScreenActivity.device_hub.getName());

    }

    /**
     * Returns the steps that go between CON and NAME? for one model. The valsaRia Series sends the
     * same two steps whatever the state. The other series choose by an exact, case-sensitive match
     * on ON or OFF, and any other state, such as "on", returns an empty string. In every group the
     * first step has D 6.0 and any further steps have 0.5.
     */
    private String wifiCommandsMaker(String controlState, String model) {
        Log.d(TAG, "wifiCommandsMaker: mdoel=" + model + "star trek models=" + BleTapAddDevice.getStarTrekModels());

        String command = "";
        boolean isStarTrekModel = BleTapAddDevice.getStarTrekModels().contains(model);

        // A Star Trek model is renamed so it falls through to the "valsaRia Series" case. This must
        // run before the switch.
        if (isStarTrekModel) {
            Log.d(TAG, "wifiCommandsMaker: star trek model recognised");
            // star trek models use the same commands as the valsaRia series
            model = "valsaRia Series";

        }
        // model must not be null here, because a switch on a null String throws
        // NullPointerException.
        switch (model) {
            case "valsaRia Series":
                command += "{\"D\" : 6.0, \"C\"  : \"20\"},\n" +
                        "{\"D\" : 0.5, \"C\"  : \"21\"},\n";
                break;
            case "Sky Smart Series":
                if (controlState.equals("ON")) {
                    command += "{\"D\" : 6.0, \"C\"  : \"20\"},\n" +
                            "{\"D\" : 0.5, \"C\"  : \"21\"},\n";
                } else if (controlState.equals("OFF")) {
                    command += "{\"D\" : 6.0, \"C\"  : \"30\"},\n" +
                            "{\"D\" : 0.5, \"C\"  : \"31\"},\n";
                }
                break;
            case "Weather Smart Series":
                if (controlState.equals("ON")) {
                    command += "{\"D\" : 6.0, \"C\"  : \"1Y\"},\n";
                } else if (controlState.equals("OFF")) {
                    command += "{\"D\" : 6.0, \"C\"  : \"1N\"},\n";
                }
                break;
            case "Firebug Series":
                if (controlState.equals("ON")) {
                    command += "{\"D\" : 6.0, \"C\"  : \"20\"},\n" +
                            "{\"D\" : 0.5, \"C\"  : \"AFTC3FF\"},\n" +
                            "{\"D\" : 0.5, \"C\"  : \"BEFC3FF\"},\n";
                } else if (controlState.equals("OFF")) {
                    command += "{\"D\" : 6.0, \"C\"  : \"21\"},\n" +
                            "{\"D\" : 0.5, \"C\"  : \"AFTC000\"},\n" +
                            "{\"D\" : 0.5, \"C\"  : \"BEFC000\"},\n";
                }
                break;
            case "Firetik Series":
                if (controlState.equals("ON")) {
                    command += "{\"D\" : 6.0, \"C\"  : \"81\"},\n" +
                            "{\"D\" : 0.5, \"C\"  : \"A1\"},\n" +
                            "{\"D\" : 0.5, \"C\"  : \"80\"},\n" +
                            "{\"D\" : 0.5, \"C\"  : \"A0\"},\n";
                } else if (controlState.equals("OFF")) {
                    command += "{\"D\" : 6.0, \"C\"  : \"80\"},\n" +
                            "{\"D\" : 0.5, \"C\"  : \"90\"},\n" +
                            "{\"D\" : 0.5, \"C\"  : \"A0\"},\n" +
                            "{\"D\" : 0.5, \"C\"  : \"91\"},\n" +
                            "{\"D\" : 0.5, \"C\"  : \"90\"},\n" +
                            "{\"D\" : 0.5, \"C\"  : \"51\"},\n";
                }
                break;
            default: // unknown model: leave the command empty
        }
        Log.d(TAG, "wifiCommandsMaker: core command = " + command);
        return command;
    }
}
