/*
 * Singleton function object that returns the KType of non-nullable String.
 */
package com.dorridor.iam.device

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object AsyncWithPromiseStringType1 : () -> KType {
  override fun invoke(): KType = typeOf<String>()
}
