// Stand-in for Expo's Exceptions (Expo cannot run on a JVM), written from this project's call
// sites.
package expo.modules.kotlin.exception

object Exceptions {
  class ReactContextLost : IllegalStateException("The React context has been lost")
}
