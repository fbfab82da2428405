package su.seltenix.control

import java.math.BigInteger

/** Little-endian byte array to a non-negative BigInteger (Ed25519 wire format). */
internal fun leToBigInt(le: ByteArray): BigInteger = BigInteger(1, le.reversedArray())

/** Non-negative BigInteger to a 32-byte little-endian array (Ed25519 wire format). */
internal fun bigIntToLe32(v: BigInteger): ByteArray {
    // toByteArray is big-endian and may carry an extra leading zero sign byte. Copying from the
    // low end drops it, and short values are zero-padded.
    val be = v.toByteArray()
    val out = ByteArray(32)
    var i = be.size - 1
    var j = 0
    while (i >= 0 && j < 32) {
        out[j++] = be[i--]
    }
    return out
}
