/*
 * Stateless singleton; invoke returns the full KType of List<String>, including its argument.
 */
package com.dorridor.iam.device

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object AsyncWithPromiseStringListType : () -> KType {
  override fun invoke(): KType = typeOf<List<String>>()
}
