package com.dorridor.iam.device

import android.Manifest
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.ContactsContract
import androidx.core.content.ContextCompat
import org.json.JSONArray
import org.json.JSONObject

/**
 * On-device contact resolution for call commands: maps a spoken name to contacts
 * and their phone numbers in-process. Read-only: nothing here writes anything.
 */
object ContactsLookup {

    /**
     * This caps the contacts returned. Skipped rows and contacts without numbers do not count
     * toward it.
     */
    private const val MATCHES_MAX = 5

    fun granted(context: Context): Boolean =
        ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) ==
            PackageManager.PERMISSION_GRANTED

    /** Phone-bearing contacts matching [name], as a JSON array string:
     * `[{key, name, numbers: [..]}, ...]`. `"[]"` without permission or without a
     * name match. */
    fun matching(context: Context, name: String): String {
        val arr = JSONArray()
        // A blank name returns "[]" without querying.
        if (!granted(context) || name.isBlank()) return arr.toString()
        val filter = Uri.withAppendedPath(
            ContactsContract.Contacts.CONTENT_FILTER_URI,
            Uri.encode(name.trim()),
        )
        val projection = arrayOf(
            ContactsContract.Contacts.LOOKUP_KEY,
            ContactsContract.Contacts.DISPLAY_NAME_PRIMARY,
        )
        try {
            context.contentResolver.query(
                filter, projection, ContactsContract.Contacts.HAS_PHONE_NUMBER + " = 1", null, null,
            )?.use { cursor ->
                while (cursor.moveToNext() && arr.length() < MATCHES_MAX) {
                    // Rows missing a key or a name are skipped.
                    val key = cursor.getString(0) ?: continue
                    val displayName = cursor.getString(1) ?: continue
                    // This runs one more query per contact. If it throws, the outer catch ends the
                    // scan and returns only the contacts already collected.
                    val numbers = numbersOf(context, key)
                    if (numbers.length() == 0) continue  // no usable numbers → not a match
                    arr.put(JSONObject().put("key", key).put("name", displayName).put("numbers", numbers))
                }
            }
        } catch (e: Exception) {
            // A failed query is treated as no match; whatever was collected is returned.
        }
        return arr.toString()
    }

    /** One contact re-fetched by lookup key, as `{key, name, numbers: [..]}`, or null
     * without permission, for a blank key, or when the contact can't be read. */
    fun contact(context: Context, key: String): String? {
        if (!granted(context) || key.isBlank()) return null
        val uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI, Uri.encode(key))
        try {
            context.contentResolver.query(
                uri, arrayOf(ContactsContract.Contacts.DISPLAY_NAME_PRIMARY), null, null, null,
            )?.use { cursor ->
                if (!cursor.moveToFirst()) return null
                // If the phone query throws, the catch below turns the whole result into null.
                val numbers = numbersOf(context, key)
                return JSONObject()
                    .put("key", key)
                    .put("name", cursor.getString(0) ?: "")
                    .put("numbers", numbers)
                    .toString()
            }
        } catch (e: Exception) {
            // A failed query is treated as a missing contact.
        }
        return null
    }

    /** Copy one number to the system clipboard. True if a clipboard service is
     * available. */
    fun copy(context: Context, text: String): Boolean {
        // This returns false when the service is missing or is not a ClipboardManager.
        val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager
            ?: return false
        cm.setPrimaryClip(ClipData.newPlainText("Number", text))
        return true
    }

    /** Distinct phone numbers of the contact with [lookupKey], deduplicated by their
     * normalized form (or digits and '+' when none is stored). */
    private fun numbersOf(context: Context, lookupKey: String): JSONArray {
        val arr = JSONArray()
        val seen = HashSet<String>()
        context.contentResolver.query(
            ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
            arrayOf(
                ContactsContract.CommonDataKinds.Phone.NUMBER,
                ContactsContract.CommonDataKinds.Phone.NORMALIZED_NUMBER,
            ),
            ContactsContract.CommonDataKinds.Phone.LOOKUP_KEY + " = ?",
            arrayOf(lookupKey), null,
        )?.use { cursor ->
            while (cursor.moveToNext()) {
                val raw = cursor.getString(0)?.trim() ?: continue
                // With no stored normalized form, only digits and '+' are kept, so "555-0100" and
                // "555 0100" both become "5550100" and count as one number.
                val normalized = cursor.getString(1)
                    ?: raw.filter { it.isDigit() || it == '+' }
                // Empty raw values are skipped before reaching the set. The first raw spelling of
                // each normalized form is the one returned.
                if (raw.isNotEmpty() && seen.add(normalized)) arr.put(raw)
            }
        }
        return arr
    }
}
