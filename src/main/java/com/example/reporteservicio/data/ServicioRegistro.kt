package com.example.reporteservicio.data

/**
 * Un registro individual de un servicio técnico.
 */
data class ServicioRegistro(
    val fecha: String,
    val hora: String,
    val cliente: String,
    val modelo: String,
    val serie: String,
    val categoria: String,
    val tipoVisita: String,
    val tipoServicio: String,
    val descripcion: String = ""
)
