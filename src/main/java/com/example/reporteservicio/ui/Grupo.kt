/*
 * Each constant carries a display label; INFORMACION's label adds an accent that its name lacks.
 */
package com.example.reporteservicio.ui

enum class Grupo(val label: String) {
    PLANIFICADO("PLANIFICADO"),
    CORRECTIVO("CORRECTIVO"),
    INFORMACION("INFORMACIÓN")
}
