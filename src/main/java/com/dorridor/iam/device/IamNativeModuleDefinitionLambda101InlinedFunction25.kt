/*
 * Returns the reflected KType for List<String>, which keeps its String type argument intact.
 */
package com.dorridor.iam.device

import kotlin.reflect.KType
import kotlin.reflect.typeOf

public object IamNativeModuleDefinitionLambda101InlinedFunction25 : () -> KType {
  override operator fun invoke(): KType {
    return typeOf<List<String>>()
  }
}
