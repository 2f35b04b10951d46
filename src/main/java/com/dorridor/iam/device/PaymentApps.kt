package com.dorridor.iam.device

/**
 * Known payment, bank and messaging apps by package name, with a display name for each.
 */
object PaymentApps {

  /**
   * Keys are exact package names. Both SMS apps map to "Bank SMS", so display names aren't unique.
   */
  val NAMES: Map<String, String> = mapOf(
    "com.google.android.apps.nbu.paisa.user" to "Google Pay",
    "com.phonepe.app" to "PhonePe",
    "net.one97.paytm" to "Paytm",
    "in.org.npci.upiapp" to "BHIM",
    "com.dreamplug.androidapp" to "CRED",
    "com.mobikwik_new" to "MobiKwik",
    "com.freecharge.android" to "Freecharge",
    "in.amazon.mShop.android.shopping" to "Amazon Pay",

    "com.snapwork.hdfc" to "HDFC Bank",
    "com.csam.icici.bank.imobile" to "ICICI Bank",
    "com.sbi.lotusintouch" to "SBI YONO",
    "com.axis.mobile" to "Axis Bank",
    "com.msf.kbank.mobile" to "Kotak Bank",

    // SMS apps, for bank transaction alerts.
    "com.google.android.apps.messaging" to "Bank SMS",
    "com.samsung.android.messaging" to "Bank SMS",
  )

  /**
   * Null for any package not listed; there is no prefix matching.
   */
  fun nameOf(pkg: String): String? = NAMES[pkg]
}
