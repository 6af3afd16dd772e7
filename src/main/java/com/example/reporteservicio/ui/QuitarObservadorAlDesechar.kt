package com.example.reporteservicio.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

// Al salir de la composición deja de observar el ciclo de vida.
class QuitarObservadorAlDesechar(private val lifecycleOwner: LifecycleOwner, private val observer: LifecycleEventObserver) : DisposableEffectResult {
    /**
     * Without this, the observer stays registered and keeps getting lifecycle events after leaving
     * the composition.
     */
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}
