/*
 * Tests the app shell in three setups: no stored session, a session whose master key is gone from
 * the keystore, and an admin session over seeded services, a preventivo and a shared note. The
 * tests cover the start-up channel and scheduled work, log-in and its error messages, and the
 * drawer limited to allowed modules. They also cover dashboard month paging, sync with re-login,
 * the delayed sync after a save, password change and logout, backup export and import, and the
 * notification workers. Background results arrive on the main looper, so waits either go through
 * compose.waitUntil or idle that looper themselves, and workers run directly on hand-built
 * WorkerParameters.
 */
package com.example.reporteservicio

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.text.TextLayoutResult
import androidx.security.crypto.MasterKey
import androidx.work.CoroutineWorker
import androidx.work.Data
import androidx.work.ListenableWorker
import androidx.work.WorkManager
import androidx.work.WorkerFactory
import androidx.work.WorkerParameters
import androidx.work.impl.utils.futures.SettableFuture
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import com.example.reporteservicio.data.Nota
import com.example.reporteservicio.data.Preventivo
import com.example.reporteservicio.data.ServicioRegistro
import com.example.reporteservicio.data.SyncPrefs
import com.example.reporteservicio.data.UserPreferences
import com.example.reporteservicio.net.AutoSync
import com.example.reporteservicio.net.SyncManager
import com.example.reporteservicio.notif.PreventivoWorker
import com.example.reporteservicio.notif.ResumenMananaWorker
import com.example.reporteservicio.ui.nombreDelMes
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.security.KeyStore
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Calendar
import java.util.Locale
import java.util.UUID
import java.util.concurrent.Executors

/**
 * Months are added before days, so fecha(0, -1) is this day of last month and fecha(1) is
 * tomorrow, formatted dd/MM/yyyy in the default locale.
 */
private fun fecha(diasDesdeHoy: Int, mesesDesdeHoy: Int = 0): String {
    val c = Calendar.getInstance().apply { add(Calendar.MONTH, mesesDesdeHoy); add(Calendar.DAY_OF_YEAR, diasDesdeHoy) }
    return SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).format(c.time)
}

/**
 * id defaults to 0, the value of an entry the server has not numbered yet; the sync tests check
 * that it turns positive.
 */
private fun prev(cliente: String, fecha: String, diasAviso: Int, realizado: Boolean, id: Long = 0) =
    Preventivo(cliente, "XN-1000", "S-1", "Planificado", "Preventivo", "Mantenimiento", "", fecha, "09:00", diasAviso, realizado, id)

/**
 * Waits up to 15 seconds for any node showing the text, without requiring a single match.
 */
private fun PruebaApp.esperarTexto(texto: String) =
    compose.waitUntil(15_000) { compose.onAllNodesWithText(texto).fetchSemanticsNodes().isNotEmpty() }

/** Without a stored session: start and log-in. */
class ShellSinSesionTest : PruebaApp() {
    override val usuario: Pair<String, String>? = null

    @Test
    fun arrancaEnElLoginConCanalYTrabajosProgramados() {
        // Even on the login screen, start-up has created the preventivos channel and enqueued one
        // unique work each for the daily check and the morning summary.
        compose.onNodeWithText("Iniciar sesión").assertExists()
        val nm = ctx.getSystemService(NotificationManager::class.java)!!
        assertNotNull(nm.getNotificationChannel("preventivos"))
        val wm = WorkManager.getInstance(ctx)
        assertEquals(1, wm.getWorkInfosForUniqueWork("preventivos_diario").get().size)
        assertEquals(1, wm.getWorkInfosForUniqueWork("resumen_manana").get().size)
    }

