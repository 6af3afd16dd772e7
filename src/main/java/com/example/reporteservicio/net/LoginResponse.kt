/*
 * Login reply: session token, user data and a list of modules that may be null.
 */
package com.example.reporteservicio.net

data class LoginResponse(
    val token: String,
    val user: LoginUser,
    val modulos: List<String>?
)
