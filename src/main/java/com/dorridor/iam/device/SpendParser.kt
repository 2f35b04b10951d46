package com.dorridor.iam.device

/**
 * Recognises a payment-app's money notification and reads a spend from it.
 *
 * The rule that keeps this honest: **no direction word ⇒ not a spend**. We never infer a
 * spend from an amount alone, and a notification carrying any of the [NOT_SPEND] words is
 * skipped. The amount is the first one that follows a currency cue.
 */
object SpendParser {

    // An amount after a currency cue: rupee sign / Rs / Rs. / INR (word-boundary guarded so we
    // never latch onto the tail of a longer token).
    private val AMOUNT =
        Regex("""(?:₹|\brs\.?|\binr)\s*([0-9][0-9,]*(?:\.[0-9]{1,2})?)""", RegexOption.IGNORE_CASE)

    // A money-OUT verb we'll trust.
    private val DEBIT = Regex(
        """\b(paid|sent|debited|spent|payment of|purchase|withdrawn|transferred)\b""",
        RegexOption.IGNORE_CASE
    )

    // Words that mean it's NOT (yet) money out — or aren't a transaction at all. "request" has
    // the (ed|s) optional so "requested"/"requests" are caught as well as the bare "request".
    private val NOT_SPEND = Regex(
        """\b(received|credited|refund(ed)?|cashback|request(ed|s)?|collect|failed|declined|reversed|pending|due|bill generated|otp|one.time|verification code|reward)\b""",
        RegexOption.IGNORE_CASE
    )

    /** [title] is optional: some apps put the money sentence there, others use the body.
     *  We scan title+body together but the same verb+amount guards keep it strict. */
    fun parse(title: String?, text: String?, app: String): Spend? {
        // Title and body are joined across a newline, which PAYEE treats as a stop, so a payee
        // never runs from the title into the body.
        val whole = listOfNotNull(title, text).joinToString(" \n ").trim()
        // The veto runs first, so "paid" next to "refunded" is still rejected; a null or blank
        // title and body leave an empty string.
        if (whole.isEmpty() || NOT_SPEND.containsMatchIn(whole) || !DEBIT.containsMatchIn(whole)) return null

        // The first cue wins, so a balance quoted after the paid amount isn't read.
        val m = AMOUNT.find(whole) ?: return null
        // Indian digit grouping is stripped: "₹1,23,456.50" reads as 123456.5.
        val amount = m.groupValues[1].replace(",", "").toDoubleOrNull() ?: return null
        // 1 crore cap: anything above is taken as implausible.
        if (amount <= 0.0 || amount > 10_000_000.0) return null

        return Spend(amount = amount, payee = payeeOf(whole), app = app)
    }

    const val PAYEE_MAX = 40
    // The nominee, if a preposition names one before a trailing stop ("on"/"via"/"ref"/"a/c"/…,
    // punctuation, or end). Group captures a payee-shaped candidate for [payeeOf] to vet.
    private val PAYEE =
        Regex("""\b(?:paid to|sent to|to vpa|to|at)\s+([A-Za-z0-9@&.' _-]{2,60}?)(?=\s+(?:on|via|using|from|ref|upi|txn|for|with|avl|bal|a/c)\b|[.,;:!\n]|$)""",
            RegexOption.IGNORE_CASE)
    // Candidates that start like an account, card, bank or UPI phrase rather than a name.
    // A rejected candidate falls back to the next match.
    private val NOT_PAYEE = Regex(
        """^(?:a/?c|account|card|your|the|you|xx|\*|bank|upi|vpa)\b""",
        RegexOption.IGNORE_CASE
    )

    // The first candidate of at least two characters that isn't an account phrase and contains
    // a letter, cut to [PAYEE_MAX].
    fun payeeOf(words: String): String? {
        for (match in PAYEE.findAll(words)) {
            // Trailing dots, dashes and underscores go with their spaces: "Shop -" becomes "Shop".
            val candidate = match.groupValues[1].trim().trimEnd('.', '-', '_').trim()
            if (candidate.length < 2 ||
                NOT_PAYEE.containsMatchIn(candidate) ||
                candidate.none { it.isLetter() }) continue
            // Trimmed again so a cut landing on a space leaves no trailing blank.
            return candidate.take(PAYEE_MAX).trim()
        }
        return null
    }

}
