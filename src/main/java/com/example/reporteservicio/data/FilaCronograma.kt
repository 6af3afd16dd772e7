package com.example.reporteservicio.data

/**
 * Data-class equality compares every field, so identical rows are equal duplicates.
 */
data class FilaCronograma(
    val marca: String,
    val modelo: String,
    val serie: String,
    val cliente: String,
    val ciudad: String,
    val asignadoA: String,
    val noCaso: String,
    val observaciones: String,
    val fechaRealizado: String? // null si no hay fecha de realización
)
