/*
 * Builds the Compose sections of a removal or installation service report: a header with reason,
 * contract and destination selectors and a client field, a photo grid with camera and gallery
 * buttons, and the equipment-to-remove fields. None of these sections keeps its own form state.
 * Each one reads MutableState objects that the caller passes in and writes user input back to
 * them, so any change recomposes whoever reads those states. For the camera, the code creates a
 * cache file and its FileProvider Uri. It stores both in the caller's states before launching
 * tomarFoto, and clears them again if the launch throws.
 */
package com.example.reporteservicio.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.example.reporteservicio.data.UserPreferences
import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.core.content.FileProvider
import java.io.File

/**
 * Shows the header fields. motivo only ever takes the two fixed strings "DESINSTALACION" or
 * "INSTALACION" from these buttons. Each button is highlighted when motivo equals its own string,
 * so any other starting value, such as an empty one, leaves neither button highlighted.
 */
@Composable
internal fun FormularioDesinstalacionCabecera(
    prefs: UserPreferences,
    motivo: MutableState<String>,
    estadoContractual: MutableState<String>,
    destinoFinal: MutableState<String>,
    cliente: MutableState<String>
) {
    // Both buttons have weight 1f, so they split the row width equally with 8 dp between them.
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        FilledTonalButton(onClick = { motivo.value = "DESINSTALACION" }, modifier = Modifier.weight(1f), colors = seleccionColores(motivo.value == "DESINSTALACION"), content = { Text("Desinstalación") })
        FilledTonalButton(onClick = { motivo.value = "INSTALACION" }, modifier = Modifier.weight(1f), colors = seleccionColores(motivo.value == "INSTALACION"), content = { Text("Instalación") })
    }
    DropdownSelector("Estado contractual", OPCIONES_ESTADO_CONTRACTUAL, estadoContractual.value, { estadoContractual.value = it })
    DropdownSelector("Destino final", OPCIONES_DESTINO_FINAL, destinoFinal.value, { destinoFinal.value = it })
    // prefs.getClientes() is called on every recomposition of this header and is not cached here.
    CampoConOpciones(
        cliente.value,
        { cliente.value = it },
        "Nombre del cliente *",
        prefs.getClientes()
    )
}

/**
 * Shows the attached photos as Base64 strings in a grid that can be deleted and enlarged, and
 * below them the two buttons that add photos through the caller's launchers.
 */
@Composable
internal fun FormularioDesinstalacionFotos(
    fotos: MutableState<List<String>>,
    fotoAmpliada: MutableState<String?>,
    context: Context,
    tomarFoto: ManagedActivityResultLauncher<Uri, Boolean>,
    elegirFoto: ManagedActivityResultLauncher<String, Uri?>,
    fotoCamaraUri: MutableState<Uri?>,
    fotoCamaraFile: MutableState<File?>
) {
    // With an empty list only the buttons are drawn. Otherwise chunked(2) splits the photos into
    // rows; five photos, for example, give rows of 2, 2 and 1.
    if (fotos.value.isNotEmpty()) {
        // Two photos per row
        fotos.value.chunked(2).forEach { fila ->
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                fila.forEach { fotoBase64 ->
                    val bitmap = remember(fotoBase64) { base64ToBitmap(fotoBase64) }
                    Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                        // Tapping the image stores its Base64 string in fotoAmpliada, which the
                        // caller reads to show the photo enlarged.
                        bitmap?.let { bmp ->
                            Image(bitmap = bmp.asImageBitmap(), contentDescription = "Foto (toca para ampliar)",
                                modifier = Modifier.fillMaxWidth().height(120.dp).clickable { fotoAmpliada.value = fotoBase64 },
                                contentScale = ContentScale.Crop)
                        }
                        // List minus an element removes only the first equal element. If the same
                        // Base64 string was added twice, one tap removes one copy.
                        IconButton(onClick = { fotos.value = fotos.value - fotoBase64 }, modifier = Modifier.align(Alignment.TopEnd)) {
                            Icon(Icons.Default.Close, contentDescription = "Eliminar foto", tint = Color.White)
                        }
                    }
                }
                // A row holding a single photo gets a weighted spacer, so that photo keeps half
                // the width instead of stretching across the whole row.
                if (fila.size == 1) Spacer(modifier = Modifier.weight(1f))
            }
        }
    }
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // The file goes under cacheDir/camara with a millisecond timestamp in its name, so each
        // capture gets a new file. The Uri authority is the package name plus ".fileprovider".
        FilledTonalButton(onClick = {
            val dir = File(context.cacheDir, "camara").apply { mkdirs() }
            val archivo = File(dir, "foto_${System.currentTimeMillis()}.jpg")
            val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", archivo)
            fotoCamaraUri.value = uri
            fotoCamaraFile.value = archivo
            try {
                // launch can throw, for example when no activity can handle the capture intent. In
                // that case the catch block resets both states, so no Uri or File is left pointing
                // at a capture that never started, and it shows a short toast.
                tomarFoto.launch(uri)
            } catch (e: Exception) {
                fotoCamaraUri.value = null
                fotoCamaraFile.value = null
                Toast.makeText(context, "No se pudo abrir la cámara", Toast.LENGTH_SHORT).show()
            }
        }) { Text("Tomar foto") }
        // Asks for any image MIME type. The chosen Uri, or null if the user cancels, arrives at
        // the callback registered with elegirFoto.
        FilledTonalButton(onClick = { elegirFoto.launch("image/*") }) { Text("Elegir de galería") }
    }
}

