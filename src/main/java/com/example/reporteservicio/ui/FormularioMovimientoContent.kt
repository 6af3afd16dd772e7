/*
 * Lays out the peripheral-movement form as a scrolling column of collapsible sections followed by
 * a save button. The instance keeps no state of its own: every field is a MutableState holder
 * owned by the caller, and each section reads and writes those same holders. When the button is
 * pressed, formularioGuardarYSalir reads all the holders together with base and inicial and hands
 * the result to onGuardar, so what is saved is always the latest edits.
 */
package com.example.reporteservicio.ui

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.example.reporteservicio.data.FotoInforme
import com.example.reporteservicio.data.MovimientoPerifericos
import com.example.reporteservicio.data.PerifericoMovimiento
import com.example.reporteservicio.data.UserPreferences
import java.io.File

// Contenido desplazable del formulario de movimiento, dibujado dentro del Scaffold.
internal class FormularioMovimientoContent(private val inicial: MovimientoPerifericos?, private val onGuardar: (MovimientoPerifericos, String, Boolean) -> Unit, private val base: MovimientoPerifericos, private val condiciones: MutableState<String>, private val prefs: UserPreferences, private val cliente: MutableState<String>, private val codCliente: MutableState<String>, private val direccion: MutableState<String>, private val ciudad: MutableState<String>, private val contacto: MutableState<String>, private val telefono: MutableState<String>, private val tipoEquipo: MutableState<String>, private val perifericos: MutableState<List<PerifericoMovimiento>>, private val motivo: MutableState<String>, private val fotos: MutableState<List<FotoInforme>>, private val fotoAmpliada: MutableState<String?>, private val context: Context, private val tomarFoto: ManagedActivityResultLauncher<Uri, Boolean>, private val elegirFoto: ManagedActivityResultLauncher<String, Uri?>, private val fotoCamaraUri: MutableState<Uri?>, private val fotoCamaraFile: MutableState<File?>, private val destino: MutableState<String>, private val ingeniero: MutableState<String>, private val cargo: MutableState<String>, private val fechaMovimiento: MutableState<String>, private val firma: MutableState<String>, private val elegirFirma: ManagedActivityResultLauncher<String, Uri?>, private val firmando: MutableState<Boolean>, private val estado: MutableState<String>) {
    /**
     * Operator invoke lets an instance be called with the Scaffold's inner padding, the same way a
     * composable content lambda is.
     */
    @Composable
    operator fun invoke(innerPadding: PaddingValues) {
        // Modifier order matters: innerPadding comes before verticalScroll so the Scaffold's bars
        // never cover scrolled content, while the 16 dp after it belongs to the content and
        // scrolls with it.
        Column(Modifier.fillMaxSize().padding(innerPadding).verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            // The only plain text in the column; it sits above the sections and scrolls away with
            // them.
            Text("Puedes salir cuando quieras: lo avanzado se guarda solo como borrador y lo retomas después.", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
            // Classes such as CondicionesSelector are constructed with their holders and then
            // called at once with (), the same pattern this class uses. The perifericos, motivo
            // and firma sections are called without the trailing ().
            SeccionPlegableMov("Condiciones instalación") { CondicionesSelector(condiciones)() }
            // Only the client and equipment sections receive prefs; every other section works on
            // its holders alone.
            SeccionPlegableMov("Datos del cliente") { FormularioMovimientoClienteFields(prefs, cliente, codCliente, direccion, ciudad, contacto, telefono)() }
            SeccionPlegableMov("Datos de movimiento") { FormularioMovimientoTipoEquipo(tipoEquipo)() }
            // This gets the same cliente state object as the client section, so edits made there
            // show up here on the next recomposition.
            SeccionPlegableMov("Equipo a transportar") { FormularioMovimientoPerifericos(perifericos, prefs, cliente) }
            SeccionPlegableMov("Motivo del movimiento") { FormularioMovimientoMotivo(motivo) }
            // The camera Uri and File holders travel with the launchers because the TakePicture
            // contract reports only a Boolean, not where the picture was written.
            SeccionPlegableMov("Archivo fotográfico") { FormularioMovimientoFotosContent(fotos, fotoAmpliada, context, tomarFoto, elegirFoto, fotoCamaraUri, fotoCamaraFile)() }
            SeccionPlegableMov("Datos movimiento (destino)") { FormularioMovimientoDestinoContent(destino)() }
            SeccionPlegableMov("Ingeniero responsable") { FormularioMovimientoDatosContent(ingeniero, cargo, fechaMovimiento)() }
            SeccionPlegableMov("Firma del ingeniero") { FormularioMovimientoFirma(firma, elegirFirma, firmando) }
            // estado is the same holder that BotonGuardarContent reads below, so choosing a state
            // here also changes the save button's content.
            SeccionPlegableMov("Estado del documento") { FormularioEstadoButtons(estado)() }
            // The states are passed as holders, not as values, so the save works with whatever
            // they hold when the button is clicked.
            Button({ formularioGuardarYSalir(onGuardar, base, inicial, condiciones, cliente, codCliente, direccion, ciudad, contacto, telefono, tipoEquipo, perifericos, motivo, destino, ingeniero, cargo, fechaMovimiento, fotos, firma, estado) }, Modifier.fillMaxWidth()) {
                BotonGuardarContent(estado)
            }
            // spacedBy also puts 12 dp before this spacer, so the button ends 12 + 24 + 16 = 52 dp
            // above the bottom of the scrolled content.
            Spacer(Modifier.height(24.dp))
        }
    }
}
