/*
 * Singleton function object that returns the reflected KType of Double.
 */
package com.dorridor.iam.device

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object AsyncDoubleType1 : () -> KType {
  override fun invoke(): KType = typeOf<Double>()
}
