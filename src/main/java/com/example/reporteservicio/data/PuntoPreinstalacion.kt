package com.example.reporteservicio.data

/**
 * Un punto evaluado durante la inspección de preinstalación.
 *
 * [titulo] puede ser cualquier texto libre (hay una lista de
 * sugerencias, ver [SUGERENCIAS_TITULO]). [detalles] permite registrar valores
 * de campo estructurados; puede quedar vacío, en cuyo caso el punto
 * solo usa [descripcion] y [fotos].
 */
data class PuntoPreinstalacion(
    val titulo: String = "",
    val descripcion: String = "",
    val detalles: List<DetallePunto> = emptyList(),
    val fotos: List<FotoInforme> = emptyList()
) {
    /** True si el punto no tiene absolutamente ningún dato ingresado. */
    fun estaVacio(): Boolean =
        titulo.isBlank() && descripcion.isBlank() && fotos.isEmpty() &&
            detalles.all { it.estaVacio() }

    /** True si el punto tiene al menos un dato (descripción, foto o detalle con datos). */
    fun tieneContenido(): Boolean =
        descripcion.isNotBlank() || fotos.isNotEmpty() || detalles.any { it.tieneDatos() }

    /**
     * A point with only a title is neither estaVacio nor tieneContenido, because tieneContenido
     * ignores titulo. An empty detalles list counts as empty for estaVacio. Every factory below
     * builds new instances on each call, and nothing is cached between calls.
     */
    companion object {
        /** Sugerencias de título para un punto. */
        val SUGERENCIAS_TITULO = listOf(
            "Accesos y puertas",
            "Climatización / temperatura",
            "Espacio designado para el equipo",
            "Voltajes de tomacorrientes (línea 110 V)",
            "Voltajes de tomacorrientes (línea 220 V)",
            "UPS / respaldo eléctrico",
            "Punto de agua y desagüe",
            "Punto de red / LIS",
            "Mesa de trabajo"
        )

        /** Títulos de los puntos creados por [puntoVoltajes110] y [puntoVoltajes220]. */
        const val TITULO_VOLTAJES_110 = "Voltajes de tomacorrientes (línea 110 V)"
        /**
         * SUGERENCIAS_TITULO repeats both voltage titles as literals instead of using these
         * constants, so renaming one here does not change the suggestion list. plantillaEstandar
         * includes only the 110 V point; the 220 V point comes only from puntoVoltajes220. The
         * template also has no "Mesa de trabajo" point, which appears only as a detail under the
         * space point.
         */
        const val TITULO_VOLTAJES_220 = "Voltajes de tomacorrientes (línea 220 V)"

        /**
         * Punto de voltajes 110 V prellenado con tres detalles
         * (Línea–Neutro, Línea–Tierra, Neutro–Tierra). También forma parte
         * de [plantillaEstandar].
         */
        fun puntoVoltajes110() = PuntoPreinstalacion(
            titulo = TITULO_VOLTAJES_110,
            detalles = listOf(
                DetallePunto("Voltaje Línea–Neutro"),
                DetallePunto("Voltaje Línea–Tierra"),
                DetallePunto("Voltaje Neutro–Tierra")
            )
        )

        /**
         * Punto de voltajes 220 V prellenado con tres detalles
         * (Línea–Línea, Línea 1–Tierra, Línea 2–Tierra).
         */
        fun puntoVoltajes220() = PuntoPreinstalacion(
            titulo = TITULO_VOLTAJES_220,
            detalles = listOf(
                DetallePunto("Voltaje Línea–Línea"),
                DetallePunto("Voltaje Línea 1–Tierra"),
                DetallePunto("Voltaje Línea 2–Tierra")
            )
        )

        /** Plantilla base de puntos sugeridos. */
        fun plantillaEstandar(): List<PuntoPreinstalacion> = listOf(
            PuntoPreinstalacion(
                titulo = "Accesos y puertas",
                detalles = listOf(
                    DetallePunto("Puerta principal"),
                    DetallePunto("Puerta de ingreso al laboratorio"),
                    DetallePunto("Ascensor"),
                    DetallePunto("Pasillo")
                )
            ),
            PuntoPreinstalacion(
                titulo = "Climatización / temperatura",
                detalles = listOf(
                    DetallePunto("Temperatura ambiente"),
                    DetallePunto("Humedad relativa")
                )
            ),
            PuntoPreinstalacion(
                titulo = "Espacio designado para el equipo",
                detalles = listOf(
                    DetallePunto("Mesa de trabajo"),
                    DetallePunto("Dimensiones del equipo")
                )
            ),
            puntoVoltajes110(),
            PuntoPreinstalacion(titulo = "UPS / respaldo eléctrico"),
            PuntoPreinstalacion(
                titulo = "Punto de agua y desagüe",
                detalles = listOf(
                    DetallePunto("Punto de agua"),
                    DetallePunto("Desagüe")
                )
            ),
            PuntoPreinstalacion(titulo = "Punto de red / LIS")
        )
    }
}