// ── Formulario Equipo usado a retirar ─────────────────────────────────────────

internal class FormularioDesinstalacionEquipo(
    private val prefs: UserPreferences,
    private val modelo: MutableState<String>,
    private val cliente: MutableState<String>,
    private val serie: MutableState<String>,
    private val marca: MutableState<String>,
    private val anioFabricacion: MutableState<String>,
    private val codigoSimed: MutableState<String>,
    private val estadoEquipo: MutableState<String>,
    private val fechaEntrega: MutableState<String>,
    private val fechaRetiro: MutableState<String>
) {
    /**
     * These getters read the state on each access. Because they are read inside invoke, every
     * change to these states recomposes the form.
     */
    private val valorModelo: String get() = modelo.value
    private val valorCliente: String get() = cliente.value
    private val valorSerie: String get() = serie.value
    private val valorMarca: String get() = marca.value
    private val valorAnioFabricacion: String get() = anioFabricacion.value
    private val valorCodigoSimed: String get() = codigoSimed.value
    private val valorEstadoEquipo: String get() = estadoEquipo.value
    private val valorFechaEntrega: String get() = fechaEntrega.value
    private val valorFechaRetiro: String get() = fechaRetiro.value

    /**
     * These setters are passed as function references for onValueChange, so each edit writes
     * straight into the caller's state.
     */
    private fun asignarModelo(valor: String) { modelo.value = valor }
    private fun asignarSerie(valor: String) { serie.value = valor }
    private fun asignarMarca(valor: String) { marca.value = valor }
    private fun asignarAnioFabricacion(valor: String) { anioFabricacion.value = valor }
    private fun asignarCodigoSimed(valor: String) { codigoSimed.value = valor }
    private fun asignarEstadoEquipo(valor: String) { estadoEquipo.value = valor }
    private fun asignarFechaEntrega(valor: String) { fechaEntrega.value = valor }
    private fun asignarFechaRetiro(valor: String) { fechaRetiro.value = valor }

    /**
     * As an operator invoke, an instance is drawn by calling it like a function, for example
     * equipo().
     */
    @Composable
    operator fun invoke() {
        // The model suggestions depend on the current client, so changing cliente changes the
        // options shown here on the next recomposition.
        CampoConOpciones(
            valor = valorModelo,
            onValueChange = ::asignarModelo,
            label = "Modelo",
            opciones = prefs.getModelos(valorCliente),
        )
        // The series suggestions are looked up from both the client and the model, so they change
        // whenever either of those values changes.
        CampoConOpciones(
            valor = valorSerie,
            onValueChange = ::asignarSerie,
            label = "Número de serie",
            opciones = prefs.getSeries(valorCliente, valorModelo),
        )
        CampoConOpciones(
            valor = valorMarca,
            onValueChange = ::asignarMarca,
            label = "Marca",
            opciones = prefs.getMarcas(),
        )
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            CampoTexto(
                valor = valorAnioFabricacion,
                onValueChange = ::asignarAnioFabricacion,
                label = "Año fabricación",
                modifier = Modifier.weight(1f),
            )
            CampoTexto(
                valor = valorCodigoSimed,
                onValueChange = ::asignarCodigoSimed,
                label = "Código SIMED",
                modifier = Modifier.weight(1f),
            )
        }
        // The three status options are fixed here in the code rather than loaded from prefs.
        CampoConOpciones(
            valor = valorEstadoEquipo,
            onValueChange = ::asignarEstadoEquipo,
            label = "Estado del equipo",
            opciones = listOf("OPERATIVO", "NO OPERATIVO", "OPERATIVO CON LIMITACIONES"),
        )
        // The two date fields share one row with equal weight, top-aligned so that fields of
        // different heights line up at the top.
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            CampoFecha(
                valor = valorFechaEntrega,
                onValueChange = ::asignarFechaEntrega,
                label = "Entrega a logística",
                modifier = Modifier.weight(1f),
            )
            CampoFecha(
                valor = valorFechaRetiro,
                onValueChange = ::asignarFechaRetiro,
                label = "Retiro por logística",
                modifier = Modifier.weight(1f),
            )
        }
    }
}
