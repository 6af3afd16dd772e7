package com.example.reporteservicio.data

/**
 * Datos de un periférico registrado en un movimiento.
 * Todos los campos son opcionales y por defecto quedan vacíos.
 */
data class PerifericoMovimiento(
    val modelo: String = "",
    val codigoGp: String = "",
    val serie: String = "",
    val marca: String = ""
) {
    /**
     * Whitespace-only fields count as empty, because every check uses isBlank rather than isEmpty.
     */
    fun estaVacio(): Boolean =
        modelo.isBlank() && codigoGp.isBlank() && serie.isBlank() && marca.isBlank()
}
