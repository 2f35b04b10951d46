/*
 * Yields typeOf<List<String>>(), a KType that still records String as its type argument.
 */
package com.dorridor.iam.device

import kotlin.reflect.KType
import kotlin.reflect.typeOf

public object IamNativeModuleDefinitionLambda101InlinedFunction48 : () -> KType {
  override operator fun invoke(): KType {
    return typeOf<List<String>>()
  }
}
