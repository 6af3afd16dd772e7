/*
 * Declares four fixed constants whose ordinals follow the listed order, starting at zero.
 */
package com.example.reporteservicio.ui

internal enum class EstadoMp { REALIZADO, VENCIDO, PRONTO, PROGRAMADO }
