@file:JvmName("ScpCryptoKt")

package su.seltenix.control

import java.io.IOException

/** Байты из hex-строки (по 2 символа на байт, порядок сохраняется). */
fun hexToLe32(hex: String): ByteArray =
    hex.chunked(2).map { it.toInt(16).toByte() }.toByteArray()

/**
 * Each byte becomes two lowercase hex digits, for example 0x0a gives "0a".
 */
@Throws(IOException::class)
fun leToHex(le: ByteArray): String =
    le.joinToString("") { "%02x".format(it) }
