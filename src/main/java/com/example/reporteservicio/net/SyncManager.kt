package com.example.reporteservicio.net

import android.content.Context
import android.os.Build
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import com.example.reporteservicio.data.SyncPrefs
import com.example.reporteservicio.data.UserPreferences
import com.google.gson.JsonParser
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import retrofit2.HttpException
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/** Resultado de una llamada al servidor: resumen del sync (si hubo) o el error legible. */
data class ResultadoSync(val ok: Boolean, val resumen: Map<String, Int>?, val error: String?)

/**
 * Acceso al servidor: sesión, sincronización del estado local y las descargas
 * de los informes. La URL es la que el técnico escribió al iniciar sesión
 * (SyncPrefs.serverUrl).
 */
object SyncManager {

    /** Millis del último sync exitoso; las pantallas recargan al cambiar. */
    val ultimaSyncVisible: MutableState<Long> = mutableStateOf(0L)

    /** Un solo sync a la vez (automáticos y manual pueden coincidir). */
    private val mutex = Mutex()

    /** Tiempos amplios: los cuerpos llevan fotos y firmas en base64. */
    private val cliente: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(180, TimeUnit.SECONDS)
            .writeTimeout(180, TimeUnit.SECONDS)
            .build()
    }

    /** Fallo ya explicado para el usuario. */
    private class FalloLegible(mensaje: String) : IOException(mensaje)

    private fun api(url: String): SyncApi = try {
        Retrofit.Builder()
            .baseUrl(url)
            .client(cliente)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(SyncApi::class.java)
    } catch (e: IllegalArgumentException) {
        throw FalloLegible("La dirección del servidor no es válida: $url")
    }

    private fun api(context: Context): SyncApi = api(SyncPrefs(context).serverUrl)

    /** Texto legible del fallo: el mensaje del servidor si lo manda. */
    private fun mensajeDeError(e: Throwable): String = when (e) {
        is HttpException -> {
            val cuerpo = try { e.response()?.errorBody()?.string() } catch (x: Exception) { null }
            val delServidor = try {
                JsonParser.parseString(cuerpo ?: "").asJsonObject.get("message")?.asString
            } catch (x: Exception) { null }
            when {
                !delServidor.isNullOrBlank() -> delServidor
                e.code() == 401 -> "Sesión expirada o credenciales incorrectas"
                else -> "El servidor rechazó la solicitud (${e.code()})"
            }
        }
        is FalloLegible -> e.message ?: ""
        is IOException -> "Sin conexión con el servidor"
        else -> e.message ?: e.toString()
    }

    /**
     * Llama con el token guardado. Si el servidor responde 401 entra de nuevo
     * con el email y la clave guardados y repite una vez.
     */
    private suspend fun <T> conSesion(context: Context, llamada: suspend (SyncApi, String) -> T): T {
        val sp = SyncPrefs(context)
        if (!sp.isLoggedIn) throw FalloLegible("No hay sesión iniciada")
        val api = api(context)
        return try {
            llamada(api, "Bearer ${sp.token}")
        } catch (e: HttpException) {
            if (e.code() != 401 || sp.email.isBlank() || sp.clave.isBlank()) throw e
            val resp = api.login(LoginRequest(sp.email, sp.clave, Build.MODEL ?: "Android"))
            sp.token = resp.token
            sp.guardarModulos(resp.modulos)
            llamada(api, "Bearer ${resp.token}")
        }
    }

    /** Como conSesion, pero todo fallo sale como IOException con mensaje legible. */
    private suspend fun <T> llamar(context: Context, llamada: suspend (SyncApi, String) -> T): T =
        withContext(Dispatchers.IO) {
            try {
                conSesion(context, llamada)
            } catch (e: Exception) {
                throw IOException(mensajeDeError(e), e)
            }
        }

    /** Envía el estado local y aplica el estado que devuelve el servidor. */
    suspend fun sync(context: Context): ResultadoSync = withContext(Dispatchers.IO) {
        mutex.withLock { enviarYAplicar(context) }
    }

    /** El sync en sí; quien lo llama tiene el mutex. */
    private suspend fun enviarYAplicar(context: Context): ResultadoSync {
        val sp = SyncPrefs(context)
        if (!sp.isLoggedIn) return ResultadoSync(false, null, "No hay sesión iniciada")
        val prefs = UserPreferences(context)
        return try {
            val resp = conSesion(context) { api, auth ->
                api.sync(auth, JsonParser.parseString(prefs.exportToJson()).asJsonObject)
            }
            // Las notas borradas ya llegaron al servidor.
            prefs.clearNotasEliminadas()
            prefs.importFromJson(resp.estado.toString())
            val ahora = System.currentTimeMillis()
            sp.ultimaSync = SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault()).format(Date(ahora))
            sp.ultimaSyncMillis = ahora
            ultimaSyncVisible.value = ahora
            ResultadoSync(true, resp.resumen ?: emptyMap(), null)
        } catch (e: Exception) {
            ResultadoSync(false, null, mensajeDeError(e))
        }
    }

    /** Inicia sesión en la URL dada y guarda la sesión, los módulos y el usuario. */
    suspend fun login(context: Context, url: String, email: String, clave: String): ResultadoSync =
        withContext(Dispatchers.IO) {
            val sp = SyncPrefs(context)
            try {
                sp.serverUrl = url
                val resp = api(context).login(LoginRequest(email.trim(), clave, Build.MODEL ?: "Android"))
                sp.token = resp.token
                sp.email = email
                sp.clave = clave
                sp.guardarModulos(resp.modulos)
                UserPreferences(context).saveUser(resp.user.name, resp.user.rol ?: "")
                ResultadoSync(true, null, null)
            } catch (e: Exception) {
                ResultadoSync(false, null, mensajeDeError(e))
            }
        }

    /** Comprueba si el servidor de la URL dada conoce el correo. */
    suspend fun verificarCorreo(context: Context, url: String, email: String): VerificarResponse =
        withContext(Dispatchers.IO) {
            try {
                api(SyncPrefs.normalizarUrl(url)).verificarCorreo(VerificarRequest(email.trim()))
            } catch (e: Exception) {
                throw IOException(mensajeDeError(e), e)
            }
        }

    /**
     * Envía al servidor lo guardado y, si llegó, cierra la sesión en el servidor (si se puede) y en el
     * teléfono (la URL se conserva) y borra los datos del teléfono. Si el sync falla, todo sigue igual.
     */
    suspend fun logout(context: Context): ResultadoSync = withContext(Dispatchers.IO) {
        mutex.withLock {
            val r = enviarYAplicar(context)
            if (!r.ok) return@withLock r
            val sp = SyncPrefs(context)
            try {
                api(context).logout("Bearer ${sp.token}")
            } catch (e: Exception) {
                // Sin conexión: la sesión local se cierra igual.
            }
            sp.clearSession()
            UserPreferences(context).clearAll()
            r
        }
    }

    /** Cambia la clave en el servidor y guarda la nueva. */
    suspend fun cambiarClave(context: Context, actual: String, nueva: String): ResultadoSync =
        withContext(Dispatchers.IO) {
            try {
                conSesion(context) { api, auth -> api.cambiarClave(auth, CambiarClaveRequest(actual, nueva)) }
                SyncPrefs(context).clave = nueva
                ResultadoSync(true, null, null)
            } catch (e: Exception) {
                ResultadoSync(false, null, mensajeDeError(e))
            }
        }

    suspend fun firmarInformeInstalacion(context: Context, id: Long): FirmarResponse =
        llamar(context) { api, auth -> api.firmarInformeInstalacion(auth, id) }

    suspend fun firmarInformePreinstalacion(context: Context, id: Long): FirmarResponse =
        llamar(context) { api, auth -> api.firmarInformePreinstalacion(auth, id) }

    suspend fun descargarPdfFirmadoInstalacion(context: Context, id: Long): ByteArray =
        llamar(context) { api, auth -> api.descargarPdfFirmadoInstalacion(auth, id).use { it.bytes() } }

    suspend fun descargarPdfFirmadoPreinstalacion(context: Context, id: Long): ByteArray =
        llamar(context) { api, auth -> api.descargarPdfFirmadoPreinstalacion(auth, id).use { it.bytes() } }

    suspend fun descargarExcelDesinstalacion(context: Context, id: Long): ByteArray =
        llamar(context) { api, auth -> api.descargarExcelDesinstalacion(auth, id).use { it.bytes() } }
}
