/*
 * Truncates both Double bounds toward zero into Long, then returns HealthReader.readBody's result.
 */
package com.dorridor.iam.device

internal suspend fun IamNativeModule.readBodyRange(start: Double, end: Double): String? =
    HealthReader.readBody(context, start.toLong(), end.toLong())
