/*
 * Holds one uninstallation service report as an immutable value: header data, item lists for
 * peripherals, accessories, cables and spare parts, current equipment condition, a preparation
 * checklist, three responsible people, photo strings and internal fields. Every property has a
 * default, so Desinstalacion() yields an empty report and copy() can change single fields.
 */
package com.example.reporteservicio.data

/**
 * As a data class, equals and hashCode cover every constructor property, including id and
 * modificadoEn, so two reports with identical content but different id compare unequal.
 */
data class Desinstalacion(
    // ---------- Motivo + cabecera ----------
    val fecha: String = "",              // fecha del servicio
    val hora: String = "",               // hora del servicio
    val motivo: String = MOTIVO_DESINSTALACION,
    val estadoContractual: String = "",
    val destinoFinal: String = "",
    val cliente: String = "",
    val marca: String = "",
    val modelo: String = "",
    val serie: String = "",
    val anioFabricacion: String = "",
    val codigoSimed: String = "",
    val estadoEquipo: String = "",
    val fechaEntregaLogistica: String = "",
    val fechaRetiroLogistica: String = "",

    // ---------- Periféricos / Accesorios / Cables ----------
    val perifericos: List<DesinstalacionItem> = emptyList(),
    val accesorios: List<DesinstalacionItem> = emptyList(),
    val cables: List<DesinstalacionItem> = emptyList(),

    // ---------- Diagnóstico actual ----------
    val fechaUltimoMantenimiento: String = "",
    val estadoFisico: String = "",
    val estadoPintura: String = "",
    val estadoGeneral: String = "",

    // ---------- Preparativos previos ----------
    // mapa paso -> "SI"|"NO"|"NO APLICA"
    val checklist: Map<String, String> = emptyMap(),
    val repuestos: List<DesinstalacionItem> = emptyList(),

    // ---------- Responsables + observaciones ----------
    val responsableCliente: Responsable = Responsable(),
    val responsableTecnico: Responsable = Responsable(),
    val responsableLogistica: Responsable = Responsable(),
    val observacionesCoordinacion: String = "",

    // ---------- Fotos ----------
    val fotos: List<String> = emptyList(),

    // ---------- Interno ----------
    val id: Long = 0L,
    val modificadoEn: Long = 0L
) {
    companion object {
        /**
         * This is the default for motivo, which is a plain String, so it can also hold
         * MOTIVO_INSTALACION or any other text.
         */
        const val MOTIVO_DESINSTALACION = "DESINSTALACION"
        const val MOTIVO_INSTALACION = "INSTALACION"

        // Las 7 tareas del checklist de preparativos.
        val PASOS_CHECKLIST = listOf(
            "DESCONTAMINACION DE EQUIPO",
            "DEPRIMADO DEL SISTEMA",
            "CAMBIO KIT DE MANTENIMIENTO EN ULTIMO PM",
            "LIMPIEZA DE FILTROS DE AIRE",
            "DESCONTAMINACION CONTENEDORES DESECHOS LIQUIDOS",
            "DESCONTAMINACION CONTENEDORES DESECHOS SOLIDOS",
            "LIMPIEZA INTERNA Y EXTERNA DE EQUIPO"
        )

        /**
         * The constructor does not check checklist keys against PASOS_CHECKLIST or values against
         * these options; any string pair is accepted.
         */
        val OPCIONES_CHECKLIST = listOf("SI", "NO", "NO APLICA")
    }
}
