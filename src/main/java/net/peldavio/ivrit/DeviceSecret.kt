/*
 * Keeps a device token encrypted with an AES-GCM key held in the Android Keystore, and stores the
 * ciphertext next to the plain base and learner strings in the private "device" preferences. save
 * encrypts the token and commits all three values together; token reverses the encryption. Both
 * get their key through key(), which creates it on first use.
 */
package net.peldavio.ivrit

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import java.security.KeyStore

class DeviceSecret(context: Context) {
    private val preferences = context.getSharedPreferences("device", Context.MODE_PRIVATE)
    private val alias = "ivrit-device-token"

    /**
     * Looks up the key under alias and generates it only when absent, so every later call reuses
     * the same key; the spec allows encrypt and decrypt with GCM and no padding, matching the
     * cipher string used below.
     */
    private fun key(): SecretKey {
        val store = KeyStore.getInstance("AndroidKeyStore")
        store.load(null)
        (store.getKey(alias, null) as? SecretKey)?.let { return it }
        val generator =
            KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
        generator.init(
            KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .build(),
        )
        return generator.generateKey()
    }

    /**
     * Returns null when nothing is saved; any failure, such as a malformed payload or a tag
     * mismatch, also becomes null through getOrNull instead of throwing.
     */
    fun token(): String? = runCatching {
        // Stored form is "iv.ciphertext", each part Base64 without line breaks, as save writes it.
        val payload = preferences.getString("token", null)?.split('.') ?: return null
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(
            Cipher.DECRYPT_MODE,
            key(),
            GCMParameterSpec(128, Base64.decode(payload[0], Base64.NO_WRAP)),
        )
        cipher.doFinal(Base64.decode(payload[1], Base64.NO_WRAP)).decodeToString()
    }.getOrNull()

    fun save(base: String, session: DeviceSession) {
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // No IV is passed, so the cipher picks a fresh one, which is read back from cipher.iv
        // below.
        cipher.init(Cipher.ENCRYPT_MODE, key())
        val encrypted = cipher.doFinal(session.token.encodeToByteArray())
        val payload = listOf(cipher.iv, encrypted).joinToString(".") {
            Base64.encodeToString(it, Base64.NO_WRAP)
        }

        // commit writes synchronously and returns false on failure; check turns that into an
        // IllegalStateException.
        check(
            preferences.edit()
                .putString("token", payload)
                .putString("base", base)
                .putString("learner", session.learnerId)
                .commit()
        )
    }

    fun base(): String? = preferences.getString("base", null)

    fun learner(): String? = preferences.getString("learner", null)

    fun clear() {
        // Removes token, base and learner together; apply writes asynchronously.
        preferences.edit().clear().apply()
    }
}
