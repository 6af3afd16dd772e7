package com.example.reporteservicio.data

/**
 * Ficha técnica del equipo.
 * Las medidas se arman concatenando Alto × Ancho × Profundidad.
 */
data class FichaTecnica(
    val marca: String = "",
    val modelo: String = "",
    val imagen: String = "",
    val voltaje: String = "",
    val alto: String = "",
    val ancho: String = "",
    val profundidad: String = "",
    val pesoKg: String = "",
    val cargaTermica: String = "",
    val instalacion: String = "",
    val conComputador: Boolean = false
) {
    /** "alto × ancho × profundidad", solo con las Medidas que tengan dato. */
    fun medidas(): String = listOf(alto, ancho, profundidad)
        .map { it.trim() }
        .filter { it.isNotEmpty() }
        .joinToString(" × ")
}
