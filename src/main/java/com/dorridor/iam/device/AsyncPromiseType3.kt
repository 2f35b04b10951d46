/*
 * Singleton function object returning the reflected KType of the Expo Promise class.
 */
package com.dorridor.iam.device

import expo.modules.kotlin.Promise
import kotlin.reflect.KType
import kotlin.reflect.typeOf

object AsyncPromiseType3 : () -> KType {
  override fun invoke(): KType = typeOf<Promise>()
}
