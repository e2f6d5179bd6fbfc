/*
 * Builds the list of widget entries by reading every zone from ZoneDB, then asking DeviceDB for
 * each zone's devices through getAllDevicesWithoutWeatherByZone, and pairing each matching device
 * with its zone as a WidgetDevice. One shared instance comes from getInstance, and
 * getWidgetDevices rebuilds its single list on every call before returning that same list object,
 * so a list a caller got earlier is refilled by later calls.
 */
package com.LORVINIX.repositories

import android.content.Context

import com.LORVINIX.models.WidgetDevice
import com.torvoto.db.DeviceDB
import com.torvoto.db.ZoneDB

class WidgetConfigRepository {
    val TAG = this::class.java.simpleName + " SSS"

    /**
     * One list reused for the instance's lifetime; setWidgetDevices empties and refills it, and
     * callers get this object itself, not a copy.
     */
    private val dataSet = ArrayList<WidgetDevice>()

    companion object {
        private var instance: WidgetConfigRepository?=null
        @JvmStatic
        fun getInstance(): WidgetConfigRepository {
            // Created on the first call; every later call returns the same object.
            if (instance == null) {
                instance = WidgetConfigRepository()
            }
            return instance!!
        }
    }

    fun getWidgetDevices(context: Context): List<WidgetDevice> {
        setWidgetDevices(context)
        return dataSet
    }

    private fun setWidgetDevices(context: Context) {
        // Without this clear, each refresh would append the same zone and device pairs again.
        dataSet.clear()
        val db = ZoneDB(context)
        db.open()

        // The zone list is read in full before the zone database is closed, so the loop below
        // works only on this list.
        val allZones = db.allZones
        db.close()
        //iterate all the zones
        val deviceDB = DeviceDB(context)
        for (z in allZones) {
            //iterate all the devices inside the zone
            deviceDB.open()
            val allDevicesWithoutWeatherByZone = deviceDB.getAllDevicesWithoutWeatherByZone(z.zoneID)

            deviceDB.close()


            for (d in allDevicesWithoutWeatherByZone) {
                println("SSS Device model ="+d.model)
                // Only devices whose model is exactly "valsaRia Series" become widget entries; any
                // other spelling or case is skipped.
                if (d.model.equals("valsaRia Series")) {
                    dataSet.add(WidgetDevice(z, d))

                }
            }
        }

    }
}
