/*
 * Wraps the SCP/1 crypto primitives as stateless helpers: SHA-256 via MessageDigest, HKDF-SHA256
 * built from HmacSHA256 (extract, then expand), Ed25519 and X25519 calls passed to the Ed25519 and
 * X25519 objects, and base64, hex and fingerprint formatting. Each call creates its own digest or
 * Mac instance, so calls share no state.
 */
package su.seltenix.control

import java.util.Base64
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import java.security.MessageDigest

/** Крипто-примитивы SCP/1: SHA-256, HKDF-SHA256, Ed25519, X25519, base64, fingerprint. */
object ScpCrypto {

    fun sha256(data: ByteArray): ByteArray =
        MessageDigest.getInstance("SHA-256").digest(data)

    fun hkdfSha256(ikm: ByteArray, salt: ByteArray, info: ByteArray, length: Int): ByteArray {
        // An empty salt becomes 32 zero bytes, the HMAC-SHA256 output length, as HKDF prescribes.
        val realSalt = if (salt.isEmpty()) ByteArray(32) else salt
        val prkMac = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(realSalt, "HmacSHA256")) }
        val prk = prkMac.doFinal(ikm)

        val okm = ByteArray(length)
        var t = ByteArray(0)
        var pos = 0
        var counter = 1
        // Expand step: block i is HMAC(PRK, previous block || info || i), and the counter is
        // written as a single byte starting at 1. For length 42, two blocks run, copying 32 bytes
        // and then 10.
        while (pos < length) {
            val mac = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(prk, "HmacSHA256")) }
            mac.update(t)
            mac.update(info)
            mac.update(counter.toByte())
            t = mac.doFinal()
            val n = minOf(t.size, length - pos)
            System.arraycopy(t, 0, okm, pos, n)
            pos += n
            counter++
        }
        return okm
    }

    fun ed25519Sign(seed: ByteArray, message: ByteArray): ByteArray = Ed25519.sign(seed, message)
    fun ed25519Verify(pub: ByteArray, message: ByteArray, sig: ByteArray): Boolean = Ed25519.verify(pub, message, sig)
    fun ed25519Public(seed: ByteArray): ByteArray = Ed25519.publicFromSeed(seed)

    fun x25519Public(seed: ByteArray): ByteArray = X25519.publicFromPrivate(seed)
    fun x25519Shared(seed: ByteArray, peerPublic: ByteArray): ByteArray = X25519.sharedSecret(seed, peerPublic)

    /** fingerprint(pub) = первые 8 байт SHA-256(pub) hex, по 2 через ':'. */
    fun fingerprint(pub: ByteArray): String {
        // Eight digest bytes give 16 hex chars, which are then split into pairs and joined by ':'
        // as ab:cd:..., 23 chars in all.
        val fp = sha256(pub).take(8).joinToString("") { "%02x".format(it) }
        return fp.chunked(2).joinToString(":")
    }

    fun b64(data: ByteArray): String = Base64.getEncoder().encodeToString(data)
    /**
     * trim drops surrounding whitespace, such as a trailing newline from a pasted key, before
     * decoding.
     */
    fun b64d(text: String): ByteArray = Base64.getDecoder().decode(text.trim())
}

/** Байты из hex-строки (по 2 символа на байт, порядок сохраняется). */
fun hexToBytes(hex: String): ByteArray =
    hex.chunked(2).map { it.toInt(16).toByte() }.toByteArray()

/**
 * Writes two lowercase hex digits per byte, the reverse of hexToBytes.
 */
fun bytesToHex(bytes: ByteArray): String =
    bytes.joinToString("") { "%02x".format(it) }
