package su.seltenix.control

import java.math.BigInteger
import java.security.MessageDigest

/**
 * Pure Kotlin RFC 8032 Ed25519.
 * Uses Java's built-in MessageDigest for SHA-512 and BigInteger for
 * field arithmetic.
 */
object Ed25519 {

    // Prime of the curve field: 2^255 - 19
    private val P = BigInteger.TWO.pow(255).subtract(BigInteger.valueOf(19))
    // Order of the base point subgroup
    private val L = BigInteger("7237005577332262213973186563042994240857116359379907606001950938285454250989")
    // Edwards curve d parameter: -121665/121666 mod P
    private val D = BigInteger.valueOf(-121665)
        .multiply(BigInteger.valueOf(121666).modInverse(P)).mod(P)
    // 2d mod P
    private val D2 = D.shiftLeft(1).mod(P)
    // Square root of -1 mod P: 2^((P-1)/4)
    private val SQRT_M1 = BigInteger.TWO.modPow(
        P.subtract(BigInteger.ONE).divide(BigInteger.valueOf(4)), P
    )
    // Base point coordinates (canonical affine)
    private val BX = BigInteger("15112221349535400772501151409588531511454012693041857206046113283949847762202")
    private val BY = BigInteger("46316835694926478169428394003475163141307993866256225615783033603165251855960")
    // Base point in extended homogeneous coordinates: (X:Y:Z:T) = (BX, BY, 1, BX*BY)
    private val BASE = Pt(BX, BY, BigInteger.ONE, BX.multiply(BY).mod(P))
    // Identity element: (0, 1, 1, 0)
    private val IDENTITY = Pt(BigInteger.ZERO, BigInteger.ONE, BigInteger.ONE, BigInteger.ZERO)

    // Point in extended homogeneous coordinates (X, Y, Z, T)
    // x = X/Z, y = Y/Z, T = XY/Z
    private class Pt(val x: BigInteger, val y: BigInteger, val z: BigInteger, val t: BigInteger)

    /** Add two points on the Edwards curve (extended homogeneous coordinates). */
    private fun add(p1: Pt, p2: Pt): Pt {
        // These are unified addition formulas, also valid when p1 == p2. scalarMult relies on this
        // to double via add(r, r).
        val a = p1.y.subtract(p1.x).multiply(p2.y.subtract(p2.x)).mod(P)
        val b = p1.y.add(p1.x).multiply(p2.y.add(p2.x)).mod(P)
        val c = p1.t.multiply(p2.t).multiply(D2).mod(P)
        val d = p1.z.multiply(p2.z).shiftLeft(1).mod(P)
        val e = b.subtract(a).mod(P)
        val f = d.subtract(c).mod(P)
        val g = d.add(c).mod(P)
        val h = b.add(a).mod(P)
        val x3 = e.multiply(f).mod(P)
        val y3 = g.multiply(h).mod(P)
        val z3 = f.multiply(g).mod(P)
        val t3 = e.multiply(h).mod(P)
        return Pt(x3, y3, z3, t3)
    }

    /** Scalar multiplication: r = s · p. */
    private fun scalarMult(s: BigInteger, p: Pt): Pt {
        var r = IDENTITY
        // Double-and-add from the top bit. A zero scalar runs no iterations and returns IDENTITY.
        for (i in (s.bitLength() - 1) downTo 0) {
            r = add(r, r)
            if (s.testBit(i)) r = add(r, p)
        }
        return r
    }

    /** Modular inverse of Z via Fermat's little theorem: Z^(P-2). */
    private fun zInv(p: Pt): BigInteger = p.z.modPow(P.subtract(BigInteger.TWO), P)

    /** Encode a point into the 32-byte RFC 8032 format. */
    private fun encode(p: Pt): ByteArray {
        // Fermat inversion requires Z to be non-zero mod P.
        val inv = zInv(p)
        val x = p.x.multiply(inv).mod(P)
        val y = p.y.multiply(inv).mod(P)
        val out = bigIntToLe32(y)
        // y < P < 2^255 leaves the top bit of byte 31 free to hold the parity of x.
        if (x.testBit(0)) out[31] = (out[31].toInt() or 0x80).toByte()
        return out
    }

