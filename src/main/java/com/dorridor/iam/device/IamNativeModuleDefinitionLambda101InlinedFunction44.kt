/*
 * Yields the reflected KType of a non-null String, produced by typeOf when invoked.
 */
package com.dorridor.iam.device

import kotlin.reflect.KType
import kotlin.reflect.typeOf

public object IamNativeModuleDefinitionLambda101InlinedFunction44 : () -> KType {
  override operator fun invoke(): KType {
    return typeOf<String>()
  }
}
