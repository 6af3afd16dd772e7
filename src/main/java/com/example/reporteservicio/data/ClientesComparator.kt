/*
 * Orders strings ignoring case; "Ana" and "ana" compare equal, returning zero.
 */
package com.example.reporteservicio.data

class ClientesComparator : Comparator<String> {
    override fun compare(a: String, b: String): Int =
        compareValues(a.lowercase(), b.lowercase())
}
