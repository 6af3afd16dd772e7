/*
 * Pairs imagen and pie strings; defaults let callers omit either.
 */
package com.example.reporteservicio.data

data class FotoInforme(
    val imagen: String = "",
    val pie: String = ""
)
