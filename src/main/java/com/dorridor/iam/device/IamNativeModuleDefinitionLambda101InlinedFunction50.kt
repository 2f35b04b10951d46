/*
 * Yields the KType for String marked nullable, built by typeOf<String?>() when invoked.
 */
package com.dorridor.iam.device

import kotlin.reflect.KType
import kotlin.reflect.typeOf

public object IamNativeModuleDefinitionLambda101InlinedFunction50 : () -> KType {
  override operator fun invoke(): KType {
    return typeOf<String?>()
  }
}
