package su.seltenix.control

/**
 * Duration in milliseconds: 3000 ms is three seconds.
 */
private const val PLAYER_HINT_MS = 3000L
