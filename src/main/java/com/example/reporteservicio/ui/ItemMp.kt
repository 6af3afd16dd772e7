/*
 * Pairs a Preventivo with an integer index; both fields are read-only after construction.
 */
package com.example.reporteservicio.ui

import com.example.reporteservicio.data.Preventivo

internal class ItemMp(val index: Int, val p: Preventivo)
