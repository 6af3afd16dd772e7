package com.example.reporteservicio.data

/** Datos del equipo de un informe. */
data class EquipoDatos(
    val cliente: String,
    val modelo: String,
    val serie: String,
    val versionSoftware: String,
    val fechaFabricacion: String,
    val numeroParte: String = "",
    val numeroCaso: String = "",
    val observacion: String = "",
    val marca: String = ""
)
