/*
 * Singleton function object returning the KType of String; it holds no state.
 */
package com.dorridor.iam.device

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object AsyncWithPromiseStringType3 : () -> KType {
  override fun invoke(): KType = typeOf<String>()
}
