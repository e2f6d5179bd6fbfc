/*
 * Builds the JSON text requests the device accepts, plus fixed byte-sequence commands kept in the
 * companion. Most methods fill a string template with an id from the top-level constants and
 * return it. setWiFiCredentials instead writes into the command object this instance holds, so
 * keys put there stay for later calls on the same instance.
 */
package com.obvatix

import org.json.JSONException
import org.json.JSONObject

class BleCommandMaker {
    val TAG = BleCommandMaker::class.java.simpleName
    /**
     * Created once per instance and changed in place; its id is set in init and replaced by
     * setWiFiCredentials.
     */
    private val command: JSONObject = JSONObject()
    private val params: JSONObject = JSONObject()

    init {
        // The id starts as ID_GENERAL_COMMANDS (1932) until setWiFiCredentials overwrites it with
        // 1002.
        command.put("id", ID_GENERAL_COMMANDS)
    }

    companion object {

        /**
         * Each command is four space-separated three-digit numbers, and the on/off pairs below
         * differ only in the third number.
         */
        const val SET_TEMP_MODE_TO_CELIUS = "254 009 002 255"
        const val SET_TEMP_MODE_TO_FAHRENHEIT = "254 009 001 255"

        const val TURN_PRIME_MOTOR_ON = "254 008 001 255"
        const val TURN_PRIME_MOTOR_OFF = "254 008 000 255"

        const val TURN_LIGHT_ON = "254 002 001 255"
        const val TURN_LIGHT_OFF = "254 002 000 255"

        const val TURN_IT_ON = "254 036 001 255"
        const val TURN_IT_OFF = "254 036 000 255"

        const val POWER_OFF = "254 001 000 255"


    }

    /**
     * The read always starts at file offset 0.
     */
    fun getFileContent(fileName: String, length: Int = 20): String {
        // The id is FS_GET_FW_VERSION (999). With fileName "a.txt" and the default length, the
        // request asks for 20 bytes of a.txt.
        return " {\"id\":$FS_GET_FW_VERSION,\"method\":\"FS.Get\",\"params\":{\"filename\":\"$fileName\", \"offset\": 0, \"len\":$length}} "
    }

    fun sendSSID(ssid: String): String {
        // SSID is inserted as a JSON string, so a quote or backslash in it is escaped.
        return "{\"id\":$ID_CONFIG_SET,\"method\":\"Config.Set\",\"params\":{\"config\": {\"wifi\":{\"sta\": {\"ssid\": ${JSONObject.quote(ssid)}}}}}}"
    }

    fun sendPass(pass: String): String {
        // The id is the literal 1204, and unlike sendSSID the text ends with a newline.
        return "{\"id\":1204,\"method\":\"Config.Set\",\"params\":{\"config\": {\"wifi\":{\"sta\": {\"pass\": ${JSONObject.quote(pass)}}}}}}\n"
    }

    /**
     * With ssid "Home" and pass "x", the result holds id 1002, method SetWiFiCredentials and
     * params {"ssid":"Home","password":"x"}, with both values escaped by JSONObject.
     */
    fun setWiFiCredentials(ssid: String, pass: String): String {
        try {
            command.put("id", ID_SET_GRILL_PASS)
            command.put("method", "SetWiFiCredentials")
            val paramss = JSONObject()
            paramss.put("ssid", ssid)
            paramss.put("password", pass)
            command.put("params", paramss)
            return command.toString()
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        // An empty string is returned only when a JSONException is thrown.
        return ""
    }

    fun getState(): String {
        // Uses the same id, 1932, that init gives the command object, with an empty params object.
        return "{\"id\":$ID_GENERAL_COMMANDS,\"method\":\"GetState\",\"params\":{}}"
    }

    /**
     * The id is the literal 1206, not ID_REBOOT.
     */
    fun systemReboot() = "{\"id\":1206,\"method\":\"Sys.Reboot\",\"params\":{}}"


}
