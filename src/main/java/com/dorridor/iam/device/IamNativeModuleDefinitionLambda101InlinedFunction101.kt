/*
 * Returns typeOf<String>(), the reflected KType for non-null String, on each call.
 */
package com.dorridor.iam.device

import kotlin.reflect.KType
import kotlin.reflect.typeOf

public object IamNativeModuleDefinitionLambda101InlinedFunction101 : () -> KType {
  override operator fun invoke(): KType {
    return typeOf<String>()
  }
}
