package com.example.reporteservicio.ui

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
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
import androidx.compose.foundation.layout.Spacer
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.example.reporteservicio.data.FichaTecnica
import com.example.reporteservicio.data.InformePreinstalacion
import com.example.reporteservicio.data.PuntoPreinstalacion
import com.example.reporteservicio.data.UserPreferences
import java.io.File
import kotlin.Pair

/**
 * All form state is hoisted. Each field is a MutableState owned by the caller, and the sections
 * write straight into those holders, so nothing typed here is lost when this content recomposes.
 */
@Composable
private fun FormularioPreinstalacionContent(
    innerPadding: PaddingValues,
    inicial: InformePreinstalacion,
    onGuardar: (InformePreinstalacion, String, Boolean) -> Unit,
    base: InformePreinstalacion,
    responsable: MutableState<String>,
    fecha: MutableState<String>,
    prefs: UserPreferences,
    fichas: List<FichaTecnica>,
    cliente: MutableState<String>,
    numeroVisitas: MutableState<String>,
    modelo: MutableState<String>,
    serie: MutableState<String>,
    marca: MutableState<String>,
    estadoEquipo: MutableState<String>,
    fichaModelo: MutableState<String>,
    objetivo: MutableState<String>,
    planteamiento: MutableState<String>,
    puntos: MutableState<List<PuntoPreinstalacion>>,
    context: Context,
    fotoAmpliada: MutableState<String>,
    tomarFoto: ManagedActivityResultLauncher<Uri, Boolean>,
    elegirFoto: ManagedActivityResultLauncher<String, Uri?>,
    destinoFoto: MutableState<Pair<Int, Int>?>,
    fotoCamaraUri: MutableState<Uri?>,
    fotoCamaraFile: MutableState<File?>,
    consideraciones: MutableState<String>,
    conclusiones: MutableState<String>,
    preguntaConclusiones: MutableState<Boolean?>,
    cargo: MutableState<String>,
    firma: MutableState<String>,
    elegirFirma: ManagedActivityResultLauncher<String, Uri?>,
    firmando: MutableState<Boolean>,
    estado: MutableState<String>
) {
    // Modifier order matters. innerPadding is applied before verticalScroll, so the scaffold bars
    // stay outside the scrolling area. The 16dp sits inside the scroll, so it moves with the
    // content.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(innerPadding)
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Text(
            text = "Puedes salir cuando quieras: lo avanzado se guarda solo como borrador y lo retomas después.",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )

        SeccionPlegablePre(titulo = "Datos generales") {
            DatosGeneralesContent(
                responsable = responsable,
                fecha = fecha
            )
        }

        SeccionPlegablePre(titulo = "a. Datos de cliente y equipo") {
            DatosClienteEquipoContent(
                prefs = prefs,
                fichas = fichas,
                cliente = cliente,
                numeroVisitas = numeroVisitas,
                modelo = modelo,
                serie = serie,
                marca = marca,
                estadoEquipo = estadoEquipo,
                fichaModelo = fichaModelo
            )
        }

        SeccionPlegablePre(titulo = "b. Objetivo") {
            ObjetivoContent(
                objetivo = objetivo
            )
        }

        SeccionPlegablePre(titulo = "c. Planteamiento de problema") {
            PlanteamientoContent(
                planteamiento = planteamiento
            )
        }

        SeccionPlegablePre(titulo = "d. Soluciones ejecutadas") {
            // The photo launchers share destinoFoto, fotoCamaraUri and fotoCamaraFile. The
            // launcher callbacks use these holders to know which punto and photo slot a result
            // belongs to.
            SolucionesContent(
                puntos = puntos,
                context = context,
                fotoAmpliada = fotoAmpliada,
                tomarFoto = tomarFoto,
                elegirFoto = elegirFoto,
                destinoFoto = destinoFoto,
                fotoCamaraUri = fotoCamaraUri,
                fotoCamaraFile = fotoCamaraFile
            )
        }

        SeccionPlegablePre(titulo = "Consideraciones para el ingreso (opcional)") {
            ConsideracionesContent(
                consideraciones = consideraciones
            )
        }

        SeccionPlegablePre(titulo = "Conclusiones") {
            // These are the same puntos, marca and modelo holders that earlier sections edit.
            // Conclusions therefore always see the current values, not a copy taken at first
            // composition.
            ConclusionesContent(
                context = context,
                conclusiones = conclusiones,
                puntos = puntos,
                marca = marca,
                modelo = modelo,
                preguntaConclusiones = preguntaConclusiones
            )
        }

        SeccionPlegablePre(titulo = "Firma del responsable") {
            FirmaContent(
                cargo = cargo,
                firma = firma,
                elegirFirma = elegirFirma,
                firmando = firmando
            )
        }

        SeccionPlegablePre(titulo = "Estado del informe") {
            EstadoContent(
                estado = estado
            )
        }

        Button(
            onClick = { guardarYSalir(
                onGuardar = onGuardar,
                base = base,
                inicial = inicial,
                responsable = responsable,
                fecha = fecha,
                cliente = cliente,
                numeroVisitas = numeroVisitas,
                marca = marca,
                modelo = modelo,
                serie = serie,
                estadoEquipo = estadoEquipo,
                objetivo = objetivo,
                planteamiento = planteamiento,
                puntos = puntos,
                consideraciones = consideraciones,
                conclusiones = conclusiones,
                fichaModelo = fichaModelo,
                firma = firma,
                cargo = cargo,
                estado = estado
            ) },
            modifier = Modifier.fillMaxWidth()
        ) {
            // The button label is driven by estado, so changing the report state in the section
            // above updates it immediately.
            GuardarBotonContent(
                estado = estado
            )
        }
        // Bottom gap below the button is 12dp spacing plus 24dp spacer plus 16dp padding, 52dp in
        // all.
        Spacer(Modifier.height(24.dp))
    }
}
