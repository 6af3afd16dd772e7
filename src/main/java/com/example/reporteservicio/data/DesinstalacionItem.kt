/*
 * Plain data holder of four text fields, each defaulting to an empty string.
 */
package com.example.reporteservicio.data

data class DesinstalacionItem(
    val nombre: String = "",
    val estado: String = "",
    val cantidad: String = "",
    val detalle: String = ""
)
