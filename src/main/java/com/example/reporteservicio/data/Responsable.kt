/*
 * Immutable name, signature and remarks; omitted arguments default to empty strings.
 */
package com.example.reporteservicio.data

data class Responsable(
    val nombre: String    = "",
    val firma:  String    = "",
    val observaciones: String = ""
)
