package com.example.reporteservicio.net

import com.google.gson.annotations.SerializedName

/** Cuerpo de POST /api/login. */
data class LoginRequest(
    val email: String,
    val password: String,
    @SerializedName("device_name") val deviceName: String
)
