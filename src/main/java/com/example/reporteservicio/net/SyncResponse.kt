/*
 * Sync reply: optional counts keyed by name, plus the server state as raw JSON.
 */
package com.example.reporteservicio.net

import com.google.gson.JsonObject

data class SyncResponse(
    val resumen: Map<String, Int>?,
    val estado: JsonObject
)
