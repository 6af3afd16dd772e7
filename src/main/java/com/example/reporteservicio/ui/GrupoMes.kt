/*
 * Holds a read-only list of ItemMp under one key with a separate display label.
 */
package com.example.reporteservicio.ui

internal class GrupoMes(val key: String, val label: String, val items: List<ItemMp>)
