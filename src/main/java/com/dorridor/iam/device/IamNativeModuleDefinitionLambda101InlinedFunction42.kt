/*
 * Returns typeOf<Boolean>(), the reflected KType for a non-null Boolean, when called.
 */
package com.dorridor.iam.device

import kotlin.reflect.KType
import kotlin.reflect.typeOf

public object IamNativeModuleDefinitionLambda101InlinedFunction42 : () -> KType {
  override operator fun invoke(): KType {
    return typeOf<Boolean>()
  }
}