    @Test
    fun entraConLaUrlEscritaRechazaLaClaveMalaYMuestraSoloSusModulos() {
        // The server URL typed here, not the one from setup, is what gets stored, as the later
        // serverUrl check shows.
        reescribir("Servidor", servidor.url())
        reescribir("Correo", "tecnico2@example.com")
        // A known e-mail with a wrong password and an unknown e-mail give different messages, and
        // the first failure leaves isLoggedIn false.
        reescribir("Contraseña", "mala")
        compose.onNodeWithText("Iniciar sesión").performScrollTo().performClick()
        esperarTexto("Correo o contraseña incorrectos.")
        assertFalse(SyncPrefs(ctx).isLoggedIn)

        reescribir("Correo", "nadie@example.com")
        reescribir("Contraseña", "clave456")
        compose.onNodeWithText("Iniciar sesión").performScrollTo().performClick()
        esperarTexto("El correo no está registrado en el servidor.")

        // Only the e-mail changes: the password typed for the unknown account is this technician's
        // correct one.
        reescribir("Correo", "tecnico2@example.com")
        compose.onNodeWithText("Iniciar sesión").performScrollTo().performClick()
        esperarTexto("Control del Equipo")
        val sp = SyncPrefs(ctx)
        assertEquals(servidor.url(), sp.serverUrl)
        // This account gets five modules, so the drawer lists Preventivos and Sincronizar but
        // neither Desinstalaciones nor Aranda.
        assertEquals(setOf("solicitud", "historial", "preventivos", "claves", "respaldo"), sp.modulosPermitidos())
        assertEquals("Luis Paredes", UserPreferences(ctx).name)
        assertTrue(sp.ultimaSyncMillis > 0)   // the first sync ran

        compose.onNodeWithContentDescription("Menú").performClick()
        compose.onNodeWithText("Luis Paredes").assertExists()
        compose.onNodeWithText("Preventivos").assertExists()
        compose.onNodeWithText("Sincronizar").assertExists()
        compose.onNodeWithText("Desinstalaciones").assertDoesNotExist()
        compose.onNodeWithText("Aranda").assertDoesNotExist()
    }
}

/** A session stored under a master key that the phone no longer holds (a restored phone). */
class ShellAlmacenDanadoTest : PruebaApp() {
    override val usuario: Pair<String, String>? = null

    override fun prepararDatos(context: Context) {
        // The clave is written while the master key still exists. Deleting the alias afterwards
        // leaves stored data that no key can open.
        SyncPrefs(context).clave = "vieja"
        KeyStore.getInstance("AndroidKeyStore").apply { load(null) }.deleteEntry(MasterKey.DEFAULT_MASTER_KEY_ALIAS)
    }

    @Test
    fun arrancaEnElLoginYGuardaLaNuevaSesionCifrada() {
        reescribir("Servidor", servidor.url())
        reescribir("Correo", "tecnico2@example.com")
        reescribir("Contraseña", "clave456")
        compose.onNodeWithText("Iniciar sesión").performScrollTo().performClick()
        esperarTexto("Control del Equipo")
        val sp = SyncPrefs(ctx)
        // After the new login the clave reads back through SyncPrefs, while a plain-text search of
        // every shared_prefs file finds neither the token nor the clave.
        assertEquals("clave456", sp.clave)
        val enClaro = File(ctx.dataDir, "shared_prefs").listFiles()!!
            .filter { f -> listOf(sp.token, sp.clave).any { it in f.readText() } }
        assertEquals(emptyList<File>(), enClaro)
    }
}

/** With admin's session (every module). */
class ShellTest : PruebaApp() {
    /**
     * Two services today for one client and one last month for another let the dashboard's month
     * paging show different clients. The preventivo dated today with a three-day aviso is the one
     * "por avisar".
     */
    override fun prepararDatos(context: Context) {
        val p = UserPreferences(context)
        p.addServicio(ServicioRegistro(fecha(0), "10:00", "Clínica Norte", "XN-1000", "S-1", "Planificado", "Preventivo", "Calibración"))
        p.addServicio(ServicioRegistro(fecha(0), "11:00", "Clínica Norte", "XN-1000", "S-1", "Planificado", "Preventivo", "Calibración"))
        p.addServicio(ServicioRegistro(fecha(0, -1), "12:00", "Hospital Sur", "BC-20", "S-2", "Correctivo", "Falla", "Cambio de pieza"))
        p.addPreventivo(prev("Centro Médico", fecha(0), 3, false))
        p.addNota(Nota("XN-1000", "service", "1234", Nota.ALCANCE_TODOS))
        // A recent sync: coming back to the dashboard does not sync by itself.
        SyncPrefs(context).ultimaSyncMillis = System.currentTimeMillis()
    }

