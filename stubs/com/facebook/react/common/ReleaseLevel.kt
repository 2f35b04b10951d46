// Stand-in for React Native's ReleaseLevel (React Native cannot run on a JVM), written from this
// project's call sites.
package com.facebook.react.common

enum class ReleaseLevel { STABLE, EXPERIMENTAL, CANARY }
