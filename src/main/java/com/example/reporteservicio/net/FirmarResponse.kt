package com.example.reporteservicio.net

/** Respuesta al firmar un informe. */
data class FirmarResponse(
    val ok: Boolean = false,
    val firmadoPor: String? = null,
    val firmadoEn: String? = null
)
