package com.example.reporteservicio.data

/**
 * Una nota con equipo, usuario y clave.
 *
 * [alcance] e [imagen] tienen valores por defecto, asi que una nota creada
 * solo con los tres primeros campos sigue siendo valida.
 */
data class Nota(
    val equipo: String,
    val usuario: String,
    val clave: String,
    val alcance: String = ALCANCE_TODOS,
    val imagen: String = ""
) {
    /** Solo es personal con alcance "personal"; cualquier otro valor cuenta como para todos. */
    fun esPersonal(): Boolean = alcance == ALCANCE_PERSONAL

    companion object {
        /**
         * The comparison is exact and case-sensitive, so "Personal" or a blank alcance makes
         * esPersonal() false and the note counts for everyone.
         */
        const val ALCANCE_PERSONAL = "personal"
        const val ALCANCE_TODOS = "todos"
    }
}
