/*
 * Stateless singleton; each invoke call returns the KType of non-nullable Double.
 */
package com.dorridor.iam.device

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object CoroutineDoubleType2 : () -> KType {
  override fun invoke(): KType = typeOf<Double>()
}
