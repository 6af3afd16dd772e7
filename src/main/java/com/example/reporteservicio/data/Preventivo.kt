/*
 * Immutable record of one Preventivo; id and modificadoEn default to 0, and kit and sinKit default
 * to false.
 */
package com.example.reporteservicio.data

/**
 * As a data class, equality and copy() cover all fifteen properties, id included.
 */
data class Preventivo(
    val cliente: String,
    val modelo: String,
    val serie: String,
    val categoria: String,
    val tipoVisita: String,
    val tipoServicio: String,
    val descripcion: String,
    val fecha: String,
    val hora: String,
    val diasAviso: Int,
    val realizado: Boolean,
    val id: Long = 0,
    val modificadoEn: Long = 0,
    val kit: Boolean = false,
    val sinKit: Boolean = false
)
