package com.LORVINIX.models

import com.valsaRia.Device.Device
import com.valsaRia.Zone

/** A device a widget can drive, with the zone it is in. */
data class WidgetDevice(val zone: Zone, val device: Device)
