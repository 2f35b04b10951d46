// Stand-in for Expo's OnActivityResultPayload (Expo cannot run on a JVM), written from this
// project's call sites.
package expo.modules.kotlin.events

import android.content.Intent

class OnActivityResultPayload(val requestCode: Int, val resultCode: Int, val data: Intent?)
