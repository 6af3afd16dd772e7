/*
 * Retrofit interface for the report server, with relative paths under api/ that are resolved
 * against the client's base URL. Each suspend call must run in a coroutine and returns the parsed
 * body or throws on an HTTP or network error. Login and verificarCorreo carry no token, and every
 * other call takes the full Authorization header value from its caller. The cambiarClave and
 * logout calls ignore the response body, while the download calls return the raw stream.
 */
package com.example.reporteservicio.net

import com.google.gson.JsonObject
import okhttp3.ResponseBody
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Streaming

interface SyncApi {

    /** POST /api/login — email + contraseña a cambio de un token. */
    @Headers("Accept: application/json")
    @POST("api/login")
    suspend fun login(@Body body: LoginRequest): LoginResponse

    /**
     * POST /api/sync con el estado local en el cuerpo. Devuelve el resumen
     * y el estado.
     */
    @Headers("Accept: application/json")
    @POST("api/sync")
    suspend fun sync(
        @Header("Authorization") authorization: String,
        @Body estadoLocal: JsonObject
    ): SyncResponse

    /** POST /api/cambiar-clave. */
    @Headers("Accept: application/json")
    @POST("api/cambiar-clave")
    suspend fun cambiarClave(
        @Header("Authorization") authorization: String,
        @Body body: CambiarClaveRequest
    )

    /** POST /api/verificar-correo, sin cabecera Authorization. */
    @Headers("Accept: application/json")
    @POST("api/verificar-correo")
    suspend fun verificarCorreo(@Body body: VerificarRequest): VerificarResponse

    /** POST /api/logout. */
    @Headers("Accept: application/json")
    @POST("api/logout")
    suspend fun logout(@Header("Authorization") authorization: String)

    @GET("api/desinstalaciones/{id}/excel")
    @Streaming
    suspend fun descargarExcelDesinstalacion(
        @Header("Authorization") authorization: String,
        @Path("id") id: Long
    ): ResponseBody

    /**
     * Same streamed download, here for the signed PDF of an instalación report.
     */
    @GET("api/informes-instalacion/{id}/pdf-firmado")
    @Streaming
    suspend fun descargarPdfFirmadoInstalacion(
        @Header("Authorization") authorization: String,
        @Path("id") id: Long
    ): ResponseBody

    /**
     * Preinstalación counterpart of the signed PDF download above.
     */
    @GET("api/informes-preinstalacion/{id}/pdf-firmado")
    @Streaming
    suspend fun descargarPdfFirmadoPreinstalacion(
        @Header("Authorization") authorization: String,
        @Path("id") id: Long
    ): ResponseBody

    /**
     * Asks the server to sign an instalación report and returns who signed it and when.
     */
    @Headers("Accept: application/json")
    @POST("api/informes-instalacion/{id}/firmar")
    suspend fun firmarInformeInstalacion(
        @Header("Authorization") authorization: String,
        @Path("id") id: Long
    ): FirmarResponse

    /**
     * Preinstalación counterpart of the signing call above.
     */
    @Headers("Accept: application/json")
    @POST("api/informes-preinstalacion/{id}/firmar")
    suspend fun firmarInformePreinstalacion(
        @Header("Authorization") authorization: String,
        @Path("id") id: Long
    ): FirmarResponse
}
