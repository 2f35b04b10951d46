/*
 * Singleton returning the KType of List<String>, with its String type argument kept.
 */
package com.dorridor.iam.device

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object AsyncStringListType : () -> KType {
  override fun invoke(): KType = typeOf<List<String>>()
}
