package com.dorridor.iam.device

import android.Manifest
import android.content.ContentUris
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.provider.ContactsContract
import androidx.core.content.ContextCompat

/**
 * Opens a WhatsApp chat with a contact whose name you spoke:
 *
 *  - If the name matches NO contact, nothing is opened and nothing is guessed.
 *  - If the name matches MORE than one distinct WhatsApp profile, nothing is
 *    picked for you.
 */
object WhatsAppContact {

    private fun mime(app: String): String? = when (app) {
        "com.whatsapp" -> "vnd.android.cursor.item/vnd.com.whatsapp.profile"
        "com.whatsapp.w4b" -> "vnd.android.cursor.item/vnd.com.whatsapp.w4b.profile"
        else -> null // no other app is supported
    }

    /**
     * Try to open a chat for [name] on [app]. Returns true only when exactly one
     * distinct WhatsApp profile carries that name and the chat opened.
     */
    fun open(context: Context, name: String, app: String): Boolean {
        // Surrounding whitespace is dropped; otherwise the display name must match exactly.
        val query = name.trim()
        val mime = mime(app) ?: return false
        if (query.isEmpty()) return false
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS)
            != PackageManager.PERMISSION_GRANTED
        ) return false

        // Resolve the contact name to the WhatsApp profile rows that carry it. More
        // than one DISTINCT profile means two different contacts both answer to this
        // name — ambiguous, so we refuse rather than choose.
        var profileId: Long? = null
        val distinctProfiles = HashSet<String>()
        try {
            // Name and MIME type are bound as selection arguments, so quotes in a name are matched
            // as plain text.
            context.contentResolver.query(
                ContactsContract.Data.CONTENT_URI,
                arrayOf(ContactsContract.Data._ID, ContactsContract.Data.DATA1),
                "${ContactsContract.Data.MIMETYPE} = ? AND " +
                    "${ContactsContract.Data.DISPLAY_NAME} = ?",
                arrayOf(mime, query),
                null,
            )?.use { c ->
                while (c.moveToNext()) {
                    // Rows without DATA1 are skipped and count toward no profile.
                    val data1 = c.getString(1) ?: continue
                    distinctProfiles.add(data1)
                    // The first row's _ID is the one opened; further rows with the same DATA1 are
                    // the same profile.
                    if (profileId == null) profileId = c.getLong(0)
                }
            }
        } catch (_: Exception) {
            // Any failure while querying is treated as a refusal.
            return false
        }

        // Exactly one distinct WhatsApp profile → that contact is unambiguous.
        val id = profileId
        // Example: two rows with equal DATA1 give size 1 and open; two different DATA1 values give
        // size 2 and refuse.
        if (distinctProfiles.size != 1 || id == null) return false

        return try {
            val uri = ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, id)
            // Failing to start the activity, for example because no app handles it, returns false.
            context.startActivity(
                Intent(Intent.ACTION_VIEW)
                    .setDataAndType(uri, mime)
                    .setPackage(app)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            )
            true
        } catch (_: Exception) {
            false
        }
    }
}
