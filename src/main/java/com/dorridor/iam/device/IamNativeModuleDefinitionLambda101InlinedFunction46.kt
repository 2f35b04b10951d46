/*
 * Returns the reflected KType for List<String>, with its String type argument kept by typeOf.
 */
package com.dorridor.iam.device

import kotlin.reflect.KType
import kotlin.reflect.typeOf

public object IamNativeModuleDefinitionLambda101InlinedFunction46 : () -> KType {
  override operator fun invoke(): KType {
    return typeOf<List<String>>()
  }
}
