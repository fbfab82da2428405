package su.seltenix.control

/** Признак бета-версии по имени версии. */
object BetaMark {
    /**
     * Case-insensitive substring match, so "1.0-BETA2" counts, as does any name merely containing
     * those letters.
     */
    fun isBeta(versionName: String): Boolean = versionName.contains("beta", ignoreCase = true)
}
