/*
 * Stateless singleton; each invoke call returns the reflected KType of String.
 */
package com.dorridor.iam.device

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object AsyncWithPromiseStringType2 : () -> KType {
  override fun invoke(): KType = typeOf<String>()
}
