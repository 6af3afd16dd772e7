/*
 * Enumerates screen identifiers, one constant for each named screen.
 */
package com.example.reporteservicio

enum class Screen { LOGIN, MAIN, MANAGE, NOTAS, ARANDA, BACKUP, PREVENTIVOS, DASHBOARD, CHECKLISTS, SYNC, HISTORIAL, DESINSTALACIONES, INFORMES_INSTALACION, INFORMES_PREINSTALACION, MOVIMIENTOS_PERIFERICOS, PERFIL }
