package com.example.reporteservicio.net

/** Respuesta de verificar-correo: ok si el servidor conoce el correo, y un mensaje. */
data class VerificarResponse(
    val ok: Boolean = false,
    val mensaje: String? = null
)
