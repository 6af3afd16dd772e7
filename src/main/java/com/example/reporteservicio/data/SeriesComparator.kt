/*
 * Ranks strings by lowercase form; differing only in case yields zero.
 */
package com.example.reporteservicio.data

class SeriesComparator : Comparator<String> {
    override fun compare(a: String, b: String): Int =
        compareValues(a.lowercase(), b.lowercase())
}
