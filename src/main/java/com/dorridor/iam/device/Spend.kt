package com.dorridor.iam.device

/** A spend: the amount, the payee if it's named, and the app it came from. */
data class Spend(val amount: Double, val payee: String?, val app: String)
