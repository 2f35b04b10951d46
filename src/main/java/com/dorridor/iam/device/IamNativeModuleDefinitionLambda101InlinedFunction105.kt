/*
 * Returns typeOf<Boolean>(), the reflected KType for a non-null Boolean, when invoked.
 */
package com.dorridor.iam.device

import kotlin.reflect.KType
import kotlin.reflect.typeOf

public object IamNativeModuleDefinitionLambda101InlinedFunction105 : () -> KType {
  override operator fun invoke(): KType {
    return typeOf<Boolean>()
  }
}
