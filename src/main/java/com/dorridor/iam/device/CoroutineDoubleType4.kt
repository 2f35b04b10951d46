/*
 * Stateless singleton whose invoke returns the reflected KType of Kotlin's Double.
 */
package com.dorridor.iam.device

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object CoroutineDoubleType4 : () -> KType {
  override fun invoke(): KType = typeOf<Double>()
}
