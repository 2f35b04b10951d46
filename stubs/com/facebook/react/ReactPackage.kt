// Stand-in for React Native's ReactPackage (React Native cannot run on a JVM), written from this
// project's call sites.
package com.facebook.react

/** A package of native modules; the host asks each known kind for its modules. */
interface ReactPackage
