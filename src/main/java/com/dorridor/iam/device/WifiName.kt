package com.dorridor.iam.device

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.wifi.WifiManager

/**
 * The connected WiFi's name, read on demand. Needs fine location.
 * Returns null whenever no usable name is available.
 */
object WifiName {
    private const val UNKNOWN = "<unknown ssid>"

    fun current(context: Context): String? {
        // Without fine location the SSID is not readable, so this returns early.
        if (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return null
        }
        val manager =
            context.applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager
                ?: return null
        @Suppress("DEPRECATION")
        val info = manager.connectionInfo ?: return null
        // A networkId of -1 means no configured network is connected.
        if (info.networkId == -1) return null
        return clean(info.ssid)
    }

    /**
     * Strips the literal quotes the OS puts around an SSID, and maps an
     * empty or unknown SSID to null.
     */
    fun clean(raw: String?): String? {
        val ssid = raw ?: return null
        // The length check stops a single quote from counting as both ends. "\"Home\"" becomes
        // Home.
        val unquoted = if (ssid.length >= 2 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
            ssid.substring(1, ssid.length - 1)
        } else {
            ssid
        }
        // UNKNOWN is the placeholder reported when the name cannot be read.
        if (unquoted.isEmpty() || unquoted == UNKNOWN) return null
        return unquoted
    }
}
