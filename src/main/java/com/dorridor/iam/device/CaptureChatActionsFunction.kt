/*
 * Casts the first argument to String and returns ChatActions.forName's result for it; a non-String
 * argument throws.
 */
package com.dorridor.iam.device

public class CaptureChatActionsFunction : (Array<Any?>) -> Any? {
  override operator fun invoke(os: Array<Any?>): Any? {
    val entryName = os[0] as String
    return ChatActions.forName(entryName)
  }
}
