/*
 * Sorts strings case-insensitively by comparing both lowercased forms in natural order.
 */
package com.example.reporteservicio.data

class EquiposTodosComparator : Comparator<String> {
    override fun compare(a: String, b: String): Int =
        compareValues(a.lowercase(), b.lowercase())
}
