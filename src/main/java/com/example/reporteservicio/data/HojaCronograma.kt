/*
 * Bundles a nombre with its FilaCronograma rows; anioDetectado may be null.
 */
package com.example.reporteservicio.data

data class HojaCronograma(
    val nombre: String,
    val filas: List<FilaCronograma>,
    val anioDetectado: Int?
)
