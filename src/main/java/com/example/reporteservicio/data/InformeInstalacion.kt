/*
 * Holds one installation report as an immutable data class whose fields mostly default to empty
 * strings, with status defaulting to draft. estaVacio treats a report as empty only when its
 * listed text fields are blank and it has no photos, ignoring date, position, status and
 * timestamps.
 */
package com.example.reporteservicio.data

/**
 * Representa un Informe de Instalacion tecnica
 */
data class InformeInstalacion(
    // Información general
    val responsable: String = "",
    val fecha: String = "",
    val cliente: String = "",

    // Datos del equipo instalado
    val marca: String = "",
    val modelo: String = "",
    val serie: String = "",
    val versionSoftware: String = "",
    val tipoActivo: String = "",

    // Información de instalación
    val objetivo: String = "",
    val planteamiento: String = "",
    val antecedentes: String = "",
    val trabajos: String = "",
    val observaciones: String = "",
    val conclusiones: String = "",

    // Fotos y firma
    val fotos: List<FotoInforme> = emptyList(),
    val firma: String = "",
    val cargoResponsable: String = CARGO_POR_DEFECTO,

    // Metadatos
    val estado: String = ESTADO_BORRADOR,
    val id: Long = 0L,
    val creadoEn: Long = 0L,
    val modificadoEn: Long = 0L
) {
    // fecha, cargoResponsable y los metadatos no cuentan como contenido
    fun estaVacio(): Boolean =
        listOf(
            responsable, cliente, marca, modelo, serie,
            versionSoftware, tipoActivo, objetivo, planteamiento, antecedentes, trabajos, observaciones,
            conclusiones, firma
        ).all { it.isBlank() } && fotos.isEmpty()

    companion object {
        // estado is a plain String; the constructor uses this draft value by default.
        const val ESTADO_BORRADOR = "BORRADOR"
        const val ESTADO_FINALIZADO = "FINALIZADO"
        // Default for cargoResponsable, which estaVacio skips, so keeping it still leaves a report
        // empty.
        const val CARGO_POR_DEFECTO = "Ingeniero de Campo"

        // Allowed tipoActivo values in fixed order; tipoActivo itself is a free String not checked
        // here.
        val OPCIONES_TIPO_ACTIVO = listOf("COMODATO", "VENDIDO", "DEMO", "PRESTAMO")
    }
}
