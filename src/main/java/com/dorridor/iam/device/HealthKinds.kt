package com.dorridor.iam.device

/** Maps an exercise type code to a coarse activity kind; codes not named here give "other". */
object HealthKinds {
    /**
     * Unlisted codes give "other" rather than failing.
     */
    fun of(type: Int): String = when (type) {
        37, 79 -> "walking"
        56, 57 -> "running"
        8, 9 -> "cycling"
        73, 74 -> "swimming"
        83, 48 -> "yoga"
        70, 13, 81 -> "strength"
        76, 14, 2, 5 -> "sport"
        else -> "other"
    }
}
