package com.example.reporteservicio.data

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import java.security.KeyStore

/**
 * Preferencias CIFRADAS de la sincronización:
 *   - URL del servidor.
 *   - Token de API.
 *   - Email y clave del técnico.
 *   - Módulos permitidos.
 *   - Marca de tiempo de la última sincronización.
 *
 * Se guardan con EncryptedSharedPreferences (AES256). Si el almacén cifrado
 * no se puede abrir, se borra con su clave maestra y se crea de nuevo; nada
 * se guarda sin cifrar.
 */
class SyncPrefs(context: Context) {

    /**
     * These are the stored key names. Renaming one leaves values already saved under the old name
     * unread.
     */
    companion object {
        private const val PREFS_NAME = "sync_prefs"
        private const val KEY_URL = "server_url"
        private const val KEY_TOKEN = "api_token"
        private const val KEY_EMAIL = "email"
        private const val KEY_CLAVE = "clave"
        private const val KEY_ULTIMA = "ultima_sync"
        private const val KEY_ULTIMA_MS = "ultima_sync_ms"
        private const val KEY_MODULOS = "modulos_permitidos"

        /** Servidor por defecto. */
        const val URL_POR_DEFECTO = "https://servicio-central.example/"

        /** Normaliza la URL: recorta espacios y asegura barra final. */
        fun normalizarUrl(url: String): String {
            // Blank input stays "" rather than "/", so isLoggedIn stays false. For example, "
            // host/api " becomes "host/api/".
            val s = url.trim()
            if (s.isEmpty()) return ""
            return if (s.endsWith("/")) s else "$s/"
        }
    }

    /**
     * If building the encrypted store throws (a damaged keyset or master key), the store and its
     * master key are deleted and built again: values saved before are lost, and the technician logs
     * in again. If the keystore itself fails, the exception is thrown; no value is saved in plain.
     */
    private val prefs: SharedPreferences = try {
        abrirCifradas(context)
    } catch (e: Exception) {
        context.deleteSharedPreferences(PREFS_NAME)
        KeyStore.getInstance("AndroidKeyStore").apply { load(null) }.deleteEntry(MasterKey.DEFAULT_MASTER_KEY_ALIAS)
        abrirCifradas(context)
    }

    private fun abrirCifradas(context: Context): SharedPreferences {
        val masterKey = MasterKey.Builder(context)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build()
        return EncryptedSharedPreferences.create(
            context,
            PREFS_NAME,
            masterKey,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
        )
    }

    /** URL del servidor (se normaliza al guardarla). */
    var serverUrl: String
        get() = prefs.getString(KEY_URL, "") ?: ""
        set(value) { prefs.edit().putString(KEY_URL, normalizarUrl(value)).apply() }

    /** Token de API. */
    var token: String
        get() = prefs.getString(KEY_TOKEN, "") ?: ""
        set(value) { prefs.edit().putString(KEY_TOKEN, value).apply() }

    /** Email del técnico (se guarda sin espacios a los lados). */
    var email: String
        get() = prefs.getString(KEY_EMAIL, "") ?: ""
        set(value) { prefs.edit().putString(KEY_EMAIL, value.trim()).apply() }

    /** Clave del técnico, cifrada junto al resto. */
    var clave: String
        get() = prefs.getString(KEY_CLAVE, "") ?: ""
        set(value) { prefs.edit().putString(KEY_CLAVE, value).apply() }

    /** Hay una sesión con token y URL. */
    val isLoggedIn: Boolean
        get() = token.isNotBlank() && serverUrl.isNotBlank()

    /** Fecha/hora legible de la última sync exitosa ("" si nunca). */
    var ultimaSync: String
        get() = prefs.getString(KEY_ULTIMA, "") ?: ""
        set(value) { prefs.edit().putString(KEY_ULTIMA, value).apply() }

    /** Millis de la última sync exitosa (0 si nunca). */
    var ultimaSyncMillis: Long
        get() = prefs.getLong(KEY_ULTIMA_MS, 0L)
        set(value) { prefs.edit().putLong(KEY_ULTIMA_MS, value).apply() }

    /** Módulos de la app que el técnico puede usar. Si nunca se guardaron
     *  devuelve null. */
    fun modulosPermitidos(): Set<String>? {
        // Null means the list was never saved. A saved empty list reads back as an empty set, and
        // " a, b,,a" reads back as {"a", "b"}.
        val csv = prefs.getString(KEY_MODULOS, null) ?: return null
        return csv.split(',').map { it.trim() }.filter { it.isNotBlank() }.toSet()
    }

    /** Guarda la lista de módulos permitidos (null la borra). */
    fun guardarModulos(modulos: List<String>?) {
        // Removing the key makes modulosPermitidos return null again, which is not the same as an
        // empty set.
        if (modulos == null) {
            prefs.edit().remove(KEY_MODULOS).apply()
            return
        }
        // A module name that contains a comma would be split into two entries when read back.
        prefs.edit().putString(KEY_MODULOS, modulos.joinToString(",")).apply()
    }

    /** Cierra la sesión: borra token, email, clave, módulos y marcas de sync (la URL se conserva). */
    fun clearSession() {
        // All removals go in one edit so they are applied together. The server URL is kept for the
        // next login.
        prefs.edit()
            .remove(KEY_TOKEN)
            .remove(KEY_EMAIL)
            .remove(KEY_CLAVE)
            .remove(KEY_MODULOS)
            .remove(KEY_ULTIMA)
            .remove(KEY_ULTIMA_MS)
            .apply()
    }
}
