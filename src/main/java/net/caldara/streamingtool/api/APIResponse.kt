package net.caldara.streamingtool.api

// API response wrapper
data class APIResponse<T>(
    val errno: Int,
    val error: String,
    val modules: T
)
