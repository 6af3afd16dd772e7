/*
 * Immutable record of client, model, job and contact fields, all strings.
 */
package com.example.reporteservicio.data

data class Aranda(
    val cliente: String,
    val modelo: String,
    val trabajo: String,
    val contacto: String,
    val correo: String,
    val telefono: String
)
