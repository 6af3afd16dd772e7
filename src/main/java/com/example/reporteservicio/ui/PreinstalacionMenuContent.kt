/*
 * Fills a dropdown menu with six PDF actions: three for the unsigned PDF, then a divider, then
 * three for web signing and the signed PDF. Each item clears the caller-owned menuPdf flag before
 * it runs its own callback, so the flag is already false when the action starts.
 */
package com.example.reporteservicio.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Language
import androidx.compose.material.icons.filled.PictureAsPdf
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/**
 * The ColumnScope receiver means this can only be called inside column-like content, such as a
 * DropdownMenu body. Icons pass null descriptions, so the item text is the only accessible label.
 */
@Composable
internal fun ColumnScope.PreinstalacionMenuContent(
  onVerPdf: () -> Unit,
  onGuardarPdf: () -> Unit,
  onCompartirPdf: () -> Unit,
  onFirmarWeb: () -> Unit,
  onVerFirmado: () -> Unit,
  onCompartirFirmado: () -> Unit,
  menuPdf: MutableState<Boolean>,
) {
  // The flag is reset before the callback, so it stays cleared even if the callback throws.
  DropdownMenuItem(
    text = { Text("Ver PDF sin firma") },
    onClick = {
      menuPdf.value = false
      onVerPdf()
    },
    leadingIcon = { Icon(Icons.Default.PictureAsPdf, null) },
  )
  DropdownMenuItem(
    text = { Text("Guardar PDF sin firma") },
    onClick = {
      menuPdf.value = false
      onGuardarPdf()
    },
    leadingIcon = { Icon(Icons.Default.Download, null) },
  )
  DropdownMenuItem(
    text = { Text("Compartir PDF sin firma") },
    onClick = {
      menuPdf.value = false
      onCompartirPdf()
    },
    leadingIcon = { Icon(Icons.Default.Share, null) },
  )
  // The divider separates the unsigned-PDF actions above from the signing and signed-PDF actions
  // below.
  HorizontalDivider()
  DropdownMenuItem(
    text = { Text("Firmar Web") },
    onClick = {
      menuPdf.value = false
      onFirmarWeb()
    },
    leadingIcon = { Icon(Icons.Default.Language, null) },
  )
  // This item reuses the PictureAsPdf icon, so only its text tells it apart from the unsigned view
  // item.
  DropdownMenuItem(
    text = { Text("Ver PDF Firmado") },
    onClick = {
      menuPdf.value = false
      onVerFirmado()
    },
    leadingIcon = { Icon(Icons.Default.PictureAsPdf, null) },
  )
  DropdownMenuItem(
    text = { Text("Compartir Firmado") },
    onClick = {
      menuPdf.value = false
      onCompartirFirmado()
    },
    leadingIcon = { Icon(Icons.Default.Share, null) },
  )
}
