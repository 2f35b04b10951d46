/*
 * Yields the reflected KType of non-null Int, built through typeOf when invoked.
 */
package com.dorridor.iam.device

import kotlin.reflect.KType
import kotlin.reflect.typeOf

public object IamNativeModuleDefinitionLambda101InlinedFunction13 : () -> KType {
  override operator fun invoke(): KType {
    return typeOf<Int>()
  }
}
