package com.example.reporteservicio.net

/** Cuerpo de POST /api/verificar-correo. */
data class VerificarRequest(
    val email: String
)
