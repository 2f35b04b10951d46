/*
 * Yields the reflected KType of a non-null Boolean, produced by typeOf when called.
 */
package com.dorridor.iam.device

import kotlin.reflect.KType
import kotlin.reflect.typeOf

public object IamNativeModuleDefinitionLambda101InlinedFunction27 : () -> KType {
  override operator fun invoke(): KType {
    return typeOf<Boolean>()
  }
}
