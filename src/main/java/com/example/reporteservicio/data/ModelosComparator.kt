/*
 * Orders strings alphabetically ignoring case; "b" sorts after "A" here.
 */
package com.example.reporteservicio.data

class ModelosComparator : Comparator<String> {
    override fun compare(a: String, b: String): Int =
        compareValues(a.lowercase(), b.lowercase())
}
