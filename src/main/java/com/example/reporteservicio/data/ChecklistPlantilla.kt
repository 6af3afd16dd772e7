/*
 * Pairs a model name with its ordered list of step texts.
 */
package com.example.reporteservicio.data

data class ChecklistPlantilla(
    val modelo: String,
    val pasos: List<String>
)
