/*
 * Holds two fixed catalogs, one of visit types and one of service types, with each option tagged
 * by a Grupo, plus lookups over them. primeraVisita and primerServicio return the first name in
 * list order for a group, so reordering these lists changes those defaults. grupoDesdeLabel maps a
 * label back to a Grupo.
 */
package com.example.reporteservicio.ui

/**
 * Names can repeat across groups: SOPORTE REMOTO appears once as PLANIFICADO and once as
 * CORRECTIVO, so a name alone does not identify an Opcion.
 */
val TIPOS_VISITA = listOf(
    Opcion("ADMINISTRATIVAS", Grupo.PLANIFICADO),
    Opcion("CAPACITACIONES", Grupo.PLANIFICADO),
    Opcion("CORRECTIVO", Grupo.CORRECTIVO),
    Opcion("INSTALACIÓN / RETIROS / MOVIMIENTOS", Grupo.PLANIFICADO),
    Opcion("PREVENTIVOS", Grupo.PLANIFICADO),
    Opcion("PROACTIVAS", Grupo.PLANIFICADO),
    Opcion("REQUERIMIENTO DE INFORMACIÓN", Grupo.INFORMACION),
    Opcion("SOPORTE REMOTO", Grupo.PLANIFICADO),
    Opcion("SOPORTE REMOTO", Grupo.CORRECTIVO),
    Opcion("TALLER", Grupo.PLANIFICADO)
)

/**
 * Same shape as TIPOS_VISITA, and SOPORTE REMOTO again appears under both PLANIFICADO and
 * CORRECTIVO.
 */
val TIPOS_SERVICIO = listOf(
    Opcion("ACTUALIZACIÓN DE HW", Grupo.PLANIFICADO),
    Opcion("ACTUALIZACIÓN DE SW", Grupo.PLANIFICADO),
    Opcion("ASESORIA CIENTIFICA", Grupo.PLANIFICADO),
    Opcion("ATENCIÓN PERIFÉRICOS", Grupo.CORRECTIVO),
    Opcion("CAPACITACIÓN A CLIENTES", Grupo.PLANIFICADO),
    Opcion("CAPACITACIÓN INTERNA", Grupo.PLANIFICADO),
    Opcion("CONFIGURACIÓN SOFTWARE", Grupo.PLANIFICADO),
    Opcion("CONTROL DE CALIDAD", Grupo.PLANIFICADO),
    Opcion("CORRECTIVO", Grupo.CORRECTIVO),
    Opcion("DESINSTALACIÓN", Grupo.PLANIFICADO),
    Opcion("ELABORACIÓN / ENTREGA", Grupo.INFORMACION),
    Opcion("INFORMACIÓN", Grupo.INFORMACION),
    Opcion("IDA / RETORNO CIUDAD BASE", Grupo.PLANIFICADO),
    Opcion("INSTALACIÓN", Grupo.PLANIFICADO),
    Opcion("INTERFAZ", Grupo.PLANIFICADO),
    Opcion("MANTENIMIENTO PREVENTIVO", Grupo.PLANIFICADO),
    Opcion("MOVIMIENTO DE EQUIPO", Grupo.PLANIFICADO),
    Opcion("PREPARACIÓN DE EQUIPOS", Grupo.PLANIFICADO),
    Opcion("PUESTA EN MARCHA", Grupo.PLANIFICADO),
    Opcion("REGULARIZACIÓN DE REPUESTOS", Grupo.PLANIFICADO),
    Opcion("REMISIÓN DE MUESTRAS", Grupo.CORRECTIVO),
    Opcion("REPARACIÓN DE EQUIPO EN TALLER", Grupo.PLANIFICADO),
    Opcion("REUNIÓN EN CLIENTE", Grupo.PLANIFICADO),
    Opcion("SEGUIMIENTO DE DESEMPEÑO", Grupo.PLANIFICADO),
    Opcion("SOPORTE REMOTO", Grupo.PLANIFICADO),
    Opcion("SOPORTE REMOTO", Grupo.CORRECTIVO),
    Opcion("SOPORTE TELEFÓNICO", Grupo.CORRECTIVO),
    Opcion("TRABAJO DE OFICINA", Grupo.PLANIFICADO),
    Opcion("VERIFICACIÓN DE EQUIPO EN TALLER", Grupo.PLANIFICADO),
    Opcion("VERIFICACIÓN DE PREINSTALACIÓN", Grupo.PLANIFICADO),
    Opcion("VISITA DE PREINSTALACIÓN", Grupo.PLANIFICADO),
    Opcion("VISITA PROACTIVA", Grupo.PLANIFICADO)
)

/**
 * Grupo.CORRECTIVO yields CORRECTIVO and Grupo.INFORMACION yields REQUERIMIENTO DE INFORMACIÓN. A
 * group with no entry yields an empty string, not null.
 */
fun primeraVisita(g: Grupo) = TIPOS_VISITA.firstOrNull { it.grupo == g }?.nombre.orEmpty()
/**
 * Grupo.CORRECTIVO gives ATENCIÓN PERIFÉRICOS, because it comes before CORRECTIVO in
 * TIPOS_SERVICIO.
 */
fun primerServicio(g: Grupo) = TIPOS_SERVICIO.firstOrNull { it.grupo == g }?.nombre.orEmpty()
/**
 * Compares exactly against each Grupo's label, case included. A null or unmatched label falls back
 * to PLANIFICADO.
 */
fun grupoDesdeLabel(label: String?) = Grupo.entries.firstOrNull { it.label == label } ?: Grupo.PLANIFICADO

/** Una entrada del catálogo: el nombre mostrado y el grupo al que pertenece. */
data class Opcion(val nombre: String, val grupo: Grupo)
