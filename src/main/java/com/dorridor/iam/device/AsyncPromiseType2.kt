/*
 * Stateless singleton; each invoke call returns the KType of Expo's Promise.
 */
package com.dorridor.iam.device

import expo.modules.kotlin.Promise
import kotlin.reflect.KType
import kotlin.reflect.typeOf

object AsyncPromiseType2 : () -> KType {
  override fun invoke(): KType = typeOf<Promise>()
}
