package com.example.reporteservicio.data

/**
 * Por cada aspecto revisado se registra el aspecto, la medida,
 * una observación y sus fotos.
 */
data class DetallePunto(
    val aspecto: String = "",
    val medida: String = "",
    val observacion: String = "",
    val fotos: List<FotoInforme> = emptyList()
) {
    /**
     * Whitespace-only text counts as empty. Unlike tieneDatos, the aspecto also counts here, so a
     * point with only an aspecto is neither empty nor has data.
     */
    fun estaVacio(): Boolean =
        aspecto.isBlank() && medida.isBlank() && observacion.isBlank() && fotos.isEmpty()

    /** El punto tiene información si llenó medida, observación o al menos una imagen. */
    fun tieneDatos(): Boolean =
        medida.isNotBlank() || observacion.isNotBlank() || fotos.isNotEmpty()

    /**
     * These are only suggestions: aspecto stays free text and is not checked against this list.
     */
    companion object {
        /** Aspectos sugeridos. */
        val SUGERENCIAS_ASPECTO = listOf(
            "Puerta principal",
            "Puerta de ingreso al laboratorio",
            "Ascensor",
            "Pasillo",
            "Escaleras",
            "Temperatura ambiente",
            "Humedad relativa",
            "Voltaje Línea–Neutro",
            "Voltaje Línea–Tierra",
            "Voltaje Neutro–Tierra",
            "Voltaje Línea–Línea",
            "Tomacorriente",
            "UPS",
            "Punto de agua",
            "Desagüe",
            "Punto de red",
            "Mesa de trabajo",
            "Dimensiones del equipo"
        )
    }
}
