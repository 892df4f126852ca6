/*
 * Holds one module from the service reply: a numeric type and an optional push address.
 */
package net.caldara.streamingtool.model

data class Module (val type: Int, val pushUri: String?)
