/*
 * Finds the single phone number stored for a contact whose display name equals the given name, and
 * returns it in E.164 form. number queries the phone rows with that exact name and collects their
 * contact ids and normalised numbers into sets. It answers only when each set holds exactly one
 * entry. normalise takes the region from the SIM's country and falls back to the default locale.
 */
package com.dorridor.iam.device

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.provider.ContactsContract
import android.telephony.PhoneNumberUtils
import android.telephony.TelephonyManager

import androidx.core.content.ContextCompat

import java.util.HashSet
import java.util.Locale

/**
 * Looks up a contact's phone number by display name, on the device.
 *
 * It answers only when the name matches exactly one contact with exactly one number
 * (after E.164 normalisation); anything else, or a missing READ_CONTACTS grant, is null.
 */
object ContactLookup {
	fun number(
		context: Context,
		name: String,
	): String? {
		val query = name.trim()
		if (query.isEmpty()) return null
		if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) !=
			PackageManager.PERMISSION_GRANTED
		) {
			return null
		}

		// Every contact the name matches, and every number on each, so that a shared name
		// or several numbers give no answer rather than a guess.
		val contacts = HashSet<Long>()
		val numbers = HashSet<String>()
		try {
			context.contentResolver
				.query(
					ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
					arrayOf(
						ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
						ContactsContract.CommonDataKinds.Phone.NUMBER,
					),
					"${ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME} = ?",
					arrayOf(query),
					null,
				)?.use { cursor ->
					while (cursor.moveToNext()) {
						// The column indices follow the projection: 0 is the contact id and 1 is
						// the number.
						contacts.add(cursor.getLong(0))
						val raw = cursor.getString(1) ?: continue
						// Variants of one number collapse in the set. Under region US, "(650)
						// 555-0100" and "650-555-0100" both become "+16505550100" and count once.
						// Numbers that cannot be normalised are dropped, so a contact left with
						// none gives null.
						normalise(context, raw)?.let { numbers.add(it) }
					}
				}
		} catch (e: Exception) {
			// The provider can throw; there is then no answer.
			return null
		}

		// Exactly one person, with exactly one reachable number, or no answer.
		return if (contacts.size == 1 && numbers.size == 1) numbers.first() else null
	}

	private fun normalise(
		context: Context,
		raw: String,
	): String? {
		val telephony = context.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
		// simCountryIso comes back in lower case, such as "us", which is why the region is
		// uppercased below.
		val region = telephony?.simCountryIso?.takeIf { it.isNotEmpty() } ?: Locale.getDefault().country
		return try {
			PhoneNumberUtils.formatNumberToE164(raw, region.uppercase(Locale.ROOT))
		} catch (e: Exception) {
			null
		}
	}
}
