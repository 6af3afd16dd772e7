/*
 * Holds one pre-installation report as an immutable value with a default for every field, so a
 * blank report needs no arguments; estaVacio decides whether anything meaningful was entered, and
 * the companion supplies default texts and fixed choice lists.
 */
package com.example.reporteservicio.data

/**
 * Informe de preinstalación para validar las condiciones del laboratorio antes
 * de la instalación del equipo.
 */
data class InformePreinstalacion(
    val responsable: String = "",
    val fecha: String = "",
    val cliente: String = "",
    val numeroVisitas: String = "1",
    val marca: String = "",
    val modelo: String = "",
    val serie: String = "",
    val estadoEquipo: String = "",
    val objetivo: String = "",
    val planteamiento: String = "",
    val puntos: List<PuntoPreinstalacion> = emptyList(),
    val soluciones: String = "",
    val consideracionesIngreso: String = "",
    val conclusiones: String = "",
    val fichaModelo: String = "",
    val fotos: List<FotoInforme> = emptyList(),
    val firma: String = "",
    val cargoResponsable: String = CARGO_POR_DEFECTO,
    val estado: String = "BORRADOR",
    val id: Long = 0L,
    val creadoEn: Long = 0L,
    val modificadoEn: Long = 0L
) {
    /** Indica si no se ha capturado información relevante todavía. */
    fun estaVacio(): Boolean {
        // Only these twelve texts are checked; fecha, numeroVisitas, fichaModelo,
        // cargoResponsable, estado, id and the timestamps are ignored, so a report with just a
        // date still counts as empty.
        val textos = listOf(
            responsable, cliente, marca, modelo, serie, estadoEquipo,
            objetivo, planteamiento, soluciones, consideracionesIngreso,
            conclusiones, firma
        )
        // An empty puntos list passes, because all on no elements is true; empty means all texts
        // blank, no photos and each point empty.
        return textos.all { it.isBlank() } &&
                fotos.isEmpty() &&
                puntos.all { it.estaVacio() }
    }

    companion object {
        const val CARGO_POR_DEFECTO = "FSE"
        const val OBJETIVO_POR_DEFECTO = "Informar sobre las condiciones del Laboratorio para la instalación del instrumento."
        const val PLANTEAMIENTO_POR_DEFECTO = "Se realiza la visita para la verificación del área designada para la instalación del instrumento."

        val OPCIONES_NUMERO_VISITAS = listOf("1", "2", "3", "4", "5")
        val OPCIONES_ESTADO_EQUIPO = listOf(
            "COMODATO",
            "EN PREINSTALACION",
            "VENDIDO",
            "DEMO",
            "PRESTAMO"
        )
    }
}
