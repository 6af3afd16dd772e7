/*
 * Passes the given Context straight to SyncManager.sync; being suspend, callers must run it from a
 * coroutine.
 */
package com.example.reporteservicio.ui

import android.content.Context

import com.example.reporteservicio.net.SyncManager

internal suspend fun enviarServicio(context: Context) {
    SyncManager.sync(context)
}
