/*
 * Saves, loads and clears the signed-in session on the device. save writes every field with
 * commit, and load returns a session only when both tokens are present. clear removes the session
 * but keeps the last username, which lastUsername returns to the sign-in screen. The file and its
 * key are set up anew in each instance, so any number of instances read the same stored data.
 */
package ru.melraren.diaone.data

import android.content.Context
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

/**
 * Keeps the session in EncryptedSharedPreferences under a MasterKey of the Android Keystore. The
 * last username outlives clear() so the sign-in screen can offer it again.
 */
class SecureTokenStore(context: Context) {
    /**
     * Keys are encrypted deterministically with SIV so they can be looked up; values are encrypted
     * with GCM.
     */
    private val preferences = EncryptedSharedPreferences.create(
        context,
        "dia_one_secure_session",
        MasterKey.Builder(context).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build(),
        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
    )

    fun load(): MobileSession? {
        // A missing access token means no session.
        val accessToken = preferences.getString(KEY_ACCESS_TOKEN, null) ?: return null
        // A missing refresh token also means no session, even when an access token is stored.
        val refreshToken = preferences.getString(KEY_REFRESH_TOKEN, null) ?: return null
        // Missing expiry times and username become empty strings instead of making the load fail.
        return MobileSession(
            accessToken = accessToken,
            refreshToken = refreshToken,
            accessExpiresAt = preferences.getString(KEY_ACCESS_EXPIRES_AT, null).orEmpty(),
            refreshExpiresAt = preferences.getString(KEY_REFRESH_EXPIRES_AT, null).orEmpty(),
            username = preferences.getString(KEY_USERNAME, null).orEmpty(),
        )
    }

    /**
     * commit, not apply: a refresh token is spent once, so the new one must be on disk at once.
     */
    fun save(session: MobileSession) {
        preferences.edit()
            .putString(KEY_ACCESS_TOKEN, session.accessToken)
            .putString(KEY_REFRESH_TOKEN, session.refreshToken)
            .putString(KEY_ACCESS_EXPIRES_AT, session.accessExpiresAt)
            .putString(KEY_REFRESH_EXPIRES_AT, session.refreshExpiresAt)
            .putString(KEY_USERNAME, session.username)
            .putString(KEY_LAST_USERNAME, session.username)
            .commit()
    }

    fun clear() {
        // Uses commit like save, so the removal is on disk before the call returns.
        preferences.edit()
            .remove(KEY_ACCESS_TOKEN)
            .remove(KEY_REFRESH_TOKEN)
            .remove(KEY_ACCESS_EXPIRES_AT)
            .remove(KEY_REFRESH_EXPIRES_AT)
            .remove(KEY_USERNAME)
            .commit()
    }

    /**
     * Null until the first save; clear never removes it.
     */
    fun lastUsername(): String? = preferences.getString(KEY_LAST_USERNAME, null)

    private companion object {
        const val KEY_ACCESS_TOKEN = "access_token"
        const val KEY_REFRESH_TOKEN = "refresh_token"
        const val KEY_ACCESS_EXPIRES_AT = "access_expires_at"
        const val KEY_REFRESH_EXPIRES_AT = "refresh_expires_at"
        const val KEY_USERNAME = "username"
        const val KEY_LAST_USERNAME = "last_username"
    }
}
