/*
 * Converts the Double range ends to Long by truncation and delegates to HealthReader.read.
 */
package com.dorridor.iam.device

internal suspend fun IamNativeModule.readRange(start: Double, end: Double): String? =
    HealthReader.read(context, start.toLong(), end.toLong())
