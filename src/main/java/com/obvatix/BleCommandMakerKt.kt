/*
 * Shared request ids inlined into the JSON command templates, exposed to Java as BleCommandMakerKt
 * through JvmName. No two of these constants share a value.
 */
@file:JvmName("BleCommandMakerKt")

package com.obvatix

const val FS_GET_FW_VERSION = 999
const val ID_RESET_GRILL_PASS = 1001
const val ID_SET_GRILL_PASS = 1002




const val ID_STATUS = 1930
const val ID_QUERY_AWS_FREQUENCY=1208
const val ID_SET_AWS_FREQUENCY=1209

const val GET_IP_ID = 888
const val ID_PING = 1900

const val ID_GENERAL_COMMANDS = 1932
const val ID_REBOOT = 1667
const val ID_REBOOT_WIFI_UP = 1999
const val ID_CONFIG_SET = 1205


const val ID_LOAD_SUB_FILE = 1800

const val ID_VERIFY_HEADER = 1601
const val ID_VERIFY_FOOTER = 1602
const val FS_PUT_ID = 1666
const val ID_ERASE = 1099
const val ID_RENAME = 1668
