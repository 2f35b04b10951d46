package com.dorridor.iam.device

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.format.DateFormat
import android.widget.Toast
import java.util.Date

/** The share target ("Save to IAM"): saves a shared link through [CaptureShare], then closes. */
class CaptureShareActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The sharing app, when the system names it.
        val app = referrer?.takeIf { it.scheme == "android-app" }?.host.orEmpty()
        val label = if (app.isEmpty()) "" else ForegroundApp.label(this, app)
        val svc = CaptureButtonService.instance
        val saved = if (intent?.action != Intent.ACTION_SEND) null else CaptureShare.save(
            this, intent.getCharSequenceExtra(Intent.EXTRA_TEXT), intent.getStringExtra(Intent.EXTRA_SUBJECT),
            app, label, svc?.follow,
        )
        val clock = DateFormat.getTimeFormat(this).format(Date())
        when {
            saved == null -> Toast.makeText(this, CaptureWords.SHARE_NONE, Toast.LENGTH_SHORT).show()
            // Beside a button on screen, the note offers Undo.
            svc != null && svc.visibleNow() -> svc.showNote(
                CaptureWords.SHARE_SAVED, listOf(CaptureWords.shareWhere(clock)),
                listOf(CaptureCards.Action(CaptureWords.UNDO, false) {
                    val a = saved.attached
                    if (a != null) unattachShared(svc, a) else CaptureStore.undo(svc, saved.capture)
                    svc.showNote(CaptureWords.SHARE_UNDONE, emptyList(), emptyList(), 3000L)
                }),
                6000L,
            )
            else -> Toast.makeText(this, "${CaptureWords.SHARE_SAVED} · ${CaptureWords.shareWhere(clock)}", Toast.LENGTH_LONG).show()
        }
        finish()
    }
}
