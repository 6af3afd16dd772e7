/*
 * Sets up the app at launch. When the activity is created, it makes the preventive-maintenance
 * notification channel and asks for notification permission on Android 13 and later. It then
 * enqueues two daily WorkManager jobs and hands the UI to Compose. Both jobs are unique periodic
 * work with KEEP, so relaunching the activity leaves an already queued job and its schedule
 * untouched. The summary job's first run waits until the next 19:00 local time, while the
 * preventive check starts with no delay.
 */
package com.example.reporteservicio

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import com.example.reporteservicio.notif.PreventivoWorker
import com.example.reporteservicio.notif.ResumenMananaWorker
import com.example.reporteservicio.notif.crearCanalPreventivos
import java.util.Calendar
import java.util.concurrent.TimeUnit

class MainActivity : ComponentActivity() {

    // Launcher para pedir el permiso de notificaciones (Android 13+)
    private val pedirPermisoNotif = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { _ -> }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()

        // Prepara el canal de notificaciones y la revisión diaria de preventivos.
        crearCanalPreventivos(this)
        solicitarPermisoNotificaciones()
        programarRevisionPreventivos()

        // Resumen diario programado a una hora fija.
        programarResumenManana()

        setContent {
            Thor_v1Theme {
                HexRepairApp()
            }
        }
    }

    private fun solicitarPermisoNotificaciones() {
        // POST_NOTIFICATIONS is a runtime permission only from API 33, so older versions make no
        // request. The launcher's callback ignores the answer, so a denial is not handled here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            val yaConcedido = ContextCompat.checkSelfPermission(
                this, Manifest.permission.POST_NOTIFICATIONS
            ) == PackageManager.PERMISSION_GRANTED
            if (!yaConcedido) pedirPermisoNotif.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
    }

    private fun programarRevisionPreventivos() {
        // With no initial delay, the first run may come right after enqueueing, and later runs
        // come about once per day.
        val trabajo = PeriodicWorkRequestBuilder<PreventivoWorker>(1, TimeUnit.DAYS).build()
        WorkManager.getInstance(this).enqueueUniquePeriodicWork(
            "preventivos_diario",
            ExistingPeriodicWorkPolicy.KEEP,
            trabajo
        )
    }

    /** Programa el resumen diario, con la primera ejecución a una hora fija (19:00). */
    private fun programarResumenManana() {
        val ahora = Calendar.getInstance()
        val proxima = (ahora.clone() as Calendar).apply {
            set(Calendar.HOUR_OF_DAY, 19)
            set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0)
            // after() is strict, so a time equal to now also moves to tomorrow. For example, at
            // 20:15 today's 19:00 is not after now, so the run becomes 19:00 tomorrow.
            if (!after(ahora)) add(Calendar.DAY_OF_YEAR, 1)   // ya pasó hoy → 19:00 de mañana
        }
        // At 17:30 this gives 5,400,000 ms, which is 1.5 hours.
        val retraso = proxima.timeInMillis - ahora.timeInMillis
        val trabajo = PeriodicWorkRequestBuilder<ResumenMananaWorker>(1, TimeUnit.DAYS)
            .setInitialDelay(retraso, TimeUnit.MILLISECONDS)
            .build()
        WorkManager.getInstance(this).enqueueUniquePeriodicWork(
            "resumen_manana",
            ExistingPeriodicWorkPolicy.KEEP,
            trabajo
        )
    }
}
