/*
 * Singleton function object returning the KType of Double; it holds no state.
 */
package com.dorridor.iam.device

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object CoroutineDoubleType3 : () -> KType {
  override fun invoke(): KType = typeOf<Double>()
}
