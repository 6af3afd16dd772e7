package com.example.reporteservicio

import android.content.Context
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.core.content.FileProvider
import androidx.startup.InitializationProvider
import androidx.test.core.app.ApplicationProvider
import com.example.reporteservicio.data.SyncPrefs
import com.example.reporteservicio.net.SyncManager
import com.example.servidor.ServidorSync
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * Base of the app's tests: MainActivity started under Robolectric as a device starts it
 * (androidx.startup's provider first, which initialises WorkManager). Before that, a fresh
 * stand-in server is started on 127.0.0.1 ([servidor]), the user of [usuario] logs in to it
 * through the app's SyncManager (none when [usuario] is null: the app opens on LOGIN), and
 * [prepararDatos] stores what the test needs.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
abstract class PruebaApp {
    val compose = createAndroidComposeRule<MainActivity>()
    lateinit var servidor: ServidorSync

    /** E-mail and password of the stand-in's data file; admin has every module. */
    open val usuario: Pair<String, String>? = "admin@example.com" to "admin789"

    @get:Rule
    val reglas: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() {
            val context = ApplicationProvider.getApplicationContext<Context>()
            // FileProvider keeps the first test's folders in a static; each Robolectric test has its own cache.
            FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }
                .let { (it.get(null) as HashMap<*, *>).clear() }
            servidor = ServidorSync.iniciar(0)
            usuario?.let { (email, clave) ->
                check(runBlocking { SyncManager.login(context, servidor.url(), email, clave) }.ok)
                // As if just synced, so coming to the dashboard starts no sync of its own.
                SyncPrefs(context).ultimaSyncMillis = System.currentTimeMillis()
            }
            prepararDatos(context)
            Robolectric.setupContentProvider(
                InitializationProvider::class.java, "com.example.reporteservicio.androidx-startup"
            )
        }

        override fun after() = servidor.detener()
    }).around(compose)

    /** Runs before the activity starts. */
    open fun prepararDatos(context: Context) {}

    /** Opens a screen from the dashboard's drawer, as the user does. */
    fun abrirMenu(item: String) {
        compose.onNodeWithContentDescription("Menú").performClick()
        // The pinned items ("Sincronizar") sit outside the drawer's scrolling list.
        compose.onNodeWithText(item).apply { runCatching { performScrollTo() } }.performClick()
        compose.waitForIdle()
    }
}
