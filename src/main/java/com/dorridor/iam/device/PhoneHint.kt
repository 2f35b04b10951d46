package com.dorridor.iam.device

import android.app.Activity
import android.content.Intent
import com.google.android.gms.auth.api.identity.GetPhoneNumberHintIntentRequest
import com.google.android.gms.auth.api.identity.Identity

object PhoneHint {

  // The request code the hint sheet is started with, so the host Activity can pick
  // out its result.
  const val REQUEST_CODE = 4221

  /**
   * Opens the system's phone number hint sheet.
   *
   * If it can't be shown (e.g. no Google Play services) or fails, onNone() is called and the
   * user types the number.
   */
  fun start(activity: Activity, onNone: () -> Unit) {
    val request = GetPhoneNumberHintIntentRequest.builder().build()
    // This outer catch covers synchronous failures; the failure listener covers failures reported
    // later. Either way the user types the number.
    try {
      Identity.getSignInClient(activity)
        .getPhoneNumberHintIntent(request)
        .addOnSuccessListener { pending ->
          try {
            // The result comes back through the host Activity's onActivityResult under
            // REQUEST_CODE, which should pass it to result().
            activity.startIntentSenderForResult(
              pending.intentSender, REQUEST_CODE, null, 0, 0, 0
            )
          } catch (_: Exception) {
            onNone()
          }
        }
        .addOnFailureListener { onNone() }
    } catch (_: Exception) {
      onNone()
    }
  }

  /**
   * The number picked in the sheet, or null (cancelled, or none returned).
   */
  fun result(activity: Activity, resultCode: Int, data: Intent?): String? {
    // A cancelled or dismissed sheet doesn't give RESULT_OK.
    if (resultCode != Activity.RESULT_OK || data == null) return null
    return try {
      val picked = Identity.getSignInClient(activity).getPhoneNumberFromIntent(data)
      // A blank number counts as none.
      picked.ifBlank { null }
    } catch (_: Exception) {
      null
    }
  }
}
