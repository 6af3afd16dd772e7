package com.example.reporteservicio.net

import android.content.Context
import com.example.reporteservicio.data.SyncPrefs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Sincronización automática oportunista, sin WorkManager:
 *  - Al GUARDAR datos: programa un sync con un pequeño debounce.
 *  - Al VOLVER a la app a la pantalla principal: sincroniza solo si han pasado
 *    4 h desde el último sync.
 */
object AutoSync {

    /**
     * SupervisorJob keeps one failed sync from cancelling the scope, so later launches still run.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private var pendiente: Job? = null

    /** Horas entre sincronizaciones automáticas al volver a la pantalla. */
    const val HORAS_REFRESCO = 4
    /**
     * Each save restarts this wait, so a burst of saves syncs once, 8 s after the last one.
     */
    private const val ESPERA_TRAS_GUARDAR_MS = 8_000L

    /**
     * Held only in memory, so it resets whenever the process restarts.
     */
    private var arranqueVisto = false

    /** Llamar tras cada guardado. */
    fun trasGuardar(context: Context) {
        // Application context, so the delayed coroutine holds no Activity for 8 s.
        val app = context.applicationContext
        if (!SyncPrefs(app).isLoggedIn) return
        pendiente?.cancel() // agrupar ráfagas de guardados en un solo sync
        pendiente = scope.launch {
            delay(ESPERA_TRAS_GUARDAR_MS)
            SyncManager.sync(app)
        }
    }

    /**
     * Llamar al entrar en la pantalla principal. El PRIMER aviso tras abrir la
     * app se ignora; después sincroniza solo si han pasado 4 h desde el
     * último sync.
     */
    fun alVolverAlFrente(context: Context) {
        if (!arranqueVisto) {
            arranqueVisto = true
            return
        }
        val app = context.applicationContext
        val prefs = SyncPrefs(app)
        if (!prefs.isLoggedIn) return
        val ult = prefs.ultimaSyncMillis
        // Zero or less counts as never synced; 4 h is 14,400,000 ms.
        val vencido = ult <= 0L ||
            System.currentTimeMillis() - ult >= HORAS_REFRESCO * 3_600_000L
        if (vencido) scope.launch { SyncManager.sync(app) }
    }
}
