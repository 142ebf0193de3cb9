/*
 * Keeps the app's login session and a per-install device ID as one AES-GCM-encrypted JSON object
 * in private SharedPreferences, with the AES key held in the Android Keystore. Every write
 * rebuilds the whole JSON, encrypts it with a fresh nonce and stores
 * "base64(iv).base64(ciphertext)" under a single preference key; every read reverses those steps.
 * deviceId is settled once, at construction, and both save and clear write it back, so logging out
 * keeps it. A stored value that fails to decrypt or parse is deleted, and if nothing is written
 * before the next instance is built, that instance generates a new ID.
 */
package com.syteno.xinchengchexuan

import android.content.Context
import android.content.SharedPreferences
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import com.syteno.xinchengchexuan.app.AppSessionStore
import com.syteno.xinchengchexuan.app.StoredAccountSnapshot
import com.syteno.xinchengchexuan.app.StoredAppSession
import java.security.KeyStore
import java.util.UUID
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import org.json.JSONObject

class AndroidAppSessionStore(
    context: Context,
) : AppSessionStore {
    private val appContext = context.applicationContext
    private val preferences: SharedPreferences = appContext.getSharedPreferences(
        preferencesName,
        Context.MODE_PRIVATE,
    )

    /**
     * Runs during construction, so on first use it creates a Keystore key and commits to disk. It
     * must stay below preferences, because property initializers run in order and readPayload
     * needs preferences.
     */
    override val deviceId: String = readPayload()?.deviceId ?: run {
        val generatedDeviceId = UUID.randomUUID().toString()
        val generatedPayload = SessionPayload(
            deviceId = generatedDeviceId,
        )
        writePayload(generatedPayload)
        generatedDeviceId
    }

    /**
     * A session exists only when all four token fields are non-blank. For example, after clear()
     * the payload holds only deviceId, so this returns null. The account snapshot may be null.
     */
    override fun read(): StoredAppSession? {
        val payload = readPayload() ?: return null
        val accessToken = payload.accessToken?.takeIf(String::isNotBlank) ?: return null
        val accessTokenExpiresAt = payload.accessTokenExpiresAt?.takeIf(String::isNotBlank)
            ?: return null
        val refreshToken = payload.refreshToken?.takeIf(String::isNotBlank) ?: return null
        val refreshTokenExpiresAt = payload.refreshTokenExpiresAt?.takeIf(String::isNotBlank)
            ?: return null

        return StoredAppSession(
            accessToken = accessToken,
            accessTokenExpiresAt = accessTokenExpiresAt,
            refreshToken = refreshToken,
            refreshTokenExpiresAt = refreshTokenExpiresAt,
            accountSnapshot = payload.accountSnapshot,
        )
    }

    /**
     * Replaces the whole payload. Fields not in the session are not merged from the old value.
     */
    override fun save(session: StoredAppSession) {
        writePayload(
            SessionPayload(
                deviceId = deviceId,
                accessToken = session.accessToken,
                accessTokenExpiresAt = session.accessTokenExpiresAt,
                refreshToken = session.refreshToken,
                refreshTokenExpiresAt = session.refreshTokenExpiresAt,
                accountSnapshot = session.accountSnapshot,
            ),
        )
    }

    /**
     * Rewrites the payload rather than removing the key, so deviceId stays stored while the tokens
     * and snapshot are dropped.
     */
    override fun clear() {
        writePayload(
            SessionPayload(
                deviceId = deviceId,
            ),
        )
    }

    // A payload that cannot be decrypted or parsed is removed from storage.
    private fun readPayload(): SessionPayload? = runCatching {
        // runCatching is inline, so this return null leaves readPayload directly and skips the
        // removal below. A missing key therefore deletes nothing.
        val encrypted = preferences.getString(encryptedPayloadKey, null) ?: return null
        val json = JSONObject(decrypt(encrypted))
        // A missing deviceId makes getString throw, which deletes the payload. A blank one returns
        // null and leaves the stored value in place.
        val deviceId = json.getString(jsonDeviceIdKey).takeIf(String::isNotBlank) ?: return null

        // optString gives "" for absent keys, and takeIf turns that into null. A snapshot is built
        // only when a nickname is present, and then accountIsMerchant is required; without it the
        // require throws and the whole payload is discarded.
        SessionPayload(
            deviceId = deviceId,
            accessToken = json.optString(jsonAccessTokenKey).takeIf(String::isNotBlank),
            accessTokenExpiresAt = json.optString(jsonAccessTokenExpiresAtKey).takeIf(String::isNotBlank),
            refreshToken = json.optString(jsonRefreshTokenKey).takeIf(String::isNotBlank),
            refreshTokenExpiresAt = json.optString(jsonRefreshTokenExpiresAtKey).takeIf(String::isNotBlank),
            accountSnapshot = json.optString(jsonAccountNicknameKey)
                .takeIf(String::isNotBlank)
                ?.let { nickname ->
                    require(json.has(jsonAccountIsMerchantKey)) { "账号摘要格式无效" }

                    StoredAccountSnapshot(
                        nickname = nickname,
                        avatarUrl = json.optString(jsonAccountAvatarUrlKey).takeIf(String::isNotBlank),
                        bio = json.optString(jsonAccountBioKey).takeIf(String::isNotBlank),
                        isMerchant = json.getBoolean(jsonAccountIsMerchantKey),
                        salespersonId = json.optString(jsonAccountSalespersonIdKey).takeIf(String::isNotBlank),
                    )
                },
        )
    }.getOrElse {
        // Uses asynchronous apply, while writePayload uses a blocking commit.
        preferences.edit().remove(encryptedPayloadKey).apply()
        null
    }

    private fun writePayload(payload: SessionPayload) {
        val json = JSONObject().apply {
            // Null fields are left out, not written as JSON null, so a read sees them as absent.
            put(jsonDeviceIdKey, payload.deviceId)
            payload.accessToken?.let { put(jsonAccessTokenKey, it) }
            payload.accessTokenExpiresAt?.let { put(jsonAccessTokenExpiresAtKey, it) }
            payload.refreshToken?.let { put(jsonRefreshTokenKey, it) }
            payload.refreshTokenExpiresAt?.let { put(jsonRefreshTokenExpiresAtKey, it) }
            payload.accountSnapshot?.let { accountSnapshot ->
                put(jsonAccountNicknameKey, accountSnapshot.nickname)
                accountSnapshot.avatarUrl?.let { put(jsonAccountAvatarUrlKey, it) }
                accountSnapshot.bio?.let { put(jsonAccountBioKey, it) }
                put(jsonAccountIsMerchantKey, accountSnapshot.isMerchant)
                accountSnapshot.salespersonId?.let { put(jsonAccountSalespersonIdKey, it) }
            }
        }

        preferences.edit().putString(encryptedPayloadKey, encrypt(json.toString())).commit()
    }

    /**
     * The cipher is initialised without an IV, so the provider picks a random nonce, which
     * cipher.iv then returns. With a 12-byte nonce the first segment is 16 Base64 characters.
     * Base64 never emits ".", so the separator can't clash with the data.
     */
    private fun encrypt(plainText: String): String {
        val cipher = Cipher.getInstance(aesGcmTransformation)
        cipher.init(Cipher.ENCRYPT_MODE, getOrCreateSecretKey())
        val iv = cipher.iv
        val encrypted = cipher.doFinal(plainText.encodeToByteArray())

        return Base64.encodeToString(iv, Base64.NO_WRAP) +
            encryptedPayloadSeparator +
            Base64.encodeToString(encrypted, Base64.NO_WRAP)
    }

    private fun decrypt(encryptedPayload: String): String {
        // limit = 2 keeps everything after the first separator as the ciphertext.
        val parts = encryptedPayload.split(encryptedPayloadSeparator, limit = 2)
        require(parts.size == 2) { "加密会话格式无效" }

        val iv = Base64.decode(parts[0], Base64.NO_WRAP)
        val encrypted = Base64.decode(parts[1], Base64.NO_WRAP)
        require(iv.size == gcmNonceBytes) { "加密会话 nonce 无效" }

        val cipher = Cipher.getInstance(aesGcmTransformation)
        cipher.init(
            Cipher.DECRYPT_MODE,
            getOrCreateSecretKey(),
            GCMParameterSpec(gcmTagBits, iv),
        )

        // GCM checks the 128-bit tag here. A changed ciphertext, nonce or key throws, and
        // readPayload then deletes the payload.
        return cipher.doFinal(encrypted).decodeToString()
    }

    /**
     * Loads the keystore on every call and returns the key stored under keyAlias. Otherwise it
     * generates a 256-bit AES key limited to GCM without padding that needs no user
     * authentication. If that key is later missing, old payloads stop decrypting and are
     * discarded.
     */
    private fun getOrCreateSecretKey(): SecretKey {
        val keyStore = KeyStore.getInstance(androidKeyStoreProvider).apply {
            load(null)
        }
        (keyStore.getKey(keyAlias, null) as? SecretKey)?.let { return it }

        val keyGenerator = KeyGenerator.getInstance(
            KeyProperties.KEY_ALGORITHM_AES,
            androidKeyStoreProvider,
        )
        keyGenerator.init(
            KeyGenParameterSpec.Builder(
                keyAlias,
                KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
            )
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(aesKeyBits)
                .setUserAuthenticationRequired(false)
                .build(),
        )
        return keyGenerator.generateKey()
    }

    /**
     * In-memory form of the stored JSON. A null field means its key is absent.
     */
    private data class SessionPayload(
        val deviceId: String,
        val accessToken: String? = null,
        val accessTokenExpiresAt: String? = null,
        val refreshToken: String? = null,
        val refreshTokenExpiresAt: String? = null,
        val accountSnapshot: StoredAccountSnapshot? = null,
    )

    /**
     * Changing keyAlias, preferencesName or any JSON key makes data already stored unreadable,
     * which is then deleted or ignored, and the device ID may be regenerated.
     */
    private companion object {
        const val preferencesName = "xccx.app.session"
        const val encryptedPayloadKey = "encrypted_payload"
        const val keyAlias = "xccx.app.session.aes.v1"
        const val jsonDeviceIdKey = "deviceId"
        const val jsonAccessTokenKey = "accessToken"
        const val jsonAccessTokenExpiresAtKey = "accessTokenExpiresAt"
        const val jsonRefreshTokenKey = "refreshToken"
        const val jsonRefreshTokenExpiresAtKey = "refreshTokenExpiresAt"
        const val jsonAccountNicknameKey = "accountNickname"
        const val jsonAccountAvatarUrlKey = "accountAvatarUrl"
        const val jsonAccountBioKey = "accountBio"
        const val jsonAccountIsMerchantKey = "accountIsMerchant"
        const val jsonAccountSalespersonIdKey = "accountSalespersonId"
        const val androidKeyStoreProvider = "AndroidKeyStore"
        const val aesGcmTransformation = "AES/GCM/NoPadding"
        const val aesKeyBits = 256
        const val gcmTagBits = 128
        const val gcmNonceBytes = 12
        const val encryptedPayloadSeparator = "."
    }
}
