package com.example.reporteservicio.net

import com.google.gson.annotations.SerializedName

/** Cuerpo de POST /api/cambiar-clave (claves en snake_case). */
data class CambiarClaveRequest(
    @SerializedName("clave_actual") val claveActual: String,
    @SerializedName("clave_nueva") val claveNueva: String
)
