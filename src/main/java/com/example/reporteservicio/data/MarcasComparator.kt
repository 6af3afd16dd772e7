/*
 * Compares strings by their lowercase forms, so letter case never affects order.
 */
package com.example.reporteservicio.data

    class MarcasComparator : Comparator<String> {
        override fun compare(a: String, b: String): Int =
            compareValues(a.lowercase(), b.lowercase())
    }
