// Stand-in for Expo's Promise (Expo cannot run on a JVM), written from this project's call sites.
package expo.modules.kotlin

/** The settle-once answer of an AsyncFunction. */
interface Promise {
  fun resolve(value: Any?)

  fun reject(code: String, message: String?, cause: Throwable?)
}