    /** abrirMenu, scrolling the drawer first (the test screen is small). */
    @Test
    fun dashboardMuestraElMesElegidoYElAviso() {
        val hoy = Calendar.getInstance()
        // nombreDelMes gives the header for the current month and year, the month the dashboard
        // opens on.
        compose.onNodeWithText(nombreDelMes(hoy.get(Calendar.MONTH), hoy.get(Calendar.YEAR))).assertExists()
        compose.onNodeWithText("1 preventivo por avisar").assertExists()
        // The stat boxes' labels show whole at the start size (320 dp wide).
        for (etiqueta in listOf("Planificados", "Correctivos", "Información")) {
            val capas = mutableListOf<TextLayoutResult>()
            // GetTextLayoutResult fills capas with the label's layout; hasVisualOverflow is true
            // when the text does not fit its box.
            compose.onNodeWithText(etiqueta).performSemanticsAction(SemanticsActions.GetTextLayoutResult) { it(capas) }
            assertFalse(etiqueta, capas.single().hasVisualOverflow)
        }
        compose.onNodeWithText("Clínica Norte").assertExists()
        compose.onNodeWithText("Calibración").assertExists()
        compose.onNodeWithText("Hospital Sur").assertDoesNotExist()
        // ◀ moves to last month, where only the Hospital Sur service falls.
        compose.onNodeWithText("◀").performClick()
        compose.onNodeWithText("Hospital Sur").assertExists()
        compose.onNodeWithText("Cambio de pieza").assertExists()
        compose.onNodeWithText("Clínica Norte").assertDoesNotExist()
    }

    @Test
    fun elMenuAbreCadaPantallaYAtrasVuelveAlDashboard() {
        // Each pair is a drawer item and a text only its screen shows. Preventivos has none and is
        // checked only by the dashboard's title going away.
        for ((item, texto) in listOf("Preventivos" to null, "Respaldo" to "Exportar respaldo", "Sincronizar" to "Sincronizar ahora")) {
            abrirMenu(item)
            compose.onNodeWithText("Control del Equipo").assertDoesNotExist()
            texto?.let { compose.onNodeWithText(it).assertExists() }
            volver()
            compose.onNodeWithText("Control del Equipo").assertExists()
        }
    }

    @Test
    fun sincronizarDaIdsCompartelaNotaYExplicaElError() {
        abrirMenu("Sincronizar")
        compose.onNodeWithText("Sincronizar ahora").performClick()
        esperarTexto("Sincronización completada")
        // The preventivo stored with id 0 came back with a server id, and the last-sync line no
        // longer shows "Nunca".
        assertTrue(prefs.getPreventivos().single().id > 0)
        compose.onNodeWithText("Nunca").assertDoesNotExist()

        // A lapsed token: the stored e-mail and clave log in again.
        SyncPrefs(ctx).token = "caducado"
        compose.onNodeWithText("Sincronizar ahora").performClick()
        esperarTexto("Sincronizar ahora")
        assertTrue(SyncPrefs(ctx).token != "caducado")
        // ... and with a wrong stored clave the server's word is shown.
        SyncPrefs(ctx).token = "caducado"
        SyncPrefs(ctx).clave = "otra"
        compose.onNodeWithText("Sincronizar ahora").performClick()
        esperarTexto("Correo o contraseña incorrectos.")

        // A second technician receives the shared note on his own sync.
        assertTrue(runBlocking { SyncManager.login(ctx, servidor.url(), "tecnico1@example.com", "clave123") }.ok)
        // The session now belongs to another technician, and clearAll empties local data. The note
        // present after the sync can only have come from the server, shared because its scope is
        // ALCANCE_TODOS.
        prefs.clearAll()
        assertTrue(runBlocking { SyncManager.sync(ctx) }.ok)
        assertEquals(listOf("1234"), prefs.getNotas().map { it.clave })
    }

    @Test
    fun trasGuardarSincronizaOchoSegundosDespues() {
        val antes = SyncManager.ultimaSyncVisible.value
        // The delay runs on the main looper's clock. After 5 seconds nothing has synced and the id
        // is still 0; 4 more seconds, 9 in all, pass the eight-second delay.
        AutoSync.trasGuardar(ctx)
        val looper = shadowOf(android.os.Looper.getMainLooper())
        looper.idleFor(Duration.ofSeconds(5))
        assertEquals(0L, prefs.getPreventivos().single().id)
        looper.idleFor(Duration.ofSeconds(4))
        // The sync's last step sets ultimaSyncVisible: the test ends after it, with Compose idle.
        compose.waitUntil(15_000) { SyncManager.ultimaSyncVisible.value != antes }
        assertTrue(prefs.getPreventivos().single().id > 0)
        compose.waitForIdle()
    }

