/*
 * Shows the editable form for one preventive maintenance record as a scrollable column of fields.
 * Each field is bound to a MutableState passed in by the caller, so every edit is written straight
 * into state the caller owns. The option lists for clients, models, series, visits and services
 * come in as constructor parameters and are only read here. Some fields depend on others: changing
 * the client clears model and series, choosing a model may fill in the series from
 * UserPreferences, and choosing a category resets the visit and service types. Date and time are
 * never typed; tapping their fields only sets showDatePicker or showTimePicker to true.
 */
package com.example.reporteservicio.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccessTime
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

import com.example.reporteservicio.data.UserPreferences

// Contenido desplazable del diálogo de edición de un preventivo.
internal class EditPreventivoDialogContent(
    private val clientes: List<String>,
    private val prefs: UserPreferences,
    private val modelos: List<String>,
    private val series: List<String>,
    private val visitasFiltradas: List<String>,
    private val serviciosFiltrados: List<String>,
    private val cliente: MutableState<String>,
    private val modelo: MutableState<String>,
    private val serie: MutableState<String>,
    private val categoria: MutableState<Grupo>,
    private val tipoVisita: MutableState<String>,
    private val tipoServicio: MutableState<String>,
    private val descripcion: MutableState<String>,
    private val fecha: MutableState<String>,
    private val showDatePicker: MutableState<Boolean>,
    private val hora: MutableState<String>,
    private val showTimePicker: MutableState<Boolean>,
    private val diasAviso: MutableState<String>,
    private val realizado: MutableState<Boolean>,
) {

    /**
     * The invoke operator lets an instance be called like a composable function; it reads each
     * state's value during composition, so the form recomposes whenever any of those states
     * changes.
     */
    @Composable
    operator fun invoke() {
        // Height is capped at 480dp and the column scrolls vertically, so the long form stays
        // inside the dialog while every field can still be reached.
        Column(
            modifier = Modifier
                .heightIn(max = 480.dp)
                .verticalScroll(rememberScrollState())
        ) {
            AutocompleteField(
                "Cliente",
                cliente.value,
                {
                    cliente.value = it
                },
                clientes,
                onValueChanged = {
                    // al cambiar de cliente se vacían modelo y serie
                    modelo.value = ""; serie.value = ""
                }
            )
            Spacer(Modifier.height(12.dp))
            AutocompleteField(
                "Modelo del equipo",
                modelo.value,
                { texto ->
                    modelo.value = texto
                    // getSerie returns a nullable value; when a series is stored for this client
                    // and model pair it replaces serie, otherwise serie keeps its current text.
                    // The lookup uses cliente.value as it is at that moment, so the result depends
                    // on which client was chosen first.
                    prefs.getSerie(cliente.value, texto)?.let { serie.value = it }
                },
                modelos
            )
            Spacer(Modifier.height(12.dp))
            AutocompleteField(
                "Serie",
                serie.value,
                {
                    serie.value = it
                },
                series
            )
            Spacer(Modifier.height(12.dp))
            // Options are the labels of every Grupo entry in declaration order; the chosen label
            // is turned back into a Grupo with grupoDesdeLabel before anything is stored.
            DropdownSelector(
                "Categoría",
                Grupo.entries.map { it.label },
                categoria.value.label,
                { lbl ->
                    val g = grupoDesdeLabel(lbl)
                    categoria.value = g
                    // al cambiar de categoría se toman la primera visita y el primer servicio de ese grupo
                    tipoVisita.value = primeraVisita(g)
                    tipoServicio.value = primerServicio(g)
                }
            )
            Spacer(Modifier.height(12.dp))
            // Options are used exactly as passed in, and this class does not filter them by
            // categoria; after a category change the selected value comes from primeraVisita
            // rather than from this list.
            DropdownSelector("Tipo de visita", visitasFiltradas, tipoVisita.value, {
                tipoVisita.value = it
            })
            Spacer(Modifier.height(12.dp))
            DropdownSelector("Tipo de servicio - tarea", serviciosFiltrados, tipoServicio.value, {
                tipoServicio.value = it
            })
            Spacer(Modifier.height(12.dp))
            OutlinedTextField(
                value = descripcion.value,
                onValueChange = {
                    descripcion.value = it
                },
                modifier = Modifier.fillMaxWidth(),
                label = {
                    Text("Descripción del trabajo realizado")
                },
                minLines = 2
            )
            Spacer(Modifier.height(12.dp))
            // The Box gives the transparent overlay below the same bounds as the text field
            // through matchParentSize.
            Box(modifier = Modifier) {
                OutlinedTextField(
                    value = fecha.value,
                    onValueChange = {
                        // onValueChange es obligatorio pero la fecha se define SOLO
                        // con el calendario (no se escribe a mano). No hace nada.
                    },
                    modifier = Modifier.fillMaxWidth(),
                    readOnly = true,
                    label = {
                        Text("Fecha (seleccione en calendario)")
                    },
                    trailingIcon = {
                        Icon(Icons.Filled.DateRange, contentDescription = "Abrir calendario")
                    }
                )
                // Capa transparente encima: al tocar en cualquier parte del recuadro abre
                // el calendario.
                Box(modifier = Modifier
                    .matchParentSize()
                    .clickable {
                        // Only the flag is raised here; fecha is never written inside this class.
                        showDatePicker.value = true
                    })
            }
            Spacer(Modifier.height(12.dp))
            Box(modifier = Modifier) {
                OutlinedTextField(
                    value = hora.value,
                    onValueChange = {
                        // lo asigna el TimePicker, no se escribe a mano -> no-op
                    },
                    modifier = Modifier.fillMaxWidth(),
                    readOnly = true,
                    label = {
                        Text("Hora de programación (HH:MM)")
                    },
                    trailingIcon = {
                        Icon(Icons.Filled.AccessTime, contentDescription = "Elegir hora")
                    }
                )
                // Same overlay pattern as the date field: the readOnly field by itself has no tap
                // action, so this layer catches taps and only sets showTimePicker.
                Box(modifier = Modifier
                    .matchParentSize()
                    .clickable {
                        showTimePicker.value = true
                    })
            }
            Spacer(Modifier.height(12.dp))
            OutlinedTextField(
                value = diasAviso.value,
                onValueChange = {
                    // filtrar a dígitos y máximo 4
                    diasAviso.value = it.filter {
                        // Example: pasting "12a-345" keeps the digits "12345", and take(4) then
                        // leaves "1234". Clearing the field gives an empty string, not zero.
                        c -> c.isDigit()
                    }.take(4)
                },
                modifier = Modifier.fillMaxWidth(),
                label = {
                    Text("Próxima revisión en (días)")
                },
                singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number)
            )
            Spacer(Modifier.height(8.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The checkbox writes realizado directly. The Row itself is not clickable, so
                // tapping the label text next to it does not toggle the value.
                Checkbox(checked = realizado.value, onCheckedChange = {
                    realizado.value = it
                })
                Text("Ya está listo el MP", style = MaterialTheme.typography.bodyLarge)
            }
        }
    }
}
