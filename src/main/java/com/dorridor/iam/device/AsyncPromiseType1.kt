/*
 * Singleton function object that returns the KType of the Expo Promise class.
 */
package com.dorridor.iam.device

import expo.modules.kotlin.Promise
import kotlin.reflect.KType
import kotlin.reflect.typeOf

object AsyncPromiseType1 : () -> KType {
  override fun invoke(): KType = typeOf<Promise>()
}
