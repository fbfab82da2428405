/*
 * Computes X25519 public keys and shared secrets with BigInteger arithmetic modulo 2^255−19. Both
 * entry points clamp the seed into a scalar, mask the top bit of the input u-coordinate, then run
 * the Montgomery ladder. The ladder's result is x2/z2. Calls share no mutable state.
 */
package su.seltenix.control

import java.math.BigInteger

/**
 * X25519 (RFC 7748) на голом Kotlin/Java — без Android Keystore.
 */
object X25519 {
    private val P: BigInteger = BigInteger.TWO.pow(255).subtract(BigInteger.valueOf(19))
    private val A24: BigInteger = BigInteger.valueOf(121665) // (A - 2) / 4, A = 486662
    private val BASE: ByteArray = ByteArray(32).apply { this[0] = 9 } // u = 9

    /**
     * The seed is copied first, so the caller's array is never changed.
     */
    private fun clamp(seed: ByteArray): BigInteger {
        val a = seed.copyOf()
        a[0] = (a[0].toInt() and 0xf8).toByte()
        a[31] = (a[31].toInt() and 0x7f).toByte()
        // Clearing three low bits and bit 255 and setting bit 254 gives the scalar form RFC 7748
        // requires.
        a[31] = (a[31].toInt() or 0x40).toByte()
        return leToBigInt(a)
    }

    fun publicFromPrivate(seed: ByteArray): ByteArray = ladder(clamp(seed), leToBigInt(maskU(BASE)))

    fun sharedSecret(seed: ByteArray, peerPublic: ByteArray): ByteArray =
        ladder(clamp(seed), leToBigInt(maskU(peerPublic)))

    // u берётся по модулю 2^255, т.е. старший бит (31, 0x80) — ИГНОРИРУЕМ (RFC 7748 §5). Маскируем.
    private fun maskU(u: ByteArray): ByteArray {
        require(u.size == 32)
        val c = u.copyOf()
        c[31] = (c[31].toInt() and 0x7f).toByte()
        return c
    }

    /** Лестница Монтгомери по u-координате (RFC 7748 §5). */
    private fun ladder(k: BigInteger, x1: BigInteger): ByteArray {
        val u = x1.mod(P)
        var x2 = BigInteger.ONE
        var z2 = BigInteger.ZERO
        var x3 = u
        var z3 = BigInteger.ONE
        var swap = false

        // Bit 255 is skipped because clamping always clears it.
        for (t in 254 downTo 0) {
            val kt = k.testBit(t)
            // The swap follows changes in the key bit, so swap holds the previous bit.
            if (swap != kt) { val tx = x2; x2 = x3; x3 = tx; val tz = z2; z2 = z3; z3 = tz }
            swap = kt

            val a = x2.add(z2).mod(P)
            val aa = a.multiply(a).mod(P)
            val b = x2.subtract(z2).mod(P)
            val bb = b.multiply(b).mod(P)
            val e = aa.subtract(bb).mod(P)
            val c = x3.add(z3).mod(P)
            val d = x3.subtract(z3).mod(P)
            val da = d.multiply(a).mod(P)
            val cb = c.multiply(b).mod(P)
            x3 = da.add(cb).mod(P).let { it.multiply(it).mod(P) }
            val dab = da.subtract(cb).mod(P)
            z3 = u.multiply(dab.multiply(dab).mod(P)).mod(P)
            x2 = aa.multiply(bb).mod(P)
            z2 = e.multiply(aa.add(A24.multiply(e)).mod(P)).mod(P)
        }
        if (swap) { x2 = x3; z2 = z3 }

        // The inverse of z2 comes from z2^(P−2) mod P, so a zero z2 gives zero.
        return x2.multiply(z2.modPow(P.subtract(BigInteger.TWO), P)).mod(P)
            .let { bigIntToLe32(it) }
    }
}
