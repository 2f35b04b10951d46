// Stand-in for React Native's ReactApplication (React Native cannot run on a JVM), written from
// this project's call sites.
package com.facebook.react

/** An Application that owns a ReactHost. */
interface ReactApplication {
  val reactHost: ReactHost?
}