    @Test
    fun perfilCambiaLaClaveYCierraLaSesion() {
        compose.onNodeWithContentDescription("Menú").performClick()
        // The drawer shows the signed-in user's name, and tapping it opens the profile.
        compose.onNodeWithText("Carla Rojas").performClick()
        esperarTexto("Administrador")
        compose.onNodeWithText("admin@example.com").assertExists()
        compose.onNodeWithText("Cambiar contraseña").performClick()
        reescribir("Contraseña actual", "admin789")
        reescribir("Contraseña nueva", "nueva123")
        compose.onNodeWithText("Guardar").performClick()
        // The password form closes on success. The stored clave is then the new one, and the
        // server accepts only the new password.
        compose.waitUntil(15_000) { compose.onAllNodesWithText("Contraseña actual").fetchSemanticsNodes().isEmpty() }
        assertEquals("nueva123", SyncPrefs(ctx).clave)
        val url = servidor.url()
        assertFalse(runBlocking { SyncManager.login(ctx, url, "admin@example.com", "admin789") }.ok)
        assertTrue(runBlocking { SyncManager.login(ctx, url, "admin@example.com", "nueva123") }.ok)

        // Server unreachable: the error shows, and the session and the data stay.
        val cerrado = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { it.localPort }
        // cerrado is the port of a loopback socket that use has already closed, so nothing listens
        // there and the logout cannot reach the server.
        SyncPrefs(ctx).serverUrl = "http://127.0.0.1:$cerrado/"
        compose.onNodeWithText("Cerrar sesión").performClick()
        compose.onNodeWithText("Salir").performClick()
        esperarHilo { ShadowToast.getTextOfLatestToast() == "Sin conexión con el servidor" }
        assertTrue(SyncPrefs(ctx).isLoggedIn)
        assertEquals("Centro Médico", prefs.getPreventivos().single().cliente)

        // The phone's data goes to admin's account, then leaves the phone.
        SyncPrefs(ctx).serverUrl = url
        compose.onNodeWithText("Cerrar sesión").performClick()
        compose.onNodeWithText("Salir").performClick()
        esperarTexto("Iniciar sesión")
        assertFalse(SyncPrefs(ctx).isLoggedIn)
        // serverUrl survives the logout, so the login form is ready for the same server.
        assertEquals(url, SyncPrefs(ctx).serverUrl)
        assertTrue(prefs.getPreventivos().isEmpty() && prefs.getHistorial().isEmpty())

        // tecnico1's first sync brings nothing of admin's; admin's account still holds the preventivo.
        reescribir("Correo", "tecnico1@example.com")
        // A different account on the same phone starts empty. Logging in again as admin and
        // syncing brings the preventivo back, showing that the logout had uploaded it.
        reescribir("Contraseña", "clave123")
        compose.onNodeWithText("Iniciar sesión").performScrollTo().performClick()
        esperarTexto("Control del Equipo")
        compose.onNodeWithText("1 preventivo por avisar").assertDoesNotExist()
        assertTrue(prefs.getPreventivos().isEmpty() && prefs.getHistorial().isEmpty())
        assertTrue(runBlocking { SyncManager.login(ctx, url, "admin@example.com", "nueva123") }.ok)
        sincronizar()
        assertEquals("Centro Médico", prefs.getPreventivos().single().cliente)
    }

