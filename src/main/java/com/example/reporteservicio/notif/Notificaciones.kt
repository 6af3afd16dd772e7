package com.example.reporteservicio.notif

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.example.reporteservicio.MainActivity
import com.example.reporteservicio.R

/** Canal de los avisos de preventivos. */
const val CANAL_PREVENTIVOS = "preventivos"

/** Crea el canal de notificaciones (Android 8+); repetirlo no cambia nada. */
fun crearCanalPreventivos(context: Context) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        val canal = NotificationChannel(CANAL_PREVENTIVOS, "Preventivos", NotificationManager.IMPORTANCE_DEFAULT)
        canal.description = "Avisos de preventivos por realizar"
        context.getSystemService(NotificationManager::class.java)?.createNotificationChannel(canal)
    }
}

/**
 * Publica una notificación con un título y una línea por elemento; al tocarla
 * abre la app. No hace nada si el permiso no lo permite.
 */
internal fun publicarAviso(context: Context, id: Int, titulo: String, lineas: List<String>) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
        ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
    ) return
    val manager = NotificationManagerCompat.from(context)
    if (!manager.areNotificationsEnabled()) return
    crearCanalPreventivos(context)
    val abrir = PendingIntent.getActivity(
        context, id,
        Intent(context, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP),
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
    )
    val estilo = NotificationCompat.InboxStyle().setBigContentTitle(titulo)
    lineas.forEach { estilo.addLine(it) }
    val aviso = NotificationCompat.Builder(context, CANAL_PREVENTIVOS)
        .setSmallIcon(R.drawable.ic_logo)
        .setContentTitle(titulo)
        .setContentText(lineas.firstOrNull() ?: "")
        .setStyle(estilo)
        .setContentIntent(abrir)
        .setAutoCancel(true)
        .build()
    try {
        manager.notify(id, aviso)
    } catch (e: SecurityException) {
        // Permiso retirado entre la comprobación y el aviso.
    }
}
