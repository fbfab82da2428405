/*
 * Encrypts and decrypts byte arrays with AES-GCM under one per-device key, reading and writing a
 * base64 token of the 12-byte IV followed by ciphertext and tag. Each call fetches the key first.
 * On API 23 and later it is a 256-bit AndroidKeyStore key created under a fixed alias on first
 * use; on older versions it is 32 random bytes in an app-private file. A token opens only while
 * the key that made it still exists.
 */
package su.seltenix.control

import android.content.Context
import android.os.Build
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties

import java.io.File
import java.security.KeyStore
import java.security.SecureRandom

import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Symmetric device key kept in AndroidKeyStore (on Android 6+)
 * or in an app-private file on older versions.
 */
object KeystoreCipher {
    private const val KEY_ALIAS = "spry_master_aes_v1"
    private const val ANDROID_KEYSTORE = "AndroidKeyStore"
    private const val GCM_TAG_BITS = 128
    private const val IV_LEN = 12

    private const val FILE_KEY = "spry_master_aes_v1.key"

    /** encrypt returns base64(iv || ciphertext). */
    fun encrypt(context: Context, plain: ByteArray): String {
        val key = getOrCreateKey(context)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // No IV is passed, so the cipher generates a fresh one for each call.
        cipher.init(Cipher.ENCRYPT_MODE, key)
        val iv = cipher.iv
        if (iv.size != IV_LEN) {
            throw IllegalArgumentException("неожиданная длина IV: ${iv.size}")
        }
        val ct = cipher.doFinal(plain)
        // The IV is prepended so decrypt can split it off again; ct already ends with the 16-byte
        // GCM tag.
        return ScpCrypto.b64(iv + ct)
    }

    /** decrypt takes base64(iv || ciphertext) and returns plaintext. */
    fun decrypt(context: Context, token: String): ByteArray {
        val raw = ScpCrypto.b64d(token)
        // A token no longer than the IV has no ciphertext or tag left, so it is rejected before
        // any key lookup.
        if (raw.size <= IV_LEN) {
            throw IllegalArgumentException("повреждённый сейф: слишком короткий")
        }
        val key = getOrCreateKey(context)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        val spec = GCMParameterSpec(GCM_TAG_BITS, raw, 0, IV_LEN)
        cipher.init(Cipher.DECRYPT_MODE, key, spec)
        // doFinal checks the tag and throws if the token was altered or made under another key.
        return cipher.doFinal(raw, IV_LEN, raw.size - IV_LEN)
    }

    val isFileBackedKey: Boolean get() = Build.VERSION.SDK_INT < 23

    private fun getOrCreateKey(context: Context): SecretKey {
        if (Build.VERSION.SDK_INT >= 23) {
            return keystoreKey()
        }
        return fileKey(context)
    }

    private fun keystoreKey(): SecretKey {
        val ks = KeyStore.getInstance(ANDROID_KEYSTORE)
        ks.load(null)
        // An existing entry under the alias is reused; otherwise a new key is generated and kept
        // by the keystore under that alias.
        val entry = ks.getEntry(KEY_ALIAS, null)
        if (entry is KeyStore.SecretKeyEntry) {
            return entry.secretKey
        }
        val gen = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, ANDROID_KEYSTORE)
        gen.init(
            KeyGenParameterSpec.Builder(
                KEY_ALIAS,
                KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
            )
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .setRandomizedEncryptionRequired(true)
                .build()
        )
        return gen.generateKey()
    }

    private fun fileKey(context: Context): SecretKey {
        val f = File(context.getDir("secrets", Context.MODE_PRIVATE), FILE_KEY)
        // Only a file of exactly 32 bytes is reused; a missing or wrong-sized file is overwritten
        // with a new random key, after which earlier tokens can no longer be decrypted.
        if (f.isFile && f.length() == 32L) {
            return SecretKeySpec(f.readBytes(), KeyProperties.KEY_ALGORITHM_AES)
        }
        val key = ByteArray(32)
        SecureRandom().nextBytes(key)
        f.parentFile?.mkdirs()
        f.writeBytes(key)
        try {
            // Removes read permission for everyone, then grants it back to the owner only.
            f.setReadable(false, false)
            f.setReadable(true, true)
        } catch (_: Exception) {
            // Файл всё равно лежит в private storage.
        }
        return SecretKeySpec(key, KeyProperties.KEY_ALGORITHM_AES)
    }
}