    @Test
    fun respaldoExportaImportaYRechazaOtroArchivo() {
        abrirMenu("Respaldo")
        val copia = File(ctx.cacheDir, "copia.json")
        compose.onNodeWithText("Exportar respaldo").performClick()
        // Export starts a CreateDocument request; responder answers it with copia, and the wait
        // ends once the app has written into the file.
        responder(copia)
        compose.waitUntil(15_000) { copia.length() > 0 }
        assertTrue(copia.readText().contains("Hospital Sur"))

        // After clearAll, importing from the same file restores the three services and the
        // preventivo.
        prefs.clearAll()
        compose.onNodeWithText("Importar respaldo").performClick()
        responder(copia)
        compose.waitUntil(15_000) { prefs.getHistorial().size == 3 }
        // The import's toast comes after its save: the next import starts once it has shown.
        esperarHilo { ShadowToast.getTextOfLatestToast() == "Respaldo restaurado" }
        assertEquals("Centro Médico", prefs.getPreventivos().single().cliente)

        // A plain text file is refused with a toast and leaves the three restored services
        // untouched.
        val otro = File(ctx.cacheDir, "otro.txt").apply { writeText("no es un respaldo") }
        compose.onNodeWithText("Importar respaldo").performClick()
        responder(otro)
        esperarHilo { ShadowToast.getTextOfLatestToast() == "El archivo no es un respaldo válido" }
        assertEquals(3, prefs.getHistorial().size)
    }

    /** Waits running the main looper (background work posts its end there). */
    private fun esperarHilo(condicion: () -> Boolean) {
        // Polls every 20 ms, idling the main looper each round, and fails with "tiempo agotado"
        // after 20 seconds.
        val hasta = System.currentTimeMillis() + 20_000
        while (!condicion()) {
            check(System.currentTimeMillis() < hasta) { "tiempo agotado" }
            shadowOf(android.os.Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    /**
     * Runs a worker as WorkManager does (its (Context, WorkerParameters) constructor, then doWork).
     * WorkManager itself stays bound to the first test's application under Robolectric.
     */
    private fun correr(crear: (Context, WorkerParameters) -> CoroutineWorker) {
        val ejecutor = Executors.newSingleThreadExecutor()
        // The parameters give run attempt 1 and generation 0, and one single-thread executor for
        // both background work and the task executor. They add a factory that creates nothing and
        // progress and foreground updaters whose futures are never completed.
        val params = WorkerParameters(
            UUID.randomUUID(), Data.EMPTY, emptyList(), WorkerParameters.RuntimeExtras(), 1, 0, ejecutor,
            Dispatchers.Default, WorkManagerTaskExecutor(ejecutor),
            object : WorkerFactory() { override fun createWorker(c: Context, n: String, p: WorkerParameters) = null },
            { _, _, _ -> SettableFuture.create() }, { _, _, _ -> SettableFuture.create() }
        )
        // The worker must report success; any notification it posted is read afterwards through
        // lineas.
        assertEquals(ListenableWorker.Result.success(), runBlocking { crear(ctx, params).doWork() })
    }

    private fun lineas(id: Int): List<String>? {
        // Returns null when no notification with that id was posted, and also when it carries no
        // EXTRA_TEXT_LINES, the per-line text of an inbox-style notification.
        val n = shadowOf(ctx.getSystemService(NotificationManager::class.java)!!).getNotification(id) ?: return null
        return n.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES)?.map { it.toString() }
    }

    @Test
    fun losTrabajosAvisanSoloDeLoPendienteYConPermiso() {
        prefs.clearAll()
        // Due means the date falls within diasAviso days: tomorrow with a two-day aviso qualifies,
        // five days out with a one-day aviso does not, and done entries are left out.
        prefs.addPreventivo(prev("Centro Médico", fecha(1), 2, false))   // due (inside its aviso window) and tomorrow
        prefs.addPreventivo(prev("Hospital Sur", fecha(0), 2, true))     // done
        prefs.addPreventivo(prev("Clínica Norte", fecha(1), 2, true))    // done, tomorrow
        prefs.addPreventivo(prev("Lab Central", fecha(5), 1, false))     // not yet in its window

        correr(::PreventivoWorker)
        // Without POST_NOTIFICATIONS the worker still succeeds but posts nothing.
        assertNull(lineas(PreventivoWorker.ID_AVISO))   // no permission: nothing posted

        shadowOf(compose.activity.application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        correr(::PreventivoWorker)
        val avisos = lineas(PreventivoWorker.ID_AVISO)!!
        assertEquals(1, avisos.size)
        assertTrue(avisos.single().contains("Centro Médico"))

        // The summary's single line is again Centro Médico; Clínica Norte, dated the same day but
        // done, is left out.
        correr(::ResumenMananaWorker)
        val manana = lineas(ResumenMananaWorker.ID_AVISO)!!
        assertEquals(1, manana.size)
        assertTrue(manana.single().contains("Centro Médico"))
    }
}