    /** Decode a 32-byte RFC 8032 point into a point in extended coordinates. */
    private fun decodePoint(s: ByteArray): Pt {
        require(s.size == 32) { "точка: нужно 32 байта" }
        val sign = (s[31].toInt() and 0x80) != 0
        val copy = s.copyOf()
        // The sign bit must be cleared before y is read. A y at or above P is reduced mod P, not
        // rejected.
        copy[31] = (copy[31].toInt() and 0x7f).toByte()
        val y = leToBigInt(copy).mod(P)
        val yy = y.multiply(y).mod(P)
        val u = yy.subtract(BigInteger.ONE).mod(P)
        val v = D.multiply(yy).add(BigInteger.ONE).mod(P)
        // Candidate square root of u/v: x = u·v³·(u·v⁷)^((P−5)/8).
        val x = u.multiply(v.modPow(BigInteger.valueOf(3), P)).mod(P)
            .multiply(
                u.multiply(v.modPow(BigInteger.valueOf(7), P)).mod(P)
                    .modPow(P.subtract(BigInteger.valueOf(5)).divide(BigInteger.valueOf(8)), P)
            ).mod(P)
        val vx2 = v.multiply(x.multiply(x).mod(P)).mod(P)
        // If v·x² = u, x is a root. If it equals −u, x·√−1 is a root. Otherwise u/v has no root
        // and the point is off the curve.
        val actualX = when (vx2) {
            u, u.subtract(P) -> x
            P.subtract(u), u.negate().mod(P) -> x.multiply(SQRT_M1).mod(P)
            else -> throw IllegalArgumentException("точка не на кривой")
        }
        // x = 0 has no odd counterpart, so a set sign bit cannot be honoured.
        if (actualX == BigInteger.ZERO && sign) throw IllegalArgumentException("точка не на кривой")
        // Pick the root whose parity matches the encoded sign bit.
        val finalX = if (actualX.testBit(0) != sign) P.subtract(actualX).mod(P) else actualX
        return Pt(finalX, y, BigInteger.ONE, finalX.multiply(y).mod(P))
    }

    /** SHA-512 digest using Java's built-in MessageDigest. */
    private fun sha512(data: ByteArray): ByteArray =
        MessageDigest.getInstance("SHA-512").digest(data)

    /** Scalar from a 32-byte seed (clamped): a, prefix */
    private fun scalarFromSeed(seed: ByteArray): Pair<BigInteger, ByteArray> {
        val h = sha512(seed)
        val a = h.copyOfRange(0, 32)
        // Clamping makes the scalar a multiple of 8 with bit 254 set.
        a[0] = (a[0].toInt() and 0xf8).toByte()        // clear low 3 bits
        a[31] = (a[31].toInt() and 0x7f).toByte()      // clear high bit
        a[31] = (a[31].toInt() or 0x40).toByte()        // set bit 254
        // The second hash half is the nonce prefix and never becomes part of the key.
        return leToBigInt(a) to h.copyOfRange(32, 64)
    }

    fun publicFromSeed(seed: ByteArray): ByteArray {
        require(seed.size == 32)
        val (a, _) = scalarFromSeed(seed)
        return encode(scalarMult(a, BASE))
    }

    fun sign(seed: ByteArray, message: ByteArray): ByteArray {
        require(seed.size == 32)
        val (a, prefix) = scalarFromSeed(seed)
        val pub = encode(scalarMult(a, BASE))
        // The nonce is derived from the prefix and the message, so the same seed and message
        // always give the same signature.
        val r = leToBigInt(sha512(prefix + message)).mod(L)
        val rEnc = encode(scalarMult(r, BASE))
        // Challenge k = SHA-512(R ‖ A ‖ M) mod L.
        val k = leToBigInt(sha512(rEnc + pub + message)).mod(L)
        val s = r.add(k.multiply(a)).mod(L)
        // The 64-byte signature is R followed by S, with S < L.
        return rEnc + bigIntToLe32(s)
    }

    fun verify(pub: ByteArray, message: ByteArray, sig: ByteArray): Boolean {
        return try {
            require(pub.size == 32 && sig.size == 64)
            val a = decodePoint(pub)
            val r = decodePoint(sig.copyOfRange(0, 32))
            val s = leToBigInt(sig.copyOfRange(32, 64))
            // An S at or above L is refused, so each signature has only one accepted encoding.
            if (s >= L) return false
            val k = leToBigInt(sha512(sig.copyOfRange(0, 32) + pub + message)).mod(L)
            // Check: s·B = R + k·A
            // Compare in extended coordinates: X1*Z2 == X2*Z1 && Y1*Z2 == Y2*Z1
            val left = scalarMult(s, BASE)
            val right = add(r, scalarMult(k, a))
            // Cross-multiplying by Z compares the points without inverting.
            left.x.multiply(right.z).mod(P) == right.x.multiply(left.z).mod(P) &&
                left.y.multiply(right.z).mod(P) == right.y.multiply(left.z).mod(P)
        } catch (e: Exception) {
            // Bad sizes, off-curve points or any other failure yield false instead of an
            // exception.
            false
        }
    }
}
