/*
 * Reports HealthReader status and permission flags as a JSON string; granted is queried only when
 * status is "available".
 */
package com.dorridor.iam.device

internal suspend fun IamNativeModule.healthStatusJson(): String {
    val status = HealthReader.status(context)
    val granted = status == "available" && HealthReader.granted(context)
    // `all` is only checked once `granted` holds.
    val all = granted && HealthReader.grantedAll(context)
    return "{\"status\":\"$status\",\"granted\":$granted,\"all\":$all}"
}
