/*
 * Returns typeOf<Double>(), the reflected KType for a non-null Double, when invoked.
 */
package com.dorridor.iam.device

import kotlin.reflect.KType
import kotlin.reflect.typeOf

public object IamNativeModuleDefinitionLambda101InlinedFunction36 : () -> KType {
  override operator fun invoke(): KType {
    return typeOf<Double>()
  }
}
