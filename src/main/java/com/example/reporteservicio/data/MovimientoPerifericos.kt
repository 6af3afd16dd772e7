package com.example.reporteservicio.data

/**
 * Acta de movimiento de perifericos: encabezado del cliente, lista de
 * perifericos, motivo, destino, fotos y firma.
 */
data class MovimientoPerifericos(

    // ---- Encabezado ----
    val condiciones: String = "",        // COMODATO | VENDIDO | DEMO | PRESTAMO
    val cliente: String = "",
    val codCliente: String = "",
    val direccion: String = "",
    val ciudad: String = "",
    val contacto: String = "",
    val telefono: String = "",
    val tipoEquipo: String = "",         // PRINCIPAL | PERIFERICO | ACCESORIO

    // ---- EL CUERPO DEL DOCUMENTO ----
    val perifericos: List<PerifericoMovimiento> = emptyList(),

    val motivo: String = "",
    val destino: String = "",

    val ingeniero: String = "",
    val cargo: String = CARGO_POR_DEFECTO,
    val fechaMovimiento: String = "",
    val fotos: List<FotoInforme> = emptyList(),  // por informe, no por periferico
    val firma: String = "",

    val estado: String = "BORRADOR",

    // Bookkeeping
    val id: Long = 0L,
    val creadoEn: Long = 0L,
    val modificadoEn: Long = 0L
) {
    companion object {
        const val CARGO_POR_DEFECTO = "Aplicaciones"

        /** Opciones de los selectores del acta. */
        val OPCIONES_CONDICIONES = listOf("COMODATO", "VENDIDO", "DEMO", "PRESTAMO")
        val OPCIONES_TIPO_EQUIPO = listOf("PRINCIPAL", "PERIFERICO", "ACCESORIO")
    }

    /** Vacio = campos en blanco, sin fotos y con todos los perifericos vacios. */
    fun estaVacio(): Boolean {
        // cargo and estado are left out because their defaults are never blank, so including them
        // would make a fresh acta never count as empty.
        val camposEncabezado = listOf(
            condiciones, cliente, codCliente, direccion, ciudad, contacto,
            telefono, tipoEquipo, motivo, destino, ingeniero, firma
        )
        // isNotBlank ignores whitespace, so a field holding only spaces still counts as empty.
        if (camposEncabezado.any { it.isNotBlank() }) return false
        if (fotos.isNotEmpty()) return false
        // An empty perifericos list passes, since all() is true on an empty list.
        return perifericos.all { it.estaVacio() }
    }
}
