/*
 * User data returned by login; rol is nullable because it can be absent.
 */
package com.example.reporteservicio.net

data class LoginUser(
    val name: String,
    val email: String,
    val rol: String?
)
