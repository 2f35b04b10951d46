/*
 * Returns typeOf<Int>(), the reflected KType for a non-null Int, when invoked.
 */
package com.dorridor.iam.device

import kotlin.reflect.KType
import kotlin.reflect.typeOf

public object IamNativeModuleDefinitionLambda101InlinedFunction12 : () -> KType {
  override operator fun invoke(): KType {
    return typeOf<Int>()
  }
}
