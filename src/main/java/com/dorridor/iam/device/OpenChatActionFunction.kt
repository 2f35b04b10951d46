/*
 * Casts the first argument to String and returns ChatActions.send's result for it.
 */
package com.dorridor.iam.device

public class OpenChatActionFunction : (Array<Any?>) -> Any? {
  override operator fun invoke(os: Array<Any?>): Any? {
    val raw = os[0] as String
    return ChatActions.send(raw)
  }
}
