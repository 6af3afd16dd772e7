/*
 * Case-insensitive string order: lowercases both sides, then compares them naturally.
 */
package com.example.reporteservicio.data

    class EquiposTodosSeriesComparator : Comparator<String> {
        override fun compare(a: String, b: String): Int =
            compareValues(a.lowercase(), b.lowercase())
    }
