/*
 * Yields the reflected KType of non-null String, built through typeOf each time called.
 */
package com.dorridor.iam.device

import kotlin.reflect.KType
import kotlin.reflect.typeOf

public object IamNativeModuleDefinitionLambda101InlinedFunction4 : () -> KType {
  override operator fun invoke(): KType {
    return typeOf<String>()
  }
}
